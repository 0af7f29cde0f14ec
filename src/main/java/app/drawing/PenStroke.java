/*
 * Represents one pen stroke: a list of StrokePoints, which slice and splitAt treat as ordered by
 * time, plus colour, pen type and size, and a ListIterator cursor for replaying the points one at
 * a time. slice, splitAt and shiftTime each build new strokes and leave this one unchanged. Code
 * that adds points resets the cursor afterwards, because a LinkedList iterator created before an
 * add throws ConcurrentModificationException on its next use.
 */
package app.drawing;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class PenStroke extends DrawAction {

  /**
   * Mutable collector for a stroke's points and style. build and buildClear copy the points into a
   * new list, so the builder can keep collecting without changing strokes it has already built.
   * Unset fields stay as a null colour, type 0 and size 0.
   */
  public static class StrokeBuilder {

    private LinkedList points;

    private PenColor color;

    private int penType;

    private float penSize;

    public StrokeBuilder() {
      this.points = new LinkedList();
    }

    public StrokeBuilder addPoint(StrokePoint point) {
      this.points.add(point);
      return this;
    }

    public StrokeBuilder setColor(PenColor color) {
      this.color = color;
      return this;
    }

    public StrokeBuilder setPenType(int penType) {
      this.penType = penType;
      return this;
    }

    public StrokeBuilder setPenSize(float size) {
      this.penSize = size;
      return this;
    }

    public PenStroke build() {
      PenStroke result = new PenStroke(penType, penSize, color);
      for (Object point : points) {
        result.addPoint((StrokePoint) point);
      }
      result.resetCursor();
      return result;
    }

    /**
     * Same as build, but tags the stroke "AllClear".
     */
    public PenStroke buildClear() {
      PenStroke result = new PenStroke("AllClear", penType, penSize, color);
      for (Object point : points) {
        result.addPoint((StrokePoint) point);
      }
      result.resetCursor();
      return result;
    }

    public long getLastTime() {
      // getLast and getFirst throw NoSuchElementException if no point has been added.
      return ((StrokePoint) this.points.getLast()).getTime();
    }

    public long getFirstTime() {
      return ((StrokePoint) this.points.getFirst()).getTime();
    }
  }

  private final LinkedList points;

  private final PenColor color;

  private final int penType;

  private final float penSize;

  /**
   * Holds the replay position. It stays null for strokes made by the first two constructors until
   * resetCursor or rewind runs, so replay on those needs rewind first.
   */
  private ListIterator cursor;

  public PenStroke(int penType, float brushSize, PenColor penColor) {
    this.penType = penType;
    this.penSize = brushSize;
    this.color = penColor;
    this.points = new LinkedList();
    super.actionName = "line";
  }
  
  public PenStroke(String actionName, int penType, float brushSize, PenColor penColor) {
    this.penType = penType;
    this.penSize = brushSize;
    this.color = penColor;
    this.points = new LinkedList();
    super.actionName = actionName;
  }

  /**
   * Keeps the caller's list itself rather than a copy, so the caller's later structural changes
   * appear here and break the cursor.
   */
  public PenStroke(int penType, float brushSize, PenColor penColor, LinkedList points) {
    this.penType = penType;
    this.penSize = brushSize;
    this.color = penColor;
    this.points = points;
    resetCursor();
    super.actionName = "line";
  }

  private void resetCursor() {
    cursor = points.listIterator();
  }

  private void addPoint(StrokePoint point) {
    points.add(point);
  }

  @Override public void writeJson(JsonWriter writer) throws IOException {
    writer.beginObject()
        .name("actionName").value(actionName)
        .name("penType").value(penType)
        .name("penSize").value(penSize)
        .name("color");
    // The nested colour object goes under "color", and the points follow in list order as the
    // "vertex" array.
    color.writeJson(writer);
    writer.name("vertex").beginArray();
    Iterator itr = points.iterator();
    while (itr.hasNext()) {
      StrokePoint point = (StrokePoint) itr.next();
      point.writeJson(writer);
    }
    writer.endArray();
    writer.endObject();
  }

  /**
   * Keeps the points from the first one at or after startTime and rebases each by subtracting
   * initialTime. For example, times 100, 150 and 200 with startTime 150 and initialTime 100 give
   * 50 and 100. If no point reaches startTime, the result is empty.
   */
  @Override public DrawAction slice(long startTime, long initialTime) {
    PenStroke result = new PenStroke(actionName, penType, penSize, color);
    ListIterator p = points.listIterator();
    // skip to the first point at or after startTime
    while (p.hasNext()) {
      if (((StrokePoint) p.next()).getTime() >= startTime) {
        // previous() steps back over the point just read, so the second loop includes it.
        p.previous();
        break;
      }
    }
    while (p.hasNext()) {
      StrokePoint point = (StrokePoint) p.next();
      result.addPoint(point.offsetTime(initialTime));
    }
    result.resetCursor();
    return result;
  }

  /**
   * Returns two strokes with times unchanged: points before the first one at or after middleTime
   * go into the first, and that point and all after it go into the second. For example, 100, 150,
   * 200 split at 150 gives [100] and [150, 200].
   */
  @Override public DrawAction[] splitAt(long middleTime) {
    PenStroke[] result = new PenStroke[] {new PenStroke(actionName, penType, penSize, color),
        new PenStroke(actionName, penType, penSize, color)};
    ListIterator p = points.listIterator();
    while (p.hasNext()) {
      StrokePoint point = (StrokePoint) p.next();
      if (point.getTime() >= middleTime) {
        p.previous();
        break;
      }
      result[0].addPoint(point);
    }
    result[0].resetCursor();
    while (p.hasNext()) {
      StrokePoint point = (StrokePoint) p.next();
      result[1].addPoint(point);
    }
    result[1].resetCursor();
    return result;
  }

  /**
   * Subtracts shift from every point's time, so a positive shift moves the stroke earlier.
   */
  @Override public DrawAction shiftTime(long shift) {
    PenStroke result = new PenStroke(actionName, penType, penSize, color);
    Iterator itr = points.iterator();
    while (itr.hasNext()) {
      StrokePoint point = (StrokePoint) itr.next();
      result.addPoint(point.offsetTime(shift));
    }
    result.resetCursor();
    return result;
  }

  @Override public void rewind() {
    resetCursor();
  }

  public int getColorArgb() {
    return this.color.getArgb();
  }

  public StrokePoint nextPoint() {
    // Throws NoSuchElementException past the last point; check hasNextPoint first.
    return (StrokePoint) cursor.next();
  }

  public StrokePoint previousPoint() {
    return (StrokePoint) cursor.previous();
  }

  public boolean hasNextPoint() {
    return cursor.hasNext();
  }

  public boolean isAtStart() {
    // Also true for an empty stroke.
    return !cursor.hasPrevious();
  }

  public float getPenSize() {
    return this.penSize;
  }

  public int getPenType() {
    return this.penType;
  }
}
