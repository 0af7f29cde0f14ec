/*
 * Manages one page's drawing layer, thumbnail and background bitmaps, both on disk in the page's
 * image directory and in the shared BitmapCache, keyed by absolute path. Pages with dbVersion
 * below 3 store plain PNG files; later versions store .dat files laid out by writeBitmap. Getters
 * first resync each field with its cache entry, recycling a replaced bitmap. setDrawBitmap marks
 * the page dirty, and writeJson saves the metadata and, only while dirty, the drawing and
 * thumbnail files. release drops the cache entries and recycles every bitmap still held.
 */
package app.note;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.PaintFactory;
import app.image.DeviceStorage;
import app.storage.AppStorage;

public class PageImage implements JsonSerializable {
	private final NotePage project;
	private String pageName;
	private int width, height;
	private File drawFile;
	private File thumbFile;
	private String backgroundType = "Style";
	/**
	 * For Style backgrounds this is a package drawable name; for Image and PDF it is an absolute
	 * file path. In both cases it is also the BitmapCache key.
	 */
	private String backgroundKey;
	private Bitmap drawBitmap;
	private Bitmap thumbnail;
	private Bitmap background;
	/**
	 * Set by setDrawBitmap and cleared once the drawing matches the file on disk; writeJson
	 * rewrites the drawing and thumbnail only while it is true.
	 */
	private boolean dirty=false;

	public PageImage(final NotePage project, final String name, final int width, final int height, final String background) throws IOException {
		this.project = project;
		pageName = name;
		this.width = width;
		this.height = height;
		backgroundKey = background;
		backgroundType = "Style";
		File dir = AppStorage.getImageDir(project.getUuid());
		// The same dbVersion test recurs wherever files are named: below 3 uses plain .png,
		// otherwise .dat in the rotated layout.
		if (project.getDbVersion()<3) {
			drawFile = new File(dir, "drawImage.png");
			thumbFile = new File(dir, "thumbnail.png");
		}else{
			drawFile = new File(dir, "drawImage.dat");
			thumbFile = new File(dir, "thumbnail.dat");
		}
		drawFile.createNewFile();
		if(drawBitmap!=null && !drawBitmap.isRecycled()){
			drawBitmap.recycle();
			drawBitmap=null;
		}
		// A blank, transparent, full-size bitmap is written so that drawFile holds an image of the
		// page size. It is recycled straight away, and getDrawBitmap later reloads it from the
		// cache or the file.
		drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (project.getDbVersion()<3) {
			writeBitmap(false,drawBitmap, drawFile);
		}else{
			writeBitmap(true,drawBitmap, drawFile);
		}
		drawBitmap.recycle();
		dirty=false;
	}

	/**
	 * The offset is 1 to 100. For a 500-byte PNG and offset 37, the file gets the byte 37, then
	 * PNG bytes 37..499, then bytes 0..36, 501 bytes in all. setLength trims any tail left from a
	 * longer earlier file, since "rw" mode does not truncate.
	 */
	private void writeBitmap(boolean isEncrypted, Bitmap bitmap, File file) throws IOException{
		OutputStream outStream;
		if(isEncrypted){
			// the PNG bytes are stored rotated by a random offset, which is written as the first byte
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			RandomAccessFile f = new RandomAccessFile(file, "rw");
			FileChannel ch = f.getChannel();
			Random rand = new Random();
			int x_offset = rand.nextInt(100)+1;
			f.writeByte(x_offset);
			byte[] output = outputStream.toByteArray();
			f.write(output,x_offset,output.length-x_offset);
			f.write(output,0,x_offset);
			f.setLength(output.length+1);
			ch.close();
			f.close();
			outputStream.close();
		}else {
			outStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		}
	}

