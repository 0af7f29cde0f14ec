/*
 * Keeps a note as an ordered list of page id strings plus a cache of loaded pages, read from and
 * written back to a per-note JSON file through AppStorage. Navigation uses a ListIterator over the
 * id list. iteratorState records the direction of the last step, and currentIndex records the page
 * last returned. The methods that insert, delete, move or select pages leave that iterator stepped
 * forward (iteratorState 1) just past the current page. The Builder creates new notes and can fill
 * them with PDF pages rendered to bitmaps. saveNote, convertToNtb and revertToNormal change ids or
 * mode and then rewrite the JSON.
 */
package app.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.image.DeviceStorage;
import app.storage.AppStorage;
import app.download.DownloadResult;
import app.util.PaintFactory;
import pdf.PdfController;
import pdf.PdfException;

public class NoteDocument implements JsonSerializable {
  private int dbVersion;
  /**
   * Cursor over pageIds. After a forward step it sits just after the page at currentIndex, and
   * after a backward step just before it.
   */
  private ListIterator pageIterator;
  private NoteInfo noteInfo;
  private UUID noteId;
  /**
   * Page id strings in display order; writeJson stores this order under pageList and loading
   * rebuilds it from there.
   */
  private LinkedList pageIds;
  /**
   * Maps a page id string to its loaded NotePage. getPageById fills it, and releasePages and
   * deleteNote clear it.
   */
  private Hashtable pageCache;
  /**
   * Audio format defaults of 8000, 1 and 16 apply whenever no RecordSettings are given. They are
   * saved only for dbVersion above 1 outside notebook mode.
   */
  private int sampleRate = 8000;
  private short channel = 1;
  private short bitSamples = 16;
  private String primaryText = "";
  private String secondaryText = "";
  private String lastDate = "";
  private boolean fixedBounds = false;
  /**
   * -9999 marks the page geometry and the address range as unset. Loading counts the addresses as
   * present only when both are at least zero.
   */
  private int pageWidth = -9999;
  private int pageHeight = -9999;
  private int marginX = -9999;
  private int marginY = -9999;
  private boolean notebookMode = false;
  private long startAddress = -9999;
  private long stopAddress = -9999;
  // direction of the last iterator step: 1 forward, -1 backward, 0 after reset
  private int iteratorState = 0;
  /**
   * Index of the page last returned or selected; -1 until a page is visited.
   */
  private int currentIndex = -1;
  /**
   * True only when both addresses were loaded as non-negative; such a note is also forced to
   * fixedBounds.
   */
  private boolean hasAddressRange = false;

  /**
   * Parses the string as a UUID and loads the note with that id; a malformed string makes
   * UUID.fromString throw IllegalArgumentException.
   */
  public NoteDocument(String jsonString) throws JSONException {
    this(UUID.fromString(jsonString));
  }
  
  /**
   * Loads the note's JSON, and keys missing from older files fall back to defaults such as false
   * for isNTB and isFB and -9999 for geometry and addresses. If the reader returns null, pageIds,
   * pageCache and noteInfo stay null. No iterator is created here, so resetIterator or selectPage
   * must run before the navigation, insert or append methods.
   */
  public NoteDocument(UUID jsonId) throws JSONException {
    noteId = jsonId;
    File jsonFile = AppStorage.findNoteFile(jsonId);
    JSONObject obj = (JSONObject) JsonFileReader.readJsonFile(jsonFile);
    if (obj != null) {
      dbVersion = obj.getInt("dbVersion");
      if (obj.has("isNTB")) notebookMode = obj.getBoolean("isNTB");
      else notebookMode = false;
      if (obj.has("isFB")) fixedBounds = obj.getBoolean("isFB");
      else fixedBounds = false;
      if (obj.has("pgWidth")) {
        pageWidth = obj.getInt("pgWidth");
        pageHeight = obj.getInt("pgHeight");
        marginX = obj.getInt("pgMarginX");
        marginY = obj.getInt("pgMarginY");
      } else {
        pageWidth = -9999;
        pageHeight = -9999;
        marginX = -9999;
        marginY = -9999;
      }
      // Addresses are stored as decimal strings, and an empty string maps back to -9999.
      if (obj.has("startAddress64")) {
        String tmpAddress = obj.getString("startAddress64");
        if ((tmpAddress == null) || tmpAddress.isEmpty()) {
          startAddress = -9999;
        } else {
          startAddress = Long.parseLong(tmpAddress);
        }
        tmpAddress = obj.getString("stopAddress64");
        if ((tmpAddress == null) || tmpAddress.isEmpty()) {
          stopAddress = -9999;
        } else {
          stopAddress = Long.parseLong(tmpAddress);
        }
      } else {
        startAddress = -9999;
        stopAddress = -9999;
      }
      
      JSONObject noteInfoObj = obj.getJSONObject("noteInfo");
      noteInfo = new NoteInfo(noteInfoObj);
      pageIds = new LinkedList();
      pageCache = new Hashtable();
      JSONArray pageList = obj.getJSONArray("pageList");
      int listSize = pageList.length();
      for (int i=0;i<listSize;i++) {
        String nextPage = pageList.getString(i);
        pageIds.add(nextPage);
      }
      // The audio keys are read under the same condition writeJson(JsonWriter) uses to write them.
      if ((dbVersion > 1) && (!notebookMode)) {
        sampleRate = obj.getInt("sampleRate");
        channel = (short) obj.getInt("channel");
        bitSamples = (short) obj.getInt("bitSamples");
      } else {
        sampleRate = 8000;
        channel = 1;
        bitSamples = 16;
      }
      // MS, CS and L_DATE are written together, so the presence of MS alone decides whether all
      // three are read.
      if (obj.has("MS")) {
        primaryText = obj.getString("MS");
        secondaryText = obj.getString("CS");
        lastDate = obj.getString("L_DATE");
      } else {
        primaryText = "";
        secondaryText = "";
        lastDate = "";
      }
      // Zero counts as a valid address here. A note with a full range always gets fixed bounds,
      // even when isFB was absent.
      if ((startAddress >= 0) && (stopAddress >= 0)) {
        hasAddressRange = true;
        fixedBounds = true;
      } else {
        hasAddressRange = false;
      }
    }
  }

