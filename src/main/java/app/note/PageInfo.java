/*
 * Reads a page's JSON file once, at construction, into read-only metadata: name, size, background
 * path, drawing and thumbnail file locations, and, for non-NTB pages, the audio file and run time.
 * The path rules by background type and dbVersion are the same ones PageImage uses when loading a
 * page.
 */
package app.note;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppStorage;

public class PageInfo {
	private final UUID uuid;
	private String pageName;
	private int width, height;
	private File drawFile;
	private File thumbFile;
	private String backgroundType = "Style";
	private String backgroundPath;
	private boolean isHorizontal = false;
	private boolean isNtb = false;
	private String audioPath = null;
	private File audioFile =null;
	public String getBackgroundPath() {
		return backgroundPath;
	}

	public String getId(){
		return uuid.toString();
	}

	public File getThumbnailFile() {
		return thumbFile;
	}

	public boolean isStyleBackground(){
		return backgroundType.equals("Style");
	}

	/**
	 * NTB pages never count as having audio. Otherwise both a non-empty audio file and a positive
	 * run time are required.
	 */
	public boolean hasValidAudio() {
		if(isNtb)
		{
			return false;
		}
		if(audioFile.length()==0){
			return false;
		}
		if (pageRunTime <=0) {
			return false;
		}else{
			return true;
		}
	}

	public PageInfo(String pageId) throws JSONException {
		this(UUID.fromString(pageId));
	}
	/**
	 * Stays -999 when no record info was parsed, which hasValidAudio treats as invalid.
	 */
	private long pageRunTime=-999;
	private final int dbVersion;
	private void parsePageInfo(JSONObject object) throws JSONException {
		pageName = object.getString("pageName");
		width = object.getInt("width");
		height = object.getInt("height");
		JSONObject backImageObject = object.getJSONObject("backgroundImage");
		backgroundType = backImageObject.getString("type");
		File dir = AppStorage.getImageDir(uuid);
		if (backgroundType.equals("Style")) {
			backgroundPath = AppStorage.getPackageName() + ":drawable/" + backImageObject.getString("path");
		} else if (backgroundType.equals("Image")||backgroundType.equals("PDF")) {
			backgroundPath = new File(dir, backImageObject.getString("path")).getAbsolutePath();
		}
		if (dbVersion<3) {
			drawFile = new File(dir, "drawImage.png");
			thumbFile = new File(dir, "thumbnail.png");
		}else{
			drawFile = new File(dir, "drawImage.dat");
			thumbFile = new File(dir, "thumbnail.dat");
		}
	}

	private void parseRecordInfo(JSONObject object) throws JSONException {
		pageRunTime = object.getLong("pageRunTime");
		audioFile = new File(AppStorage.getPageDir(uuid), object.getString("audioPath"));
		audioPath=audioFile.getAbsolutePath();
	}

	/**
	 * dbVersion is read first because parsePageInfo chooses file extensions from it. isHorizontal
	 * and isNTB default to false when absent. pageRecordInfo must be present unless the page is
	 * NTB, or a JSONException is thrown.
	 */
	public PageInfo(UUID id) throws JSONException {
		this.uuid = id;
		JSONObject jsonObject = (JSONObject)JsonFileReader.readJsonFile(AppStorage.getPageJsonFile(id));
		dbVersion= jsonObject.getInt("dbVersion");
		if(jsonObject.has("isHorizontal")) {
			isHorizontal = jsonObject.getBoolean("isHorizontal");
		}else{
			isHorizontal=false;
		}
		if(jsonObject.has("isNTB")) {
			isNtb = jsonObject.getBoolean("isNTB");
		}else{
			isNtb=false;
		}
		parsePageInfo(jsonObject.getJSONObject("pageInfo"));
		if(!isNtb) {
			parseRecordInfo(jsonObject.getJSONObject("pageRecordInfo"));
		}
	}


}