	@Override
	public void writeJson(JsonWriter writer) throws IOException {
		String imagePath;
		if(backgroundType.equals("Image") || backgroundType.equals("PDF")) {
			imagePath = backgroundKey.substring(backgroundKey.lastIndexOf("/") + 1);
		}else{
			imagePath = backgroundKey.substring(backgroundKey.lastIndexOf("/") + 1);
		}
		writer.beginObject().name("pageName").value(pageName).name("width").value(width).name("height").value(height)
				.name("backgroundImage").beginObject().name("type").value(backgroundType).name("path").value(imagePath).endObject().endObject();
		// Resyncing with the cache first means the bitmaps written are the ones currently in use.
		// getThumbnail may also build a background-only thumbnail here when none is saved.
		drawBitmap=getDrawBitmap();
		thumbnail=getThumbnail();
		if (drawBitmap != null && dirty) {
			if (project.getDbVersion()<3) {
				writeBitmap(false, drawBitmap, drawFile);
				writeBitmap(false, thumbnail, thumbFile);
			}else{
				writeBitmap(true, drawBitmap, drawFile);
				writeBitmap(true, thumbnail, thumbFile);
			}
		}
		// Cleared even when nothing was written, for example when drawBitmap is null.
		dirty = false;
	}

	/**
	 * Style bitmaps are returned straight from the cache and never stored in background by this
	 * method. Other types adopt the cache entry and recycle a different bitmap held before.
	 */
	public Bitmap getBackground() {
		if(backgroundType.equals("Style")){
			return BitmapCache.getInstance().get(backgroundKey);
		}else{
			Bitmap b ;
			b = BitmapCache.getInstance().get(backgroundKey);
			if(background!=b) {
				if (background != null && !background.isRecycled()) {
					background.recycle();
					background = null;
				}
				background = b;
			}
			return background;
		}
	}

	/**
	 * Adopts the bitmap cached under drawFile's path, recycling a different one still held. On a
	 * cache miss the file is decoded and cached, so the returned bitmap is the cache entry.
	 */
	public Bitmap getDrawBitmap() {
		Bitmap b ;
		b = BitmapCache.getInstance().get(drawFile.getAbsolutePath());
		if(drawBitmap!=b){
			if(drawBitmap!=null && !drawBitmap.isRecycled()){
				drawBitmap.recycle();
				drawBitmap=null;
			}
			drawBitmap=b;
		}
		if(drawBitmap==null){
			drawBitmap=DeviceStorage.decodeBitmap(drawFile, null);
			BitmapCache.getInstance().put(drawFile.getAbsolutePath(),drawBitmap);
		}
		return drawBitmap;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * When a thumbnail file exists, the cached bitmap is adopted, or on a miss the file is decoded
	 * without caching it. Otherwise a half-size thumbnail of the background alone is rendered: a
	 * 1200x1600 page gives 600x800, and odd sizes round down.
	 */
	public Bitmap getThumbnail() {
		if(thumbFile.exists()){
			Bitmap b ;
			b = BitmapCache.getInstance().get(thumbFile.getAbsolutePath());
			if (b != null) {
				if (thumbnail != b) {
					if (thumbnail != null && !thumbnail.isRecycled()) {
						thumbnail.recycle();
						thumbnail = null;
					}
					thumbnail = b;
				}
			} else {
				thumbnail = DeviceStorage.decodeBitmap(thumbFile, null);
			}
		}else {
			if (thumbnail != null && !thumbnail.isRecycled()) {
				thumbnail.recycle();
				thumbnail = null;
			}
			thumbnail = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888);
			Rect r = new Rect(0, 0, width / 2, height / 2);
			new Canvas(thumbnail).drawBitmap(getBackground(), null, r, PaintFactory.getBitmapPaint());
		}
		return  thumbnail;
	}
	public int getWidth() {
		return width;
	}