  public boolean isNotebookMode() {
    return notebookMode;
  }

  public void setDbVersion(int ver) {
    dbVersion = ver;
  }

  public boolean hasAddressRange() {
    return hasAddressRange;
  }

  public long getStartAddress() {
    return startAddress;
  }

  public long getStopAddress() {
    return stopAddress;
  }

  public boolean isFixedBounds() {
    return fixedBounds;
  }

  public int getPageWidth() {
    return pageWidth;
  }

  public int getPageHeight() {
    return pageHeight;
  }

  public int getMarginX() {
    return marginX;
  }

  public int getMarginY() {
    return marginY;
  }

  /**
   * Returns null, after printing the stack trace, when the string is not valid JSON for PageInfo.
   */
  private PageInfo parseSummary(String summary) {
    PageInfo result = null;
    try {
      PageInfo pageInfo = new PageInfo(summary);
      result = pageInfo;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Returns the cached page, or loads it by id and caches it. On a JSONException nothing is cached
   * and null is returned, so a later call tries the load again.
   */
  private NotePage getPageById(String id) {
    NotePage result = (NotePage) pageCache.get(id);
    if (result == null) {
      try {
        result = new NotePage(id);
        pageCache.put(id, result);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }
  
  public RecordSettings getAudioFormat() {
    return new RecordSettings(sampleRate, channel, bitSamples);
  }
  
  /**
   * Puts the cursor before the first page, so the next nextPage returns index 0 while previousPage
   * returns null.
   */
  public void resetIterator() {
    pageIterator = pageIds.listIterator();
    iteratorState = 0;
  }

  public String getText(boolean primary) {
    if (primary) return primaryText;
    else return secondaryText;
  }
  
  /**
   * True when the chosen text is non-null and non-empty.
   */
  public boolean hasText(boolean primary) {
    if (primary) {
      if ((primaryText != null) && (primaryText.length() >= 1)) return true;
    } else {
      if ((secondaryText != null) && (secondaryText.length() >= 1)) return true;
    }
    return false;
  }
  
  public void setText(String text, boolean primary) {
    if (primary) {
      primaryText = text;
    } else {
      secondaryText = text;
    }
  }
  
  public UUID getNoteId() {
    return noteId;
  }
  
  public String getNoteIdString() {
    return noteId.toString();
  }
  
  public int getDbVersion() {
    return dbVersion;
  }
  
  public String getLastDate() {
    return lastDate;
  }
  
  public boolean hasLastDate() {
    if ((lastDate != null) && (lastDate.length() >= 1)) return true;
    else return false;
  }
  
  public String getNoteName() {
    return noteInfo.getNoteName();
  }
  
  public int getNoteWidth() {
    return noteInfo.getPageWidth();
  }
  
  public int getNoteHeight() {
    return noteInfo.getPageHeight();
  }
  
  public String getPageResource() {
    return noteInfo.getPageResource();
  }
  
  /**
   * Loads through the cache; an index outside the list makes LinkedList.get throw
   * IndexOutOfBoundsException.
   */
  public NotePage getPage(int index) {
    return getPageById((String)pageIds.get(index));
  }

  public long getPageTime(int index) {
    return getPage(index).getElapsed();
  }
  
  public String getPageId(int index) {
    return (String)pageIds.get(index);
  }

  public LinkedList getPageIds() {
    return pageIds;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public PageInfo getPageSummary(int index) {
    return parseSummary((String)pageIds.get(index));
  }
  
  /**
   * Gives the note and each page a fresh random UUID and renames their directories under the notes
   * and pages roots to match. The JSON file is not rewritten here, so the new ids reach storage
   * only through a later writeJson.
   */
  public UUID regenerateId() {
    String oldId = noteId.toString();
    noteId = UUID.randomUUID();
    File oldDir = new File(AppStorage.getNotesRoot(), oldId);
    File tmpDir = new File(AppStorage.getNotesRoot(), noteId.toString());
    oldDir.renameTo(tmpDir);
    int pageCount = pageIds.size();
    for (int i=0;i<pageCount;i++) {
      String newId = UUID.randomUUID().toString();
      String oldPageId = (String)pageIds.get(i);
      oldDir = new File(AppStorage.getPagesRoot(), oldPageId);
      tmpDir = new File(AppStorage.getPagesRoot(), newId);
      oldDir.renameTo(tmpDir);
      pageIds.set(i, newId);
    }
    return noteId;
  }

  // dates are given as year/month/day
  public boolean isBeforeLastDate(String newDate) {
    // Compares year, then month, then day as numbers, so month 9 comes before month 10 even though
    // "9" sorts after "10" as text. An equal date also counts as before, and with no last date
    // every date does.
    if (hasLastDate()) {
      String[] newParts = newDate.split("/");
      int newYear = Integer.parseInt(newParts[0]);
      int newMonth = Integer.parseInt(newParts[1]);
      int newDate2 = Integer.parseInt(newParts[2]);
      String[] oldParts = lastDate.split("/");
      int oldYear = Integer.parseInt(oldParts[0]);
      int oldMonth = Integer.parseInt(oldParts[1]);
      int oldDate = Integer.parseInt(oldParts[2]);
      if ((newYear < oldYear) || ((newYear == oldYear) && (newMonth < oldMonth)) || ((newYear == oldYear) && (newMonth == oldMonth) && (newDate2 <= oldDate))) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }
  
  /**
   * After a backward step the cursor sits before the current page, so one extra next() skips it
   * and the call returns the following page, not the same one again. At the end it returns null
   * and leaves currentIndex unchanged.
   */
  public NotePage nextPage() {
    if (iteratorState == -1) pageIterator.next();
    iteratorState = 1;
    if (!pageIterator.hasNext()) return null;
    currentIndex = pageIterator.nextIndex();
    String nextId = (String) pageIterator.next();
    return getPageById(nextId);
  }
  
  /**
   * After a forward step the cursor sits just past the current page, so one previous() steps back
   * over it and the call returns the page before it. At the start it returns null.
   */
  public NotePage previousPage() {
    if (iteratorState == 1) pageIterator.previous();
    iteratorState = -1;
    if (!pageIterator.hasPrevious()) return null;
    currentIndex = pageIterator.previousIndex();
    String prevId = (String) pageIterator.previous();
    return getPageById(prevId);
  }
  
  /**
   * Static bridge that lets the Builder run the private PDF import on a freshly built note.
   */
  static DownloadResult.ResultCode importPdf(NoteDocument doc, File pdfFile, Handler handler) {
    return doc.importPdfPages(pdfFile, handler);
  }

  /**
   * Collects settings for a new note. importResult holds the outcome of the last build call and is
   * OK when no PDF file is set.
   */
  public static class Builder {
    private File pdfFile = null;
    private int width;
    private int height;
    private String resourceName;
    private String noteName;
    private RecordSettings settings;
    private boolean ntbMode = false;
    public DownloadResult.ResultCode importResult = DownloadResult.ResultCode.OK;
    
    /**
     * Stores the resource name that BitmapCache gives for the id, not the id itself.
     */
    public Builder setResourceId(int resourceId) {
      resourceName = BitmapCache.getInstance().getResourceName(resourceId);
      return this;
    }
    
    public Builder setAudioFormat(RecordSettings set) {
      settings = set;
      return this;
    }
    
    public Builder setHeight(int height) {
      this.height = height;
      return this;
    }
    
    /**
     * When the path does not exist, clears any previously set file and throws
     * IllegalArgumentException.
     */
    public Builder setPdfFile(String path) {
      pdfFile = new File(path);
      if (!pdfFile.exists()) {
        pdfFile = null;
        throw new IllegalArgumentException();
      }
      return this;
    }
    
    public Builder setWidth(int width) {
      this.width = width;
      return this;
    }
    
    public Builder setNoteName(String name) {
      noteName = name;
      return this;
    }

    public Builder setNtbMode(boolean mode) {
      ntbMode = mode;
      return this;
    }

    /**
     * Imports with a null handler, so no progress messages are sent.
     */
    public NoteDocument build() {
      NoteInfo info = new NoteInfo(noteName, width, height, resourceName);
      NoteDocument result = new NoteDocument(info, settings, ntbMode);
      if (pdfFile != null) {
        importResult = importPdf(result, pdfFile, null);
      } else {
        importResult = DownloadResult.ResultCode.OK; 
      }
      return result;
    }

    /**
     * Passes the handler to the import so that it receives one progress message per imported page.
     */
    public NoteDocument buildWithHandler(Handler handler) {
      NoteInfo info = new NoteInfo(noteName, width, height, resourceName);
      NoteDocument result = new NoteDocument(info, settings, ntbMode);
      if (pdfFile != null) {
        importResult = importPdf(result, pdfFile, handler);
      } else {
        importResult = DownloadResult.ResultCode.OK; 
      }
      return result;
    }
  }

  
  /**
   * Removes the page at index, deletes its directory and cache entry, and keeps currentIndex on
   * the same page or a neighbour. Example: with pages 0 to 4 and current 2, deleting 1 makes
   * current 1. Deleting the current last page makes the one before current. Deleting the only page
   * first appends a blank page so one remains, and returns false without deleting anything when
   * that page cannot be built.
   */
  public boolean deletePage(int index) {
    int newIndex = currentIndex;
    // Moves forward after a backward step, so that hasNext below asks whether a page follows the
    // current one.
    if (iteratorState == -1) pageIterator.next();
    if (index == currentIndex) {
      if (!pageIterator.hasNext()) {
        if (currentIndex <= 0) {
          NotePage newPage = appendBlankPage("noname");
          if (newPage == null) {
            pageIterator = pageIds.listIterator(currentIndex);
            pageIterator.next();
            iteratorState = 1;
            return false;
          }
        } else {
          newIndex--;
        }
      }
    } else if (index < currentIndex) {
      newIndex--;
    }
    String pageId = (String)pageIds.remove(index);
    AppStorage.deleteRecursively(AppStorage.getPageDir(UUID.fromString(pageId)));
    pageCache.remove(pageId);
    currentIndex = newIndex;
    // The old iterator is no longer valid after remove on the list, so a new one is built and
    // stepped past the new current page.
    pageIterator = pageIds.listIterator(newIndex);
    pageIterator.next();
    iteratorState = 1;
    return true;
  }

  /**
   * Calls deletePage on every page, loading uncached ones through the cache, and posts a progress
   * message after each page.
   */
  private void flushPages(Handler handler) throws IOException {
    int nPages = pageIds.size();
    for (int i=0;i<nPages;i++) {
      NotePage thisPage = getPage(i);
      thisPage.deletePage();
      if (handler != null) {
        Message doneMsg = handler.obtainMessage();
        doneMsg.what = 9001;
        Bundle bundle = new Bundle();
        // per100 holds tenths of a percent: page 1 of 3 gives 333, which is sent as 33.3.
        int per100 = (i+1) * 1000 / nPages;
        bundle.putString("PerStr", ""+(per100/10)+"."+(per100%10));
        doneMsg.setData(bundle);
        handler.sendMessage(doneMsg);
      }
    }
  }

  /**
   * Calls resetPage on every page, loading uncached ones first. It posts the same
   * tenths-of-a-percent progress as flushPages.
   */
  private void reloadPages(Handler handler) throws IOException {
    int nPages = pageIds.size();
    for (int i=0;i<nPages;i++) {
      NotePage thisPage = getPage(i);
      thisPage.resetPage();
      if (handler != null) {
        Message doneMsg = handler.obtainMessage();
        doneMsg.what = 9001;
        Bundle bundle = new Bundle();
        int per100 = (i+1) * 1000 / nPages;
        bundle.putString("PerStr", ""+(per100/10)+"."+(per100%10));
        doneMsg.setData(bundle);
        handler.sendMessage(doneMsg);
      }
    }
  }

  /**
   * Removes the note's preference entry, its segment registration when it has fixed bounds, its
   * note directory and every page directory. It then empties the id list and the cache, so the
   * object remains in memory with no pages.
   */
  public void deleteNote() {
    if (NotePreferences.getInstance() != null) NotePreferences.getInstance().remove(getNoteIdString());
    if (fixedBounds) {
      SegmentRegistry.getInstance().removeSegment(getNoteIdString());
    }
    AppStorage.deleteRecursively(AppStorage.getNoteDir(noteId));
    Iterator it = pageIds.iterator();
    while (it.hasNext()) {
      String pageId = (String)it.next();
      AppStorage.deleteRecursively(AppStorage.getPageDir(UUID.fromString(pageId)));
    }
    pageIds.clear();
    pageCache.clear();
  }
  
  /**
   * True when either text is set and DeviceStorage.hasSerial accepts it; the primary text is
   * checked first.
   */
  public boolean hasAnyText() {
    if (hasText(true)) {
      if (DeviceStorage.hasSerial(primaryText)) return true;
    }
    if (hasText(false)) {
      if (DeviceStorage.hasSerial(secondaryText)) return true;
    }
    return false;
  }

  /**
   * Lets cached pages clear their records, then empties the cache and drops the iterator. Pages
   * reload from storage on the next access, and resetIterator or selectPage must run before
   * navigating again.
   */
  public void releasePages() {
    int nPage = getPageCount();
    for (int i=0;i<nPage;i++) {
      String pageId = (String)pageIds.get(i);
      NotePage thisPage = (NotePage)pageCache.get(pageId);
      if (thisPage != null) {
        thisPage.clearRecords();
      }
    }
    pageCache.clear();
    pageIterator = null;
  }
  
  public void setNoteName(String name) {
    noteInfo.setNoteName(name);
  }
  
  public void setLastDate(String date) {
    lastDate = date;
  }
  
  /**
   * These setters truncate the double toward zero when they store it.
   */
  public void setPageHeight(double pageHeight) {
    this.pageHeight = (int)pageHeight;
  }
  
  public void setMarginX(double marginX) {
    this.marginX = (int)marginX;
  }
  
  public void setMarginY(double marginY) {
    this.marginY = (int)marginY;
  }
  
  public void setPageWidth(double pageWidth) {
    this.pageWidth = (int)pageWidth;
  }
  
  /**
   * Builds an empty page from the note's background resource, size and mode. A null from the
   * builder means nothing is appended.
   */
  public NotePage appendBlankPage(String pageName) {
    NotePage newPage = new NotePage.NotePageBuilder().setFileName(noteInfo.getPageResource()).setWidth(noteInfo.getPageWidth()).setHeight(noteInfo.getPageHeight()).setNtb(notebookMode).setFolder(pageName).build();
    if (newPage != null) appendPage(newPage);
    return newPage;
  }
  
  /**
   * Adds the id at the end and caches the page, then rebuilds the iterator past the cursor's
   * former nextIndex, because adding to the list invalidates the old one. With the cursor at the
   * end, as during a PDF import into a new note, each appended page becomes current: the first
   * gets 0, the next 1.
   */
  public void appendPage(NotePage page) {
    int newIndex = pageIterator.nextIndex();
    pageIds.add(page.getIdString());
    pageCache.put(page.getIdString(), page);
    currentIndex = newIndex;
    pageIterator = pageIds.listIterator(newIndex);
    pageIterator.next();
    iteratorState = 1;
  }
  
  /**
   * Saves under version 4. Without fixed bounds, every page gets a new random id and its directory
   * is renamed; the note gets one too unless it has an address range. A text that
   * DeviceStorage.hasSerial accepts is replaced by the current serial, primary first. Leaving
   * notebook mode applies the given audio format and resets the pages; a request to enter notebook
   * mode leaves notebookMode unchanged. Returns the possibly new note id.
   */
  public String saveNote(String name, boolean ntbMode, RecordSettings settings, Handler handler) throws IOException {
    dbVersion = 4;
    if (!fixedBounds) {
      int nPages = pageIds.size();
      String oldId = noteId.toString();
      for (int pIdx=0;pIdx<nPages;pIdx++) {
        String newId = UUID.randomUUID().toString();
        File oldDir = AppStorage.getPageDirByName((String)pageIds.get(pIdx));
        File tmpDir = new File(AppStorage.getPagesRoot(), newId);
        oldDir.renameTo(tmpDir);
        pageIds.set(pIdx, newId);
      }
      if (!hasAddressRange) {
        File oldNoteDir = AppStorage.getNoteDirByName(oldId);
        noteId = UUID.randomUUID();
        oldNoteDir.renameTo(new File(AppStorage.getNotesRoot(), noteId.toString()));
      }
    }
    if (hasText(true) && DeviceStorage.hasSerial(primaryText)) {
      if (!primaryText.equals(DeviceStorage.getSerial())) primaryText = DeviceStorage.getSerial();
    } else if (hasText(false) && DeviceStorage.hasSerial(secondaryText)) {
      if (!secondaryText.equals(DeviceStorage.getSerial())) secondaryText = DeviceStorage.getSerial();
    }
    if ((notebookMode != ntbMode) && (!ntbMode)) {
      notebookMode = ntbMode;
      if (settings != null) {
        sampleRate = settings.getSampleRate();
        channel = settings.getChannels();
        bitSamples = settings.getBitsPerSample();
      } else {
        sampleRate = 8000;
        channel = 1;
        bitSamples = 16;
      }
      reloadPages(handler);
    }
    setNoteName(name);
    writeJson();
    return noteId.toString();
  }
  
  /**
   * Sets notebook mode, runs deletePage on every page with progress, then saves, so the audio keys
   * are no longer written.
   */
  public void convertToNtb(Handler handler) throws IOException {
    notebookMode = true;
    flushPages(handler);
    writeJson();
  }
  
  /**
   * Leaves notebook mode, takes the given audio format or the 8000, 1, 16 defaults, resets every
   * page and saves.
   */
  public void revertToNormal(RecordSettings settings, Handler handler) throws IOException {
    notebookMode = false;
    if (settings != null) {
      sampleRate = settings.getSampleRate();
      channel = settings.getChannels();
      bitSamples = settings.getBitsPerSample();
    } else {
      sampleRate = 8000;
      channel = 1;
      bitSamples = 16;
    }
    reloadPages(handler);
    writeJson();
  }

  /**
   * The keys written here have to match what the UUID constructor reads. The text goes through
   * DownloadResult.encode before reaching the file. The file is opened only once the text is
   * built, and a failure to encode or write it reaches the caller as an IOException.
   */
  public void writeJson() throws IOException {
    File saveFile = AppStorage.getNoteFile(noteId);
    StringWriter writer = new StringWriter();
    JsonWriter jsonWriter = new JsonWriter(writer);
    jsonWriter.flush();
    writeJson(jsonWriter);
    jsonWriter.flush();
    jsonWriter.close();
    // Opening a FileWriter truncates the existing file, so from this point on its old content is
    // gone.
    FileWriter fileWriter = new FileWriter(saveFile);
    try {
      String result = DownloadResult.encode(writer.toString());
      BufferedWriter bufWriter = new BufferedWriter(fileWriter);
      bufWriter.write(result);
      bufWriter.flush();
      bufWriter.close();
    } catch (Exception e) {
      AppStorage.closeQuietly(fileWriter);
      throw new IOException(e);
    }
    writer.close();
    fileWriter.close();
  }

  /**
   * Writes the note object that writeJson() saves.
   */
  @Override
  public void writeJson(JsonWriter jsonWriter) throws IOException {
    jsonWriter.beginObject();
    jsonWriter.name("dbVersion").value(dbVersion);
    // The loading constructor uses the same condition to read these three keys.
    if ((dbVersion > 1) && (!notebookMode)) {
      jsonWriter.name("sampleRate").value(sampleRate);
      jsonWriter.name("channel").value(channel);
      jsonWriter.name("bitSamples").value(bitSamples);
    }
    // MS, CS and L_DATE are written only when the primary text is non-empty, and L_DATE falls back
    // to an empty string.
    if (primaryText != null) {
      if (primaryText.length() > 0) {
        jsonWriter.name("MS").value(primaryText);
        jsonWriter.name("CS").value(secondaryText);
        if ((lastDate != null) && (lastDate.length() > 0))  jsonWriter.name("L_DATE").value(lastDate);
        else jsonWriter.name("L_DATE").value("");
      }
    }
    // The mode, address and geometry keys exist only from version 3, so lower versions load with
    // their defaults.
    if (dbVersion >= 3) {
      jsonWriter.name("isNTB").value(notebookMode);
      // Both addresses must be above zero; otherwise these keys are absent and a reload leaves the
      // range unset.
      if (hasAddressRange && (startAddress > 0) && (stopAddress > 0)) {
        jsonWriter.name("startAddress64").value(String.valueOf(startAddress));
        jsonWriter.name("stopAddress64").value(String.valueOf(stopAddress));
      }
      if (fixedBounds) {
        jsonWriter.name("isFB").value(fixedBounds);
        jsonWriter.name("pgWidth").value(pageWidth);
        jsonWriter.name("pgHeight").value(pageHeight);
        jsonWriter.name("pgMarginX").value(marginX);
        jsonWriter.name("pgMarginY").value(marginY);
      }
    }
    jsonWriter.name("pageList");
    jsonWriter.beginArray();
    for (Iterator it=pageIds.iterator();it.hasNext();) {
      jsonWriter.value((String)it.next());
    }
    jsonWriter.endArray();
    jsonWriter.name("noteInfo");
    noteInfo.writeJson(jsonWriter);
    jsonWriter.endObject();
  }
  
  /**
   * Inserts the id right after the current page and makes it current. Example: with current 2 and
   * the cursor past it, the id goes to index 3 and currentIndex becomes 3. After a backward step
   * the cursor first moves past the current page, so the insertion lands after it and not before.
   */
  public void insertPage(NotePage page) {
    if (iteratorState == -1) pageIterator.next();
    currentIndex++;
    iteratorState = 1;
    pageIterator.add(page.getIdString());
    pageCache.put(page.getIdString(), page);
  }
  
  /**
   * Builds the page the same way as appendBlankPage but inserts it after the current page.
   */
  public NotePage insertBlankPage(String pageName) {
    NotePage newPage = new NotePage.NotePageBuilder().setFileName(noteInfo.getPageResource()).setWidth(noteInfo.getPageWidth()).setHeight(noteInfo.getPageHeight()).setNtb(notebookMode).setFolder(pageName).build();
    if (newPage != null) insertPage(newPage);
    return newPage;
  }
  
  public int getPageCount() {
    return pageIds.size();
  }
  
  /**
   * Starts an empty note at version 4 with a random id and a cursor before the first page; this
   * constructor writes nothing to storage.
   */
  public NoteDocument(NoteInfo info, RecordSettings settings, boolean ntbMode) {
    if (settings != null) {
      sampleRate = settings.getSampleRate();
      channel = settings.getChannels();
      bitSamples = settings.getBitsPerSample();
    } else {
      sampleRate = 8000;
      channel = 1;
      bitSamples = 16;
    }
    dbVersion = 4;
    noteInfo = info;
    noteId = UUID.randomUUID();
    pageIds = new LinkedList();
    pageCache = new Hashtable();
    notebookMode = ntbMode;
    hasAddressRange = false;
    resetIterator();
  }
  
  /**
   * Inserts the id at index2 first and removes the old copy afterwards, at index1+1 when the
   * insertion came earlier in the list, then saves. Example: with A B C D, movePage(0, 3) gives B
   * C A D and movePage(3, 1) gives A D B C. Returns the new index of the page that was current, or
   * -9999 after the old order is restored when the save fails.
   */
  public int movePage(int index1, int index2) {
    LinkedList lastPages = new LinkedList(pageIds);
    String movePageId = (String)pageIds.get(index1);
    pageIds.add(index2, movePageId);
    // keep the current index on the same page after the move
    int targetIdx = currentIndex;
    // The moved page ends at index2 when moving toward the start and at index2-1 when moving
    // toward the end.
    if (index1 == currentIndex) {
      if (index1 > index2) targetIdx = index2;
      else targetIdx = index2 - 1;
    } else if ((index2 < index1)&&((currentIndex==index2)||((currentIndex-index1)*(currentIndex-index2)<0))) {
      targetIdx++;
    } else if ((index2 > index1)&&((currentIndex-index1)*(currentIndex-index2)<0)) {
      targetIdx--;
    }
    if (index2 < index1) pageIds.remove(index1+1);
    else pageIds.remove(index1);
    try {
      writeJson();
    } catch (IOException e) {
      // Restores the copy taken before the move and puts the cursor back past the unchanged
      // current page.
      pageIds.clear();
      pageIds = new LinkedList(lastPages);
      pageIterator = pageIds.listIterator(currentIndex);
      pageIterator.next();
      iteratorState = 1;
      return -9999;
    }
    pageIterator = pageIds.listIterator(targetIdx);
    pageIterator.next();
    iteratorState = 1;
    return targetIdx;
  }
  
  /**
   * Makes index current with the cursor just past it, as after nextPage; an index outside 0 to
   * size-1 throws.
   */
  public NotePage selectPage(int index) {
    currentIndex = index;
    pageIterator = pageIds.listIterator(currentIndex);
    pageIterator.next();
    iteratorState = 1;
    return getPageById((String)pageIds.get(index));
  }
  
  /**
   * Clears the range and fixed bounds together. The next writeJson omits both groups of keys, and
   * the next saveNote gives the pages and the note new ids.
   */
  public void resetAddressRange() {
    startAddress = -9999;
    stopAddress = -9999;
    hasAddressRange = false;
    fixedBounds = false;
  }
  
  /**
   * Renders each PDF page at the note's page size and inserts the results after the current page
   * in PDF order, making the first of them current. The landscape argument decides the rendering
   * for every page, and a page that goToPage rejects is skipped. All pages are written before any
   * is inserted, so a write failure leaves the list unchanged.
   */
  public DownloadResult.ResultCode replacePdf(boolean landscape, String pdfPath, Handler handler) {
    File pdfFile = new File(pdfPath);
    PdfController controller = PdfController.getInstance();
    try {
      controller.open(pdfFile.getAbsolutePath());
    } catch (PdfException e) {
      return DownloadResult.ResultCode.PDF_ERROR;
    }
    int pageCount = controller.getPageCount();
    if (pageCount != 0) {
      if (iteratorState == -1) {
        pageIterator.next();
        iteratorState = 1;
      }
      // The forward step above makes nextIndex the slot right after the current page.
      int newIndex = pageIterator.nextIndex();
      ArrayList tmpPageList = new ArrayList();
      for (int i=0;i<pageCount;i++) {
        if (controller.goToPage(i)) {
          int pageWidth = noteInfo.getPageWidth();
          int pageHeight = noteInfo.getPageHeight();
          // Each page starts as a note-sized bitmap filled with the background resource, and the
          // PDF page is then rendered over it.
          Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          if (landscape) {
            Bitmap pageBg = BitmapCache.getInstance().get(AppStorage.getPackageName()+":drawable/style_10");
            Rect rect = new Rect(0, 0, pageWidth, pageHeight);
            canvas.drawBitmap(pageBg, null, rect, PaintFactory.getBitmapPaint());
            // Landscape pages are rendered into the bitmap turned by 90 and then turned back by
            // -90.
            Bitmap bitmapDst = DeviceStorage.rotateBitmap(bitmap, 90);
            controller.renderPage(bitmapDst);
            bitmap = DeviceStorage.rotateBitmap(bitmapDst, -90);
            landscape = true;
          } else {
            Bitmap pageBg = BitmapCache.getInstance().get(AppStorage.getPackageName()+":drawable/style_01");
            Rect rect = new Rect(0, 0, pageWidth, pageHeight);
            canvas.drawBitmap(pageBg, null, rect, PaintFactory.getBitmapPaint());
            controller.renderPage(bitmap);
            landscape = false;
          }
          NotePage newPage = null;
          try {
            newPage = new NotePage("page"+i, pageWidth, pageHeight, bitmap, landscape, notebookMode);
            tmpPageList.add(newPage);
            Message doneMsg = handler.obtainMessage();
            doneMsg.what = 9000;
            Bundle bundle = new Bundle();
            int per100 = (i+1) * 1000 / pageCount;
            bundle.putString("PerStr", ""+(per100/10)+"."+(per100%10));
            doneMsg.setData(bundle);
            newPage.flush();
            handler.sendMessage(doneMsg);
          } catch (IOException e) {
            Iterator it = tmpPageList.iterator();
            while (it.hasNext()) {
              NotePage thisPage = (NotePage) it.next();
              File tmpFile = AppStorage.getPageDir(UUID.fromString(thisPage.getIdString()));
              AppStorage.deleteRecursively(tmpFile);
            }
            pageIterator = pageIds.listIterator(currentIndex);
            pageIterator.next();
            iteratorState = 1;
            return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
          }
        }
      }
      // Each insertPage goes after the page inserted before it, which keeps the PDF order.
      Iterator it = tmpPageList.iterator();
      while (it.hasNext()) {
        NotePage thisPage = (NotePage) it.next();
        insertPage(thisPage);
      }
      tmpPageList.clear();
      currentIndex = newIndex;
      pageIterator = pageIds.listIterator(currentIndex);
      pageIterator.next();
      iteratorState = 1;
    }
    return DownloadResult.ResultCode.OK;
  }
  
  /**
   * Appends one page per PDF page and picks landscape from each PDF page's own width against its
   * height. Pages appended before a write failure stay in the note and the result is
   * NOT_ENOUGH_SPACE. The handler may be null.
   */
  private DownloadResult.ResultCode importPdfPages(File pdfFile, Handler handler) {
    PdfController controller = PdfController.getInstance();
    try {
      controller.open(pdfFile.getAbsolutePath());
    } catch (PdfException e) {
      return DownloadResult.ResultCode.PDF_ERROR;
    }
    int pageCount = controller.getPageCount();
    boolean landscape = false;
    if (pageCount != 0) {
      for (int i=0;i<pageCount;i++) {
        if (controller.goToPage(i)) {
          int width = noteInfo.getPageWidth();
          int height = noteInfo.getPageHeight();
          Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          if (controller.getPageWidth() > controller.getPageHeight()) {
            Bitmap pageBg = BitmapCache.getInstance().get(AppStorage.getPackageName()+":drawable/style_10");
            Rect rect = new Rect(0, 0, width, height);
            canvas.drawBitmap(pageBg, null, rect, PaintFactory.getBitmapPaint());
            Bitmap bitmapDst = DeviceStorage.rotateBitmap(bitmap, 90);
            controller.renderPage(bitmapDst);
            bitmap = DeviceStorage.rotateBitmap(bitmapDst, -90);
            landscape = true;
          } else {
            Bitmap pageBg = BitmapCache.getInstance().get(AppStorage.getPackageName()+":drawable/style_01");
            Rect rect = new Rect(0, 0, width, height);
            canvas.drawBitmap(pageBg, null, rect, PaintFactory.getBitmapPaint());
            controller.renderPage(bitmap);
            landscape = false;
          }
          try {
            NotePage newPage = new NotePage("page"+i, width, height, bitmap, landscape, notebookMode);
            appendPage(newPage);
            if (handler != null) {
              Message doneMsg = handler.obtainMessage();
              doneMsg.what = 9000;
              Bundle bundle = new Bundle();
              int per100 = (i+1) * 1000 / pageCount;
              bundle.putString("PerStr", ""+(per100/10)+"."+(per100%10));
              doneMsg.setData(bundle);
              handler.sendMessage(doneMsg);
            }
            // Unlike replacePdf, the page is appended and reported before it is flushed.
            newPage.flush();
          } catch (IOException e) {
            return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
          }
        }
      }
    }
    // The background follows the last rendered page. An empty PDF, or one whose pages all fail
    // goToPage, keeps landscape false.
    if (landscape) noteInfo.setPageResource(AppStorage.getPackageName()+":drawable/style_10");
    else noteInfo.setPageResource(AppStorage.getPackageName()+":drawable/style_01");
    return DownloadResult.ResultCode.OK;
  }
}
