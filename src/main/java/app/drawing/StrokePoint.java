/*
 * Immutable stroke point holding an x and y position and a timestamp, written to JSON under those
 * three keys.
 */
package app.drawing;

import app.note.JsonSerializable;

import android.util.JsonWriter;

import java.io.IOException;

public class StrokePoint implements JsonSerializable {

  private final long time;

  private final float x, y;

  public StrokePoint(float x, float y, long time) {
    this.x = x;
    this.y = y;
    this.time = time;
  }

  @Override public void writeJson(JsonWriter writer) throws IOException {
    writer.beginObject()
        .name("x").value(x)
        .name("y").value(y)
        .name("time").value(time)
        .endObject();
  }

  public long getTime() {
    return this.time;
  }

  public float getX() {
    return this.x;
  }

  public float getY() {
    return this.y;
  }

  /**
   * Returns a new point with offset subtracted, not added; for example, time 500 with offset 200
   * gives 300.
   */
  public StrokePoint offsetTime(long offset) {
    return new StrokePoint(x, y, time - offset);
  }
}
