/*
 * Reads a whole text file, decodes it first when its extension is dat, and parses it as a JSON
 * object or array. On a read or parse failure it returns null instead of throwing.
 */
package app.note;

import app.storage.AppStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.DownloadResult;

public abstract class JsonFileReader {

	public static Object readJsonFile(File jsonFile) {
		BufferedReader reader = null;
		Object json = null;
		try {
			reader = new BufferedReader(new FileReader(jsonFile));
			String jsonString = "";
			String line;
			while((line = reader.readLine()) != null) {
				// readLine strips line breaks, so the lines are joined with nothing between them.
				jsonString += line;
			}
			String extName = jsonFile.getName();
			int extIndex = extName.lastIndexOf(".");
			// Takes the text after the last dot, lowercased; a name with no dot yields the whole
			// name.
			extName = extName.substring(extIndex + 1).toLowerCase();
			// .dat files hold encoded content
			if(extName.equals("dat")) {
				try {
					// If decoding throws, the undecoded text is parsed as it is.
					jsonString = DownloadResult.decode(jsonString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Anything not starting with '{', including empty text, goes to JSONArray; a parse
			// failure is caught below and the result stays null.
			if(jsonString.length() > 0 && jsonString.charAt(0) == '{') {
				json = new JSONObject(jsonString);
			} else {
				json = new JSONArray(jsonString);
			}
			reader.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch(JSONException je) {
			je.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Runs on every path, including after the explicit close on success.
			AppStorage.closeQuietly(reader);
		}
		return json;
	}
}