	/**
	 * Decodes the saved drawing into a local bitmap and deletes any earlier pdrawImage export. A
	 * new export is written only when enable is true, so false just removes the old one. Returns
	 * true only after a successful write; the fields are not touched.
	 */
	public boolean exportDrawing(boolean enable) {
		if(drawFile.exists()) {
			Bitmap drawBitmap = DeviceStorage.decodeBitmap(drawFile, null);
			if(drawBitmap!=null) {
				File exportFile ;
				if(project.getDbVersion()<3){
					exportFile= new File(AppStorage.getImageDir(project.getUuid()), "pdrawImage.png");
				}else{
					exportFile= new File(AppStorage.getImageDir(project.getUuid()), "pdrawImage.dat");
				}
				if(exportFile.exists()) {
					exportFile.delete();
				}
				if(enable) {
					try {
						if(project.getDbVersion()<3){
							writeBitmap(false,drawBitmap, exportFile);
						}else{
							writeBitmap(true,drawBitmap, exportFile);
						}
						return true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						drawBitmap.recycle();
					}
				}
			}
		}
		return false;
	}
	/**
	 * Background entries leave the cache only for non-Style types, so Style bitmaps stay cached.
	 * Held bitmaps are recycled, so callers must fetch them again through the getters.
	 */
	public void release() {
		BitmapCache.getInstance().remove(drawFile.getAbsolutePath());
		BitmapCache.getInstance().remove(thumbFile.getAbsolutePath());
		if(!backgroundType.equals("Style")) {
			BitmapCache.getInstance().remove(backgroundKey);
		}
		if(drawBitmap!=null && !drawBitmap.isRecycled()){
			drawBitmap.recycle();
			drawBitmap=null;
		}
		if(thumbnail!=null && !thumbnail.isRecycled()){
			thumbnail.recycle();
			thumbnail=null;
		}
		if(background!=null && !background.isRecycled()){
			background.recycle();
			background=null;
		}
	}
	/**
	 * Deleting thumbFile makes the next getThumbnail render a background-only thumbnail.
	 * setDrawBitmap caches the blank drawing and sets dirty, which is then cleared because the
	 * file already matches.
	 */
	public void resetDrawing() throws IOException {
		drawFile.delete();
		thumbFile.delete();
		drawFile.createNewFile();
		if(drawBitmap!=null && !drawBitmap.isRecycled()){
			drawBitmap.recycle();
			drawBitmap=null;
		}
		drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (project.getDbVersion()<3) {
			writeBitmap(false,drawBitmap, drawFile);
		}else{
			writeBitmap(true,drawBitmap, drawFile);
		}
		setDrawBitmap(drawBitmap);
		dirty=false;
	}
	/**
	 * release runs first so that stale cache entries are gone. The new blank drawing is only
	 * cached and marked dirty, not written, so the next writeJson saves it. The thumbnail is
	 * rebuilt only when its file exists, and since the same object is passed to setThumbnail, it
	 * is cached without scaling.
	 */
	public void recreateBitmaps() {
		release();
		if (drawBitmap != null && !drawBitmap.isRecycled()) {
			drawBitmap.recycle();
			drawBitmap = null;
		}
		if (thumbnail != null && !thumbnail.isRecycled()) {
			thumbnail.recycle();
			thumbnail = null;
		}
		drawBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		setDrawBitmap(drawBitmap);
		if(thumbFile.exists()) {
			thumbnail =Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888);
			Rect r = new Rect(0, 0, width / 2, height / 2);
			new Canvas(thumbnail).drawBitmap(getBackground(), null, r, PaintFactory.getBitmapPaint());
			setThumbnail(thumbnail);
		}
	}

	/**
	 * Writing to a temp file and renaming only after success leaves the current backImage
	 * untouched on failure, and the method then returns false. The decode check runs only for the
	 * PNG format. On success, bitmap becomes background, replacing and recycling a different one,
	 * and is cached under the new file path.
	 */
	public boolean setImageBackground(Bitmap bitmap) {
		File dir = AppStorage.getImageDir(project.getUuid());
		File backFile, tempBack;
		if(project.getDbVersion()<3) {
			backFile = new File(dir, "backImage.png");
			tempBack = new File(dir, "temp_backImage.png");
			try {
				writeBitmap(false,bitmap, tempBack);
			} catch (FileNotFoundException e) {
				AppStorage.deleteRecursively(tempBack);
				return false;
			} catch (IOException e) {
				AppStorage.deleteRecursively(tempBack);
				return false;
			}
			if (BitmapFactory.decodeFile(tempBack.getAbsolutePath()) == null) {
				AppStorage.deleteRecursively(tempBack);
				return false;
			}
		}else{
			backFile = new File(dir, "backImage.dat");
			tempBack = new File(dir, "temp_backImage.dat");
			try {
				writeBitmap(true,bitmap, tempBack);
			} catch (FileNotFoundException e) {
				AppStorage.deleteRecursively(tempBack);
				return false;
			} catch (IOException e) {
				AppStorage.deleteRecursively(tempBack);
				return false;
			}
		}
		tempBack.renameTo(backFile);
		backgroundType = "Image";
		backgroundKey = backFile.getAbsolutePath();
		if(background!=bitmap) {
			if (background != null && !background.isRecycled()) {
				background.recycle();
				background = null;
			}
			background = bitmap;
		}
		BitmapCache.getInstance().put(backgroundKey,bitmap);
		return true;
	}

	/**
	 * Leaving an Image background deletes its file and cache entry, while a PDF background's file
	 * is kept. stringResPath is stored as given, unlike the JSON constructor, which adds the
	 * package prefix.
	 */
	public void setStyle(String stringResPath) {
		if(backgroundType.equals("Image")){
			BitmapCache.getInstance().remove(backgroundKey);
			new File(backgroundKey).delete();
		}
		backgroundKey=stringResPath;
		backgroundType="Style";
	}

	/**
	 * The page takes ownership of newDrawBitmap and recycles a different one it held. dirty makes
	 * the next writeJson save it.
	 */
	public void setDrawBitmap(Bitmap newDrawBitmap) {
		dirty=true;
		BitmapCache.getInstance().remove(drawFile.getAbsolutePath());
		if(drawBitmap!=newDrawBitmap) {
			if (drawBitmap != null && !drawBitmap.isRecycled()) {
				drawBitmap.recycle();
				drawBitmap = null;
			}
			drawBitmap = newDrawBitmap;
		}
		BitmapCache.getInstance().put(drawFile.getAbsolutePath(),drawBitmap);
	}
	/**
	 * Creating an empty thumbFile steers getThumbnail to its file/cache branch. A different bitmap
	 * is copied, scaled to half the page size, so the caller keeps its own; passing the bitmap
	 * already held just caches it again.
	 */
	public void setThumbnail(Bitmap newThumbnail) {
		BitmapCache.getInstance().remove(thumbFile.getAbsolutePath());
		if(!thumbFile.exists()){
			try {
				thumbFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(thumbnail!=newThumbnail) {
			if (thumbnail != null && !thumbnail.isRecycled()) {
				thumbnail.recycle();
				thumbnail = null;
			}
			thumbnail = Bitmap.createScaledBitmap(newThumbnail, width / 2, height / 2, false);
		}
		BitmapCache.getInstance().put(thumbFile.getAbsolutePath(),thumbnail);
	}

	/**
	 * Style paths get the package drawable prefix, Image and PDF paths are resolved in the image
	 * directory, and any other type leaves backgroundKey null. An existing drawing is loaded and
	 * cached through setDrawBitmap, then dirty is cleared because it matches the disk.
	 */
	public PageImage(NotePage project, JSONObject object) throws JSONException {
		this.project = project;
		pageName = object.getString("pageName");
		width = object.getInt("width");
		height = object.getInt("height");
		JSONObject backImageObject = object.getJSONObject("backgroundImage");
		backgroundType = backImageObject.getString("type");
		File dir = AppStorage.getImageDir(project.getUuid());
		if (backgroundType.equals("Style")) {
			backgroundKey = AppStorage.getPackageName() + ":drawable/" + backImageObject.getString("path");
		} else if (backgroundType.equals("Image")||backgroundType.equals("PDF")) {
			backgroundKey = new File(dir, backImageObject.getString("path")).getAbsolutePath();
		}
		if (project.getDbVersion()<3) {
			drawFile = new File(dir, "drawImage.png");
			thumbFile = new File(dir, "thumbnail.png");
		}else{
			drawFile = new File(dir, "drawImage.dat");
			thumbFile = new File(dir, "thumbnail.dat");
		}
		if(drawFile.exists()) {
			if(drawBitmap!=null && !drawBitmap.isRecycled()){
				drawBitmap.recycle();
				drawBitmap=null;
			}
			setDrawBitmap( drawBitmap=DeviceStorage.decodeBitmap(drawFile, null));
		}
		dirty=false;
	}


}
