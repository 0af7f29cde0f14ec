/*
 * Holds one page: a drawing kept by PageImage, an optional audio recording kept by PageAudio, and
 * a list of timed stroke segments. The page is saved as a page JSON file plus a separate
 * stroke-events file. Pages flagged ntb have no PageAudio, and their save writes neither
 * pageRecordInfo nor the stroke file. A TimeRange selection cuts a time span out of a copy of the
 * records. While a selection exists, recordIterator and getElapsed report the trimmed view, and
 * endSelection makes it permanent. NotePageBuilder creates a new page on disk and reports a
 * failure as NOT_ENOUGH_SPACE.
 */
package app.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.JsonWriter;

import app.drawing.TimedSegment;
import app.storage.AppStorage;

import app.download.DownloadResult;
import app.util.PaintFactory;

import com.fasterxml.jackson.core.JsonParseException;

import android.graphics.Paint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotePage implements JsonSerializable {

	/**
	 * Pages created here use 4; values of 3 or more make writeJson include isNTB.
	 */
	private final int dbVersion;
	private final UUID uuid;
	private final PageImage pageData;
	private PageAudio recordData;
	/**
	 * TimedSegment objects, filled from disk by loadRecords only while empty; trimRecords walks a
	 * copy of it front to back.
	 */
	private LinkedList records;
        /**
         * Pending trim range; null means the page's own records and run time are used.
         */
        private TimeRange selection;
        private boolean horizontal = false;
	/**
	 * When true, recordData is null, so getElapsed, setElapsed, getRecordFile, clearAll and
	 * endSelection must not be called.
	 */
	private boolean ntb = false;
	/**
	 * Set by discard so that a failure of the save it makes is dropped instead of triggering
	 * another discard.
	 */
	private boolean deleted = false;
	
	public static class NotePageBuilder {
		private String folder;
		private int width, height;
		private String fileName;
		private boolean hasStyle = false;
                private boolean ntb = false;

		/**
		 * Outcome of the last build: OK, or NOT_ENOUGH_SPACE when the page constructor threw
		 * IOException, in which case build returns null.
		 */
		public DownloadResult.ResultCode status = DownloadResult.ResultCode.OK;

		/**
		 * Sets hasStyle when fileName equals this package's drawable style_10 to style_13; a later
		 * non-matching name does not clear it. A null fileName makes equals throw.
		 */
		private void detectStyle() {
			for (int idx = 10; idx <= 13; idx++) {
				String prefix = AppStorage.getPackageName()+":drawable/style_";
				String test = prefix+idx;
				if (fileName.equals(test)) {
					hasStyle = true;
					return;
				}
			}
		}

		/**
		 * hasStyle is passed in the constructor's isHorizontal position, so a style_10 to style_13
		 * background gives a horizontal page.
		 */
		public NotePage build() {
			NotePage result = null;
			status = DownloadResult.ResultCode.OK;
			try {
				result = new NotePage(folder,width,height,fileName,hasStyle,ntb);
			} catch (IOException err) {
				result = null;
				status = DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
			}
			if ((status != DownloadResult.ResultCode.OK) && (result != null))
				result.deleteFiles();
			return result;
		}
		
		public NotePageBuilder setFolder( String folder ) {
			this.folder = folder;
			return this;
		}

		public NotePageBuilder setHeight ( int height ) {
			this.height = height;
			return this;
		}
		
		public NotePageBuilder setWidth ( int width ) {
			this.width = width;
			return this;
		}
		
		public NotePageBuilder setFileName ( String fileName ) {
			this.fileName = fileName;
			detectStyle();
			return this;
		}
		
		public NotePageBuilder setStyle ( int resId ) {
			this.fileName = BitmapCache.getInstance().getResourceName(resId);
			detectStyle();
			return this;
		}
                
                public NotePageBuilder setNtb ( boolean ntb) {
                        this.ntb = ntb;
                        return this;
                }
		
	}

	/**
	 * Span from start to end that is cut out of the records, with duration = end - start; records
	 * holds the result once trimRecords has run.
	 */
	public class TimeRange {
		private final long start,end,duration;
		private LinkedList records;

		static long endOf(TimeRange tr) {
			return tr.end;
		}

		static long startOf(TimeRange tr) {
			return tr.start;
		}

		static LinkedList recordsOf(TimeRange tr) {
			return tr.records;
		}

		static long durationOf(TimeRange tr) {
			return tr.duration;
		}

		public TimeRange(long start, long end) {
			this.end = end;
			this.start = start;
			duration = end - start;
		}

		/**
		 * trimRecords must run first, or records is null.
		 */
		public void applyToPage () {
			NotePage.this.setRecords(records);
		}

		/**
		 * Works on a copy from getRecords. Segments ending at or before start are kept as they
		 * are. Past start, segments that lie within the span are removed, the first one reaching
		 * past end is trimmed or shifted, and every later segment is passed to shift with
		 * duration.
		 */
		public void trimRecords() {
			boolean passedFirst = false, passedLast = false;
			records = NotePage.this.getRecords();
			for (ListIterator iter = records.listIterator(); iter.hasNext();) {
				TimedSegment rd = (TimedSegment) iter.next();
				long stime = rd.getStartTime(), etime = rd.getEndTime();
				if (passedFirst) {
					if (passedLast) {
						iter.set(rd.shift(duration));
					} else {
						if (stime >= end) {
							passedLast = true;
							iter.set(rd.shift(duration));
						} else if (etime > end) {
							passedLast = true;
							TimedSegment trimmed = rd.trim(end, duration);
							iter.set(trimmed);
						} else {
							iter.remove();
						}
					}
				} else {
					if (stime >= start) {
						// Steps back so that the same segment is handled again next time, now in
						// the passedFirst branch.
						iter.previous();
						passedFirst = true;
					} else if (etime > start) {
						// A segment straddling start is split in two, and the second part is
						// handled next in the passedFirst branch. Example with start=100, end=300:
						// [80,150] becomes [80,100] and [100,150]. [100,150] and [200,250] are
						// then removed, [280,400] goes to trim(300,200), and [500,600] goes to
						// shift(200).
						TimedSegment[] parts = rd.split(start);
						iter.set(parts[0]);
						iter.add(parts[1]);
						iter.previous();
						passedFirst = true;
					}
				}
			}
		}

		long getDuration() {
			return duration;
		}
	}

	public boolean saveBitmap(Bitmap userDraw ) {
		return pageData.setImageBackground(userDraw);
	}

	public void setElapsed ( long time ) {
		recordData.setRunTime(time);
	}

	/**
	 * Draws the background and then the user drawing, both stretched to page size, into a new
	 * bitmap stored as the thumbnail. When a drawing is given, a copy at its own size is also
	 * stored as the draw bitmap.
	 */
	public void drawPage( Bitmap userDraw ) {
		Paint customPaint = PaintFactory.getBitmapPaint();
		int width = pageData.getWidth(),
				height = pageData.getHeight();
		Rect outputRect = new Rect(0,0,width,height);
		Bitmap output = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888),
			backdrop = getBitmap();
		Canvas drawArea = new Canvas(output);
		drawArea.drawBitmap(backdrop, null, outputRect, customPaint);
		if ( userDraw != null ) {
			drawArea.drawBitmap(userDraw, null, outputRect, customPaint);
		}
		pageData.setThumbnail(output);
		if ( userDraw != null ) {
			Bitmap old = getThumbnail(),
				out = null;
			int dwidth = userDraw.getWidth(),
					dheight = userDraw.getHeight();
			Rect dest = new Rect(0,0,dwidth,dheight);
			if ( old != null && !old.isRecycled() ) {
				old.isRecycled();
			}
			out = Bitmap.createBitmap(dwidth,dheight, Bitmap.Config.ARGB_8888);
			drawArea = new Canvas(out);
			drawArea.drawBitmap(userDraw, null, dest, customPaint);
			pageData.setDrawBitmap(out);
		}
	}

	public void addRecord(TimedSegment rd) {
		records.add(rd);
	}

	public void setBackground(int resId) {
		pageData.setStyle(BitmapCache.getInstance().getResourceName(resId));
	}

	public void clearRecords() {
		records.clear();
                selection = null;
	}

	/**
	 * Makes the pending trim permanent: the page takes the trimmed records, and the run time drops
	 * by the span's duration, e.g. 10000 with a 2000 to 5000 selection becomes 7000.
	 */
	public void endSelection() {
		if (selection != null) {
			selection.applyToPage();
			long selected = selection.getDuration();
			long elapsed = recordData.getRunTime();
			recordData.setRunTime(elapsed - selected);
			selection = null;
		}
	}

	/**
	 * Turns the page into an ntb page by deleting its audio and stroke files; because ntb is set
	 * first, save then writes neither. recordData must be non-null on entry.
	 */
	public void deletePage() throws IOException {
		ntb = true;
		recordData.getAudioFile().delete();
		AppStorage.getOLEventsFile(uuid).delete();
		pageData.exportDrawing(false);
		this.save();
	}
	
	/**
	 * Undoes deletePage: a new zero-length PageAudio is created before save so that writeJson has
	 * audio info to write.
	 */
	public void resetPage() throws IOException {
		ntb = false;
		recordData = new PageAudio(this,0L);
		pageData.exportDrawing(true);
		this.save();
	}
	
	/**
	 * If setting the background or saving fails, the page directory is deleted and the exception
	 * rethrown.
	 */
	public NotePage(String folder, int width, int height, Bitmap drawImg,boolean isHorizontal,boolean isNTB) throws IOException {
            records = new LinkedList();
            this.dbVersion = 4;
            this.uuid = UUID.randomUUID();
            this.horizontal = isHorizontal;
            this.ntb = isNTB;
            try {
                pageData = new PageImage(this,folder,width,height,null);
                if ( !isNTB ) {
                    recordData = new PageAudio(this,0L);
                } else {
                    recordData = null;
                }
                if ( !pageData.setImageBackground(drawImg) ) {
                    throw new IOException();
                }
                save();
            } catch ( IOException err ) {
                this.deleteFiles();
                throw err;
            }
	}
	
	public NotePage(String uuidStr) throws JSONException {
		this(UUID.fromString(uuidStr));
	}
	
	/**
	 * isHorizontal and isNTB default to false when absent; pageRecordInfo is read only for pages
	 * that are not ntb.
	 */
	public NotePage(UUID uuid) throws JSONException {
            records = new LinkedList();
            this.uuid = uuid;
            JSONObject objData = (JSONObject)JsonFileReader.readJsonFile(AppStorage.getPageJsonFile(uuid));
            this.dbVersion = objData.getInt("dbVersion");
            if ( objData.has("isHorizontal") )
                this.horizontal = objData.getBoolean("isHorizontal");
            else
                this.horizontal = false;
	    if ( objData.has("isNTB") )
                this.ntb = objData.getBoolean("isNTB");
            else
                this.ntb = false;	    
            this.pageData = new PageImage(this,objData.getJSONObject("pageInfo"));
            if ( !ntb )
		this.recordData = new PageAudio(this,objData.getJSONObject("pageRecordInfo"));
            else
		this.recordData = null;
	}

	public NotePage( String folder, int width, int height, String fileName, boolean isHorizontal,boolean isNTB ) throws IOException {
            records = new LinkedList();
            this.dbVersion = 4;
            this.uuid = UUID.randomUUID();
            this.horizontal = isHorizontal;
            this.ntb = isNTB;
            try {
                pageData = new PageImage(this,folder,width,height,fileName);
                if ( !isNTB ) {
                    recordData = new PageAudio(this,0L);
                } else {
                    recordData = null;
                }
                save();
            } catch ( IOException err ) {
                deleteFiles();
                throw err;
            }
	}

	public void deleteFiles() {
            File pageDir = AppStorage.getPageDir(uuid);
            AppStorage.deleteRecursively(pageDir);
	}

	public Bitmap getBitmap() {
            return pageData.getBackground();
	}

	public int getDbVersion() {
		return dbVersion;
	}
	
	public Bitmap getThumbnail () {
		return pageData.getDrawBitmap();
	}
	
	/**
	 * While a selection exists, iterates its trimmed copy, so playback skips the span while the
	 * page's list stays unchanged.
	 */
	public Iterator recordIterator() {
		if ( selection != null ) {
			return TimeRange.recordsOf(selection).iterator();
		} else {
			return records.iterator();
                }
	}

	public String getIdString() {
		return uuid.toString();
	}

	public File getRecordFile() {
		return recordData.getAudioFile();
	}

	/**
	 * Run time minus the pending selection's duration: 10000 with a 3000 selection gives 7000.
	 */
	public long getElapsed() {
		long rt = recordData.getRunTime();
		long so = 0;
		if ( selection != null ) {
			so = TimeRange.durationOf(selection);
		}
		return rt - so;
	}

	public UUID getUuid() {
		return uuid;
	}
	
	public boolean isHorizontal() {
            return this.horizontal;
	}
	
	/**
	 * Reads the stroke file only while the list is empty, so segments already in memory are kept.
	 * A read or parse failure is printed and leaves the list unchanged.
	 */
	public void loadRecords() {
            if ( records.isEmpty() ) {		
		File recordFile = AppStorage.getOLEventsFile(uuid);
		
		try {		
			records = StrokeJsonReader.readStrokes(recordFile);
		} catch (JsonParseException err) {
			err.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
            }
	}

	public void load() {
		loadRecords();
	}

	/**
	 * Drops a pending trim selection, so playback runs over the page's own records and run time.
	 */
	public void resetPlayback() {
		select(0, 0);
	}

	/**
	 * Before a new recording: drops a pending trim selection. The audio stays, so the editor can
	 * still offer to overwrite or append to it.
	 */
	public void resetAudio() {
		select(0, 0);
	}

	/**
	 * Needs recordData, so not for ntb pages; nothing is saved here.
	 */
	public void clearAll() {		
		records.clear();
		recordData.setRunTime(0);
		pageData.recreateBitmaps();
	}
	
	public void flush() {
		pageData.release();
	}

	/**
	 * Deletes the page JSON and stroke file, empties the records, resets audio and drawing, and
	 * then saves, which writes the page JSON again in its reset state.
	 */
	public void discard() {
		deleted = true;
		File pageJson = AppStorage.getPageJsonFile(uuid),
			drawFile = AppStorage.getOLEventsFile(uuid);
		pageJson.delete();
		drawFile.delete();
		records.clear();
		try {
                    if ( recordData != null )
                        recordData.resetAudio();
                    pageData.resetDrawing();
                    this.save();
		} catch (IOException e) {
                    e.printStackTrace();
		}
	}

	/**
	 * Writes the page JSON, then the stroke file unless ntb. On failure outside a discard, an
	 * existing page file is discarded and a new IOException without a message is thrown. During a
	 * discard, the error is dropped and the flag cleared.
	 */
	public void save() throws IOException {
		File file = AppStorage.getPageJsonFile(uuid);
		try { 
			Writer rawOut = new FileWriter(file);
			try {
				rawOut.flush();
				JsonWriter writer = new JsonWriter(rawOut);
				writer.flush();
				writeJson(writer);
				writer.flush();
				rawOut.flush();
				writer.close();
			} finally {
				rawOut.close();
			}
			if ( !ntb )				
				saveRecords();
			deleted = false;
		} catch ( IOException err ) {
			if (!deleted) {
				if (file.exists()) {
					discard();
					throw new IOException();
				} else {
					throw new IOException();
				}
			} else {
				deleted = false;
			}
		}
	}

	/**
	 * isNTB is written only from dbVersion 3 on, and pageRecordInfo only for pages that are not
	 * ntb, matching what the UUID constructor reads.
	 */
	@Override
	public void writeJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("dbVersion").value((long)dbVersion);
                        writer.name("isHorizontal").value(horizontal);
		if ( dbVersion >= 3 )
			writer.name("isNTB").value(ntb);
		writer.name("pageInfo");
		pageData.writeJson(writer);
                        if ( !ntb ) {
                            writer.name("pageRecordInfo");
                            recordData.writeJson(writer);
                        }
		writer.endObject();
	}

	/**
	 * Rewrites the whole file as one JSON array of segments, the layout that
	 * StrokeJsonReader.readStrokes reads.
	 */
	public void saveRecords() throws IOException {
		File recordFile = AppStorage.getOLEventsFile(uuid);
		Writer fileOut = new FileWriter(recordFile);
		try {
			fileOut.flush();
			JsonWriter writer = new JsonWriter(fileOut);
			writer.flush();
			writer.beginArray();
			Iterator iterator = records.iterator();
			while(iterator.hasNext())
			{
			   TimedSegment record = (TimedSegment)iterator.next();
			   record.writeJson(writer);
			}
			writer.endArray();
			writer.flush();
			fileOut.flush();
			writer.close();
		} finally {
			fileOut.close();
		}
	}

	/**
	 * Clears first, so passing this page's own list would empty it; the copy from getRecords can
	 * be passed back.
	 */
	public void setRecords(List newRecords) {
            records.clear();
            records.addAll(newRecords);
	}

	/**
	 * Equal bounds clear the selection. A new range is built and trimmed only when the bounds
	 * differ from the current selection, and each trim starts again from the page's records.
	 */
	public void select(long newStart, long newEnd) {
            if ( newStart == newEnd ) {
                this.selection = null;
                return;
            }
            if ( this.selection == null ||
                TimeRange.startOf(this.selection) != newStart ||
                TimeRange.endOf(this.selection) != newEnd ) {
                selection = new TimeRange(newStart,newEnd);
                selection.trimRecords();
            }
	}

	/**
	 * Copies the list so that trimming a selection leaves the page's records alone until
	 * applyToPage.
	 */
	public LinkedList getRecords() {
            return new LinkedList(records);
	}
}
