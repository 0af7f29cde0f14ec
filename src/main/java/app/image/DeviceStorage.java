/*
 * Static helpers for device storage: tree copy and size, free space, bitmap decoding and rotation,
 * plus a startup record of device identity. init must run before hasSerial, because it builds the
 * notices list that hasSerial scans. init also sets the serial that getSerial returns.
 * decodeBitmap decodes ordinary image files directly, but first reorders the bytes of files whose
 * path ends in "dat". copyRecursive and getSize walk directory trees depth first.
 */
package app.image;

import app.storage.AppStorage;
import app.download.DownloadResult;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public abstract class DeviceStorage
{
	public static long cacheLimit = 5 * 1024 * 1024;
	public static File noticesFile;
	/**
	 * Holds String[]{sdk, serial} pairs that init reads from the record file and writes back; it
	 * stays null until init runs.
	 */
	private static ArrayList notices;
	/**
	 * Stays empty until init assigns it; on SDK 26 to 28 it stays empty unless READ_PHONE_STATE is
	 * granted.
	 */
	private static String serial = "";

	/**
	 * Directories are mirrored, and missing destination folders are created; each file is copied
	 * whole through channels, and FileOutputStream truncates an existing destination first.
	 */
	public static void copyRecursive(File src, File dest) throws IOException
	{
		if(src.isDirectory())
		{
			if(!dest.exists())
			{
				dest.mkdir();
			}
			for(File f : src.listFiles())
			{
				copyRecursive(f, new File(dest, f.getName()));
			}
		}
		else
		{
			if(!dest.exists())
			{
				dest.createNewFile();
			}
			FileChannel srcChannel = new FileInputStream(src).getChannel();
			FileChannel dstChannel = new FileOutputStream(dest).getChannel();
			// One transferTo call copies from offset 0 for the full source size.
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
			if(dstChannel != null)
			{
				dstChannel.close();
			}
			srcChannel.close();
		}
	}

	public static String getSerial()
	{
		return serial;
	}

	/**
	 * Sums file lengths recursively; a directory whose listing is null counts as 0, and a missing
	 * path also gives 0 because File.length returns 0.
	 */
	public static long getSize(File src)
	{
		if(src.isDirectory())
		{
			File[] files = src.listFiles();
			if(files == null)
			{
				return 0;
			}
			long result = 0;
			for(File f : files)
			{
				result += getSize(f);
			}
			return result;
		}
		return src.length();
	}

	public static long getFreeSpace()
	{
		// Free bytes on the primary external storage volume.
		return Environment.getExternalStorageDirectory().getFreeSpace();
	}

	/**
	 * Returns null when the file is missing or a read throws. The caller's options object is
	 * changed to inMutable so the decoded bitmap can be edited.
	 */
	public static Bitmap decodeBitmap(File file, BitmapFactory.Options options)
	{
		if(file.exists())
		{
			if(options == null)
			{
				options = new BitmapFactory.Options();
			}
			options.inMutable = true;
			// Only paths ending in "dat" take the reordering path; all others are decoded straight
			// from disk.
			if(!file.getAbsolutePath().endsWith("dat"))
			{
				return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			}
			RandomAccessFile aFile = null;
			try
			{
				aFile = new RandomAccessFile(file, "rw");
				FileChannel inChannel = aFile.getChannel();

				// Reads the whole file into memory, with its size cast to int.
				ByteBuffer buf = ByteBuffer.allocate((int)inChannel.size());
				inChannel.read(buf);
				buf.flip();

				// first byte is a count; that many bytes at the end of the payload belong at the start of the image
				buf.position(0);
				byte skip = buf.get();

				byte[] temp = new byte[(int)inChannel.size() - 1];
				buf.position(1);
				// Example: for file bytes [2, A, B, C, X, Y], skip is 2 and temp has length 5. A,
				// B, C land in temp[2..4]; reading then resumes at position 4, putting X, Y in
				// temp[0..1], so the result is X, Y, A, B, C.
				buf.get(temp, skip, temp.length - skip);
				buf.position(temp.length - skip + 1);
				buf.get(temp, 0, skip);

				inChannel.close();
				aFile.close();

				return BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				AppStorage.closeQuietly(aFile);
			}
		}
		return null;
	}

	public static Bitmap rotateBitmap(Bitmap source, int angle)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
	}

	/**
	 * Records the current SDK level and serial in the record file. It rewrites the file only when
	 * the pair is new or a conflicting record forces a reset.
	 */
	public static void init(Context context)
	{
		noticesFile = new File(AppStorage.getExternalRoot(), "Notices.xml");

		notices = new ArrayList();
		int virtual = Build.VERSION.SDK_INT;
		File file = new File(AppStorage.getDataRoot(), ".ELS.dat");
		if(file.exists())
		{
			try
			{
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);

				// each line holds an encoded five digit SDK level followed by a device serial
				String line;
				while((line = br.readLine()) != null)
				{
					// Blank and one-character lines are skipped.
					if(line.length() > 1)
					{
						String process = DownloadResult.decode(line);
						// The decoded text splits at index 5: the first five characters are the
						// SDK level, and the rest is the serial.
						String sdk = process.substring(0, 5);
						String serial = process.substring(5);
						notices.add(new String[]{ sdk, serial });
					}
				}
				br.close();
				fr.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// The serial source depends on the SDK: 29 and up uses ANDROID_ID, 26 to 28 uses
		// Build.getSerial only when permission is granted, and older versions read Build.SERIAL.
		if(Build.VERSION.SDK_INT >= 29)
		{
			serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		else if(Build.VERSION.SDK_INT >= 26)
		{
			if(context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
			{
				serial = Build.getSerial();
			}
		}
		else
		{
			serial = Build.SERIAL;
		}
		boolean inNotice = false;
		boolean withDropDB = false;
		// Records below the current SDK are skipped. A record at the current SDK with the same
		// serial clears inNotice, and any other record at or above the current SDK forces a reset.
		// Example at SDK 30 with serial s: records 00029/s and 00030/s cause no write. A record
		// 00031/s instead clears the list and rewrites only 00030/s.
		if(notices.size() > 0)
		{
			inNotice = true;
			for(Object obj : notices)
			{
				String[] info = (String[])obj;
				int vNotice = Integer.parseInt(info[0]);
				if(vNotice < virtual)
				{
					continue;
				}
				if(vNotice == virtual && info[1].equals(serial))
				{
					inNotice = false;
				}
				else
				{
					withDropDB = true;
					break;
				}
			}
		}
		else
		{
			inNotice = true;
		}
		if(withDropDB)
		{
			notices.clear();
			inNotice = true;
		}
		if(inNotice)
		{
			// %05d pads so that the substring(0, 5) on read gets the level back; for example, 29
			// becomes "00029".
			notices.add(new String[]{ String.format("%05d", virtual), serial });
			try
			{
				FileWriter filewriter = new FileWriter(file);
				BufferedWriter bufferedWriter = new BufferedWriter(filewriter);

				for(Object obj : notices)
				{
					String[] temp = (String[])obj;
					// Each line is the encoding of the SDK and serial joined together.
					String line = DownloadResult.encode(temp[0] + temp[1]);
					bufferedWriter.write(line);
					bufferedWriter.newLine();
				}

				bufferedWriter.flush();
				bufferedWriter.close();
				filewriter.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Exact match against the serials held in the records, including one that init just appended.
	 */
	public static boolean hasSerial(String serial)
	{
		for(Object obj : notices)
		{
			String[] info = (String[])obj;
			if(info[1].equals(serial))
			{
				return true;
			}
		}
		return false;
	}
}
