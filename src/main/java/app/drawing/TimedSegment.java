/*
 * Pairs a DrawAction with the start and end times it covers and edits both together. trim and
 * shift rebase the times, and split cuts at a given moment. Each edit returns new segments and
 * hands the point-level work to the action.
 */
package app.drawing;

import app.note.JsonSerializable;

import android.util.JsonWriter;

import java.io.IOException;

public class TimedSegment implements JsonSerializable {
  private final long startTime;
  private final long endTime;
  private final DrawAction action;

  public TimedSegment(long startTime, long endTime, DrawAction action) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.action = action;
  }

  @Override public void writeJson(JsonWriter writer) throws IOException {
    writer.beginObject()
        .name("startTime").value(startTime)
        .name("endTime").value(endTime)
        .name("action");
    action.writeJson(writer);
    writer.endObject();
  }

  /**
   * Keeps the part from startTime on and rebases by initialTime; for example, segment 100–300
   * trimmed with startTime 150 and initialTime 100 becomes 50–200.
   */
  public TimedSegment trim(long startTime, long initialTime) {
    long endTime = this.endTime - initialTime;
    DrawAction strokeSegment = this.action.slice(startTime, initialTime);
    return new TimedSegment(startTime - initialTime, endTime, strokeSegment);
  }

  public TimedSegment[] split(long middleTime) {
    long t0 = this.startTime;
    DrawAction[] splitActions = action.splitAt(middleTime);
    // The first half runs from the old start to middleTime and the second from middleTime to the
    // old end, with no rebasing.
    return new TimedSegment[] {new TimedSegment(t0, middleTime, splitActions[0]),
        new TimedSegment(middleTime, endTime, splitActions[1])};
  }

  public TimedSegment shift(long time) {
    // Subtracts in the same way as StrokePoint.offsetTime, so the segment bounds and the point
    // times stay in step.
    long start = this.startTime - time;
    long end = this.endTime - time;
    DrawAction action = this.action.shiftTime(time);
    return new TimedSegment(start, end, action);
  }

  public DrawAction getAction() {
    return action;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getStartTime() {
    return startTime;
  }
}
