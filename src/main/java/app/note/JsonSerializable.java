/*
 * Lets a type write itself to an android JsonWriter stream.
 */
package app.note;

import android.util.JsonWriter;

import java.io.IOException;

public interface JsonSerializable {
	public void writeJson(JsonWriter writer) throws IOException;
}
