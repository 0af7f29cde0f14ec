/*
 * Tracks one page's recorded audio file and its run time, and saves them as a small JSON object.
 * The first constructor creates a new, uniquely named, empty file in the page directory. The JSON
 * constructor resolves the stored file name against that same directory, so output from writeJson
 * reads back to the same file.
 */
package app.note;

import android.util.JsonWriter;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppStorage;

public class PageAudio implements JsonSerializable {
	private final File audioFile;
	private final String audioPath;
	private long runTime;

	public PageAudio(NotePage project, long runTime) throws IOException {
		File pageRootDirectory = AppStorage.getPageDir(project.getUuid());
		audioFile = File.createTempFile("wav_", ".wav", pageRootDirectory);
		audioPath = audioFile.getAbsolutePath();
		this.runTime = runTime;
	}

	@Override
	public void writeJson(JsonWriter writer) throws IOException {
		// Only the part after the last slash is stored, and the JSON constructor rebuilds the full
		// path from the page directory.
		writer.beginObject().name("audioPath").value(audioPath.substring(audioPath.lastIndexOf("/") + 1)).name("pageRunTime").value(runTime).endObject();

	}

	public File getAudioFile() {
		return audioFile;
	}

	public long getRunTime() {
		return runTime;
	}

	/**
	 * The file is emptied by deleting and recreating it, rather than removed, so getAudioFile
	 * still names an existing file.
	 */
	public void resetAudio() throws IOException {
		audioFile.delete();
		audioFile.createNewFile();
		runTime=0;
	}

	public void setRunTime(long newRunTime) {
		runTime = newRunTime;
	}

	public PageAudio(NotePage project, JSONObject object) throws JSONException {
		runTime = object.getLong("pageRunTime");
		audioFile = new File(AppStorage.getPageDir(project.getUuid()), object.getString("audioPath"));
		audioPath=audioFile.getAbsolutePath();
	}
	
}
