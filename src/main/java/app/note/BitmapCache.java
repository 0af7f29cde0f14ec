/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by a drawable name or a file path,
 * with a budget of one eighth of the maximum heap. init must run with a Context before getInstance
 * returns anything but null. A miss on get calls create, which decodes the bitmap. Entries that
 * leave the cache are recycled through entryRemoved. Both the budget and sizeOf count kilobytes,
 * so the two agree.
 */
package app.note;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

import app.image.DeviceStorage;

public class BitmapCache extends LruCache<String, Bitmap> {
	
	/**
	 * Set by init and cleared by release; volatile so getInstance, which takes no lock, sees the
	 * latest value.
	 */
	private static volatile BitmapCache instance;
	
	private Resources resources;
	private String packageName;
	
	private BitmapCache(Context context, int maxSize) {
		super(maxSize);
		packageName = context.getPackageName();
		resources = context.getResources();
	}
	
	public synchronized static void release() {
		instance = null;
	}

	public static BitmapCache getInstance() {
		return instance;
	}
	
	public synchronized static void init(Context context) {
		if(instance != null) {
			release();
		}
		// Budget in kilobytes, to match bitmapSize: a 256 MB heap gives 262144 KB, so the cache
		// may hold 32768 KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 8;
		instance = new BitmapCache(context, cacheSize);
	}
	
	protected Bitmap loadBitmap(String path) {
		// A drawable resource of that name wins over a file path
		int resId = resources.getIdentifier(path, "drawable", packageName);
		if(resId != 0) {
			return BitmapFactory.decodeResource(resources, resId);
		} else {
			File file = new File(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bitmaps decoded from files are requested mutable; resource decodes use default
			// options.
			options.inMutable = true;
			return DeviceStorage.decodeBitmap(file, options);
		}
	}
	
	protected void recycleBitmap(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		// Skips recycling when a put stores the same Bitmap object again, and when the bitmap was
		// already recycled.
		if(oldValue != newValue && oldValue != null && ! oldValue.isRecycled()) {
			oldValue.recycle();
		}
	}
	
	@Override
	protected Bitmap create(String key) {
		return loadBitmap(key);
	}
	
	public String getResourceName(int id) {
		return resources.getResourceName(id);
	}
	
	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		recycleBitmap(evicted, key, oldValue, newValue);
	}

	protected int bitmapSize(String key, Bitmap value) {
		// Integer kilobytes: a 1000x1000 bitmap at 4 bytes per pixel is 4,000,000 bytes and counts
		// as 3906.
		return value.getByteCount() / 1024;
	}
	
	@Override
	protected int sizeOf(String key, Bitmap value) {
		return bitmapSize(key, value);
	}
}
