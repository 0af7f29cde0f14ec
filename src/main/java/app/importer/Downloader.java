package app.importer;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches a small file (such as the notices list) and keeps it at a fixed path. The listener hears
 * on the UI thread whether the fetch failed, brought the same file again, or replaced it.
 */
public class Downloader {

	public interface DownloadListener {
		void onFailed();
		void onUpToDate();
		void onUpdated();
	}

	private static Downloader instance;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Downloader() {
	}

	public static synchronized Downloader getInstance() {
		if (instance == null)
			instance = new Downloader();
		return instance;
	}

	public void download(final String url, final String destPath, final DownloadListener listener) {
		new Thread() {
			@Override
			public void run() {
				final int result = fetch(url, new File(destPath));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == 0)
							listener.onFailed();
						else if (result == 1)
							listener.onUpToDate();
						else
							listener.onUpdated();
					}
				});
			}
		}.start();
	}

	/** 0 failed, 1 the same as the file at dest, 2 dest replaced. */
	private int fetch(String url, File dest) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setUseCaches(false);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return 0;
				byte[] data = readAll(conn.getInputStream());
				if (dest.isFile() && Arrays.equals(data, readAll(new FileInputStream(dest))))
					return 1;
				// Written beside the old file first, so a broken write leaves the old one.
				dest.getParentFile().mkdirs();
				File temp = new File(dest.getPath() + ".tmp");
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				dest.delete();
				return temp.renameTo(dest) ? 2 : 0;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				bytes.write(buffer, 0, read);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
