/*
 * Holds an immutable ARGB pen colour as both the packed int and its four 0–255 channels, and
 * writes it to JSON as fractions.
 */
package app.drawing;

import app.note.JsonSerializable;

import android.graphics.Color;
import android.util.JsonWriter;

import java.io.IOException;

public class PenColor implements JsonSerializable {

  private final int alpha, red, green, blue;

  private final int argb;

  public PenColor(int argb) {
    this.argb = argb;
    this.alpha = Color.alpha(argb);
    this.red = Color.red(argb);
    this.green = Color.green(argb);
    this.blue = Color.blue(argb);
  }

  public PenColor(int a, int r, int g, int b) {
    this.alpha = a;
    this.red = r;
    this.green = g;
    this.blue = b;
    argb = Color.argb(alpha, red, green, blue);
  }

  @Override public void writeJson(JsonWriter writer) throws IOException {
    // Each channel is divided by 255 so the JSON carries values from 0.0 to 1.0; for example, red
    // 128 becomes about 0.502.
    float a = alpha / (float) 0xFF;
    float r = red / (float) 0xFF;
    float g = green / (float) 0xFF;
    float b = blue / (float) 0xFF;
    writer.beginObject()
        .name("colorA").value(a)
        .name("colorR").value(r)
        .name("colorG").value(g)
        .name("colorB").value(b)
        .endObject();
  }

  public int getArgb() {
    return argb;
  }
}
