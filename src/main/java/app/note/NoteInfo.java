/*
 * Holds a note's name, fixed page size and background resource name, and writes them as the
 * noteInfo object inside the note's JSON.
 */
package app.note;

import android.util.JsonWriter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppStorage;

public class NoteInfo implements JsonSerializable {
  private String noteName;
  private final int pageWidth;
  private final int pageHeight;
  private String pageResource;
  
  public NoteInfo(String noteName, int pageWidth, int pageHeight, String resourceName) {
    this.noteName = noteName;
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    pageResource = resourceName;
  }

  @Override
  public void writeJson(JsonWriter writer) throws IOException {
    writer.beginObject();
    writer.name("noteName").value(noteName);
    writer.name("pageWidth").value(pageWidth);
    writer.name("pageHeight").value(pageHeight);
    String pageRsrcName = pageResource.substring(pageResource.lastIndexOf("/") + 1);
    writer.name("pageResource").value(pageRsrcName);
    writer.endObject();
  }

  public String getNoteName() {
    return noteName;
  }

  public int getPageHeight() {
    return pageHeight;
  }

  public String getPageResource() {
    return pageResource;
  }

  public int getPageWidth() {
    return pageWidth;
  }
  
  public void setNoteName(String name) {
    noteName = name;
  }
  
  public void setPageResource(String resource) {
    pageResource = resource;
  }
  
  /**
   * Rebuilds the full resource name from the stored short name. Everything up to the last slash is
   * dropped first, so a stored full name also loads.
   */
  public NoteInfo(JSONObject obj) throws JSONException {
    noteName = obj.getString("noteName");
    pageWidth = obj.getInt("pageWidth");
    pageHeight = obj.getInt("pageHeight");
    String tmpName = obj.getString("pageResource");
    tmpName = tmpName.substring(tmpName.lastIndexOf("/") + 1);
    pageResource = AppStorage.getPackageName()+":drawable/"+tmpName;
  }
}
