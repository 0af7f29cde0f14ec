/*
 * Imports, exports and extracts password-protected zip archives of notes, and copies files between
 * app storage, content URIs and the public Downloads folder. A downloaded lec or ntb archive goes
 * through importNote: only its note.json or note.dat is extracted into the merge directory, the
 * device serials in it are bound to this device where the rules allow, and it is written back into
 * the archive as an encrypted note.dat. Exports switch AppStorage into EXPORT mode, copy the
 * chosen pages under new ids, zip the notes and pages roots, and reset storage before each of
 * their returns. The singleton keeps faIdx and userId from the last downloadAndImport so that one
 * finish request can be sent and then cleared.
 */
package app.storage;

import app.download.DownloadResult;
import app.download.DownloadResult.ResultCode;
import app.image.DeviceStorage;
import app.note.JsonFileReader;
import app.note.NoteDocument;
import app.note.NoteInfo;
import app.note.SegmentRegistry;
import app.util.ServerAddress;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteManager {
    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a reference to a partly constructed manager.
     */
    private static volatile NoteManager instance = null;
    /**
     * -999 means no finish request is pending. sendFinishRequest runs only while this is above
     * zero, and it puts -999 back as soon as its thread starts, so a request goes out at most once
     * per downloadAndImport.
     */
    private int faIdx = -999;    // fa_idx
    /**
     * Sent with faIdx as the user_id query parameter of the finish request; downloadAndImport sets
     * it.
     */
    private String userId = "";  // user_id (사용자 아이디)

    private NoteManager() {
    }

    //=================================[ ImportResult 데이터 ]=================================
    public class ImportResult {
        public ResultCode status;
        public String message;

        public ImportResult(ResultCode status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    //=================================[ 한개의 압축 Import ]=================================
    private ResultCode importNote(String archivePath) {
        // The merge directory is cleared before the merge so leftovers from an earlier import
        // cannot join the Notes listing, which mergeNote requires to hold exactly one entry. It is
        // cleared again afterwards whatever the result.
        AppStorage.clearMergeFiles();
        File tempDir = AppStorage.getMergeDir();
        tempDir.mkdir();
        ResultCode res = mergeNote(archivePath, tempDir);
        AppStorage.clearMergeFiles();
        return res;
    }

    /**
     * Decides whether this device may use the archive and records it in the note file. If MS
     * equals this serial, the result is OK and nothing is rewritten. If MS is another serial that
     * DeviceStorage knows, MS is replaced. Otherwise an expired L_DATE gives EXPIRE_LIMIT, and CS
     * is checked the same way; a blank CS is claimed for this device. Anything else is
     * NO_PERMITTED. A missing MS, CS or L_DATE key makes getString throw, which becomes
     * JSON_ERROR.
     */
    private ResultCode mergeNote(String archivePath, File tempDir) {
        //----------- Serial 일치, 다른기기 검사 -----
        String thisSerial = DeviceStorage.getSerial();
        // Only the note file is extracted here; a non-OK code such as WRONG_PASS or
        // NOT_ENOUGH_SPACE is returned unchanged by the else branch at the end.
        ResultCode res = extractNote(archivePath, tempDir);
        if (res == ResultCode.OK) {
            File zipFile = new File(archivePath);
            File fileDir = new File(tempDir, "Notes");
            File[] imgDirs = fileDir.listFiles();
            // Exactly one directory must sit under Notes. None, more than one, or a missing Notes
            // folder (listFiles gives null) all end in WRONG_LEC.
            if (imgDirs != null && imgDirs.length == 1) {
                // The directory name is reused below to build the in-archive path, so the
                // rewritten note file goes back under the same Notes/<name>/ folder it came from.
                String imgPath = imgDirs[0].getName();

                File jsonFile = new File(imgDirs[0], "note.json");
                boolean datFile = false;
                // note.json is preferred; when it is absent the note.dat form is read and datFile
                // remembers that for the rewrite step.
                if (!jsonFile.exists()) {
                    jsonFile = new File(imgDirs[0], "note.dat");
                    datFile = true;
                }

                JSONObject json = (JSONObject) JsonFileReader.readJsonFile(jsonFile);
                try {
                    String MS = json.getString("MS");
                    String CS = json.getString("CS");
                    String LDate = json.getString("L_DATE");

                    //--------------- Register Check -------------
                    boolean registered_device = false;
                    //기존것이면...
                    if (MS != null && !MS.isEmpty()) {
                        // An archive already bound to this device is accepted as is, without
                        // writing anything back into it.
                        if (MS.equals(thisSerial)) {
                            return ResultCode.OK;
                        } else if (DeviceStorage.hasSerial(MS)) {
                            // A serial this device recognises is moved over to the current serial,
                            // and because registered_device is now true the expiry check below is
                            // skipped.
                            json.put("MS", thisSerial);
                            registered_device = true;
                        }
                    }
                    if (!registered_device) {
                        // The expiry date is enforced only when MS did not match; an empty L_DATE
                        // counts as not expired.
                        if (!isNotExpired(LDate)) {
                            return ResultCode.EXPIRE_LIMIT;
                        }
                        //--------------- Use Register Check -------------
                        if (CS != null && !CS.isEmpty()) {
                            if (CS.equals(thisSerial)) {
                                return ResultCode.OK;
                            } else if (DeviceStorage.hasSerial(CS)) {
                                json.put("CS", thisSerial);
                                registered_device = true;
                            }
                        }
                    }
                    //다른기기이면...
                    if (!registered_device && (CS == null || CS.isEmpty())) {  //처음사용하는것이면...등록
                        json.put("CS", thisSerial);
                        registered_device = true;
                    }
                    // Reached only when CS names a serial that is neither this one nor known to
                    // DeviceStorage.
                    if (!registered_device) {
                        return ResultCode.NO_PERMITTED;
                    }
                    //json file write
                    if (datFile) {
                        jsonFile = new File(imgDirs[0], "note.dat");
                    } else {
                        jsonFile.delete();
                        jsonFile = new File(imgDirs[0], "note.dat");
                    }
                    try (FileWriter filewriter = new FileWriter(jsonFile)) {
                        String output = json.toString();
                        try {
                            // If encoding throws, the plain JSON text is written instead.
                            output = DownloadResult.encode(output);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        filewriter.write(output);
                        filewriter.flush();
                        filewriter.close();
                    } catch (IOException e) {
                        // Any failure to write the note file is reported as lack of space.
                        return ResultCode.NOT_ENOUGH_SPACE;
                    }

                    ZipParameters zipParameters = new ZipParameters();
                    zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
                    zipParameters.setCompressionLevel(CompressionLevel.ULTRA);
                    zipParameters.setEncryptFiles(true);
                    zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                    // The entry name rebuilds the note's folder path, so the new note.dat lands
                    // beside the page data of the same note inside the archive.
                    zipParameters.setFileNameInZip("Notes/" + imgPath + "/note.dat");
                    try {
                        ZipFile zp = new ZipFile(zipFile
                                , "SECURE_ARCHIVE_PASSWORD".toCharArray());
                        zp.addFile(jsonFile, zipParameters);
                    } catch (ZipException e) {
                        return ResultCode.UNKNOWN;
                    }
                } catch (JSONException e) {
                    return ResultCode.JSON_ERROR;
                }
            } else {
                return ResultCode.WRONG_LEC;
            }
        } else {
            return res;
        }
        return ResultCode.OK;
    }

    //=================================[ 다중 Import 압축 확인 ]=================================
    private ImportResult checkArchive(String archivePath, String passwd) {
        AppStorage.clearImportFiles();
        File tempDir = AppStorage.getImportDir();
        tempDir.mkdir();
        try {
            ZipFile zipFile = new ZipFile(archivePath);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(passwd.toCharArray());
            }
            List<FileHeader> list = zipFile.getFileHeaders();
            for (FileHeader fileHeader : list) {
                if (fileHeader.getFileName().contains("doc_info.xml") || fileHeader.getFileName().contains("fbActions.xml")) {
                    long size = fileHeader.getUncompressedSize();
                    // Only this one entry's uncompressed size is compared with free space, since
                    // nothing else is extracted.
                    if (size > DeviceStorage.getFreeSpace()) {
                        return new ImportResult(ResultCode.NOT_ENOUGH_SPACE, "");
                    }
                    zipFile.extractFile(fileHeader, tempDir.getAbsolutePath());
                    //----------- 같은문서 검사 -----
                    File fileDir = new File(tempDir, "Notes");
                    File[] imgDirs = fileDir.listFiles();
                    // The name of the first folder under Notes serves as the identity looked up in
                    // SegmentRegistry and is returned as the message for a duplicate.
                    String imgPath = imgDirs[0].getName();
                    if (SegmentRegistry.getInstance().containsSegment(imgPath)) {
                        //중복된문서임
                        return new ImportResult(ResultCode.NOTE_ALREADY_IMPORTED, imgPath);
                    } else {
                        return new ImportResult(ResultCode.OK, "");
                    }
                }
            }
        } catch (ZipException e) {
            if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                return new ImportResult(ResultCode.WRONG_PASS, "");
            } else {
                return new ImportResult(ResultCode.UNKNOWN, "");
            }
        }
        return new ImportResult(ResultCode.OK, "");
    }


    //=================================[ Progress Zip ]=================================
    private void resetState() {
        AppStorage.clearExportFiles();
        AppStorage.clearTempFiles();
        AppStorage.setMode(AppStorage.StorageMode.DEFAULT);
    }

    /**
     * Builds an archive from selected pages of a note. With a fileUri the archive is first built
     * in the temp directory and then copied to the Uri; without one, fileName is used directly as
     * the archive path. Source note and page folders are resolved while AppStorage is still in its
     * earlier mode; the mode then switches to EXPORT and copies are made under the export roots.
     * Finally the notes and pages roots are zipped with encryption.
     */
    private ResultCode exportNotes(Context context, NoteDocument noteDoc, Uri fileUri
            , String fileName, boolean encode, String text, String lastDate, int... pageNums) {
        AppStorage.clearTempFiles();
        AppStorage.getTempFilesDir().mkdir();
        File lec = null;
        if (fileUri != null) {
            lec = new File(AppStorage.getTempFilesDir(), fileName);
        } else {
            lec = new File(fileName);
        }
        //Note폴더
        File sNotePath = AppStorage.getNoteDirByName(noteDoc.getNoteIdString());
        File noteCalDataFile = new File(sNotePath, "pg_cal_data.dat");
        //이미지폴더
        ArrayList<File> imgFileList = new ArrayList<File>();
        // Pages are collected in the order given in pageNums, and that same order becomes the page
        // order of the exported document.
        for (int pageNum : pageNums) {
            imgFileList.add(AppStorage.getPageDirByName(noteDoc.getPageId(pageNum)));
        }

        //*** 압축용 사본생성 ****
        AppStorage.setMode(AppStorage.StorageMode.EXPORT);
        File notesDir = AppStorage.getNotesRoot();
        notesDir.mkdir();
        File pagesDir = AppStorage.getPagesRoot();
        pagesDir.mkdir();
        //Note정보생성
        NoteInfo exportNoteInfo = new NoteInfo(noteDoc.getNoteName(), noteDoc.getNoteWidth(),
                noteDoc.getNoteHeight(), noteDoc.getPageResource());
        NoteDocument exportDoc = new NoteDocument(exportNoteInfo, noteDoc.getAudioFormat(),
                noteDoc.isNotebookMode());
        for (File file : imgFileList) {
            // Each copied page gets a fresh random id, so the export never reuses the source
            // note's page ids.
            String uuid = UUID.randomUUID().toString();
            exportDoc.getPageIds().add(uuid);
            try {
                DeviceStorage.copyRecursive(file, AppStorage.getPageDirByName(uuid));
            } catch (FileNotFoundException e) {
                resetState();
                return ResultCode.FILE_NOT_FOUND;
            } catch (IOException e) {
                resetState();
                return ResultCode.NOT_ENOUGH_SPACE;
            }
        }
        //암호화일때 text 추가
        if (encode) {
            exportDoc.setText(text, true);
            if (lastDate != null) {
                exportDoc.setLastDate(lastDate);
            }
        }
        File noteDir = AppStorage.getNoteDir(exportDoc.getNoteId());
        try {
            // The pg_cal_data.dat file is optional and is copied only when the source note has
            // one.
            if (noteCalDataFile.exists()) {
                DeviceStorage.copyRecursive(noteCalDataFile, new File(noteDir, "pg_cal_data.dat"));
            }
            exportDoc.writeJson();
        } catch (IOException e) {
            resetState();
            return ResultCode.NOT_ENOUGH_SPACE;
        }

        //-------압축 시작-------
        ZipParameters zp = new ZipParameters();
        zp.setCompressionMethod(CompressionMethod.DEFLATE);
        zp.setCompressionLevel(CompressionLevel.ULTRA);
        // Entries are encrypted in both modes; only the password differs by encode, which is why
        // openArchive tries the default password first and then the secure one.
        zp.setEncryptFiles(true);
        zp.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try {
            ZipFile zipFile = null;
            if (encode) {
                zipFile = new ZipFile(lec
                        , "SECURE_ARCHIVE_PASSWORD".toCharArray());
            } else {
                zipFile = new ZipFile(lec
                        , "DEFAULT_ARCHIVE_PASSWORD".toCharArray());
            }

            // The whole notes and pages roots are added, so the archive holds a Notes folder and a
            // pages folder side by side.
            zipFile.addFolder(notesDir, zp);
            zipFile.addFolder(pagesDir, zp);

            // The copy happens only after both folders are zipped; its failure is wrapped as
            // IOException by copyToUri and ends up as IO_EXCEPTION.
            if (fileUri != null) {
                copyToUri(context, lec.getAbsolutePath(), fileUri);
            }
        } catch (ZipException e) {
            // Any ZipException while building the archive is reported as lack of space.
            resetState();
            return ResultCode.NOT_ENOUGH_SPACE;
        } catch (IOException e) {
            // The archive could not be copied to the chosen destination.
            resetState();
            return ResultCode.IO_EXCEPTION;
        }
        resetState();
        return ResultCode.OK;
    }

    /**
     * Extracts a whole archive into the current AppStorage mode root once the summed uncompressed
     * sizes fit in free space. Without a handler, extractAll blocks until it is done. With one,
     * setRunInThread makes extractAll return at once, and the loop polls the monitor every 10 ms,
     * posting message 9002 with a "PerStr" progress string. Any ZipException, including one raised
     * while opening or reading headers, is reported as WRONG_PASS.
     */
    private ResultCode extractWithProgress(String fileName, String password, Handler h) {
        try {
            ZipFile zipFile = new ZipFile(fileName);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password.toCharArray());
            }
            List<FileHeader> list = zipFile.getFileHeaders();
            // Null headers are skipped; the total is used both for the space check and as the
            // denominator of the progress value.
            long total = 0;
            for (AbstractFileHeader fileHeader : list) {
                if (fileHeader != null) {
                    long size = fileHeader.getUncompressedSize();
                    total += size;
                }
            }
            if (total > DeviceStorage.getFreeSpace()) {
                return ResultCode.NOT_ENOUGH_SPACE;
            }

            String dirPath = AppStorage.getModeRoot().getAbsolutePath();
            if (h == null) {
                zipFile.extractAll(dirPath);
            } else {
                zipFile.setRunInThread(true);
                ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
                zipFile.extractAll(dirPath);
                int prev_percent = -1;
                int percent = 0;
                while (true) {
                    // The state is read before the work count, so a finished task is judged by its
                    // final count and not by one read just before it ended.
                    ProgressMonitor.State state = progressMonitor.getState();
                    // Progress is kept in tenths of a percent, and the product is computed in long
                    // to avoid overflow. For example, 450 of 1000 bytes gives 450000 / 1000 = 450.
                    percent = (int) (progressMonitor.getWorkCompleted() * 1000L / total);
                    // A message is posted only when the value has grown and no 9002 message is
                    // still queued, so the handler's queue holds at most one pending progress
                    // update.
                    if (prev_percent < percent && !h.hasMessages(9002)) {
                        Message msg = h.obtainMessage();
                        msg.what = 9002;
                        Bundle bun = new Bundle();
                        // Splits tenths into a one-decimal string: 450 becomes "45" + "." + "0",
                        // that is "45.0".
                        bun.putString("PerStr", (percent / 10) + "." + (percent % 10));
                        msg.setData(bun);
                        h.sendMessage(msg);
                        prev_percent = percent;
                    }
                    if (state != ProgressMonitor.State.BUSY) {
                        // Any exception recorded by the monitor is reported as a wrong password.
                        ZipException e = (ZipException) progressMonitor.getException();
                        if (e != null) {
                            return ResultCode.WRONG_PASS;
                        } else if (progressMonitor.getResult() == ProgressMonitor.Result.SUCCESS && percent >= 50) {
                            Message msg = h.obtainMessage();
                            msg.what = 9002;
                            Bundle bun = new Bundle();
                            bun.putString("PerStr", (percent / 10) + "." + (percent % 10));
                            msg.setData(bun);
                            h.sendMessage(msg);
                            break;
                        } else {
                            return ResultCode.WRONG_PASS;
                        }
                    }
                    // The monitor's fields are not volatile: a loop that calls nothing may never
                    // see the extraction end, and it would keep a core busy meanwhile.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (ZipException e) {
            return ResultCode.WRONG_PASS;
        }
        return ResultCode.OK;
    }

    /**
     * Opens the archive with the secure password and extracts only the first entry whose name
     * contains note.json or note.dat, stopping after it. A note.json entry is also removed from
     * the archive so that the note.dat written back by mergeNote becomes the only note file. If no
     * such entry exists, the result is still OK with nothing extracted.
     */
    private ResultCode extractNote(String archivePath, File tempDir) {
        try {
            ZipFile zipFile = new ZipFile(archivePath);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("SECURE_ARCHIVE_PASSWORD".toCharArray());
            }
            List<FileHeader> list = zipFile.getFileHeaders();
            for (FileHeader fileHeader : list) {
                if (fileHeader.getFileName().contains("note.json") || fileHeader.getFileName().contains("note.dat")) {
                    long size = fileHeader.getUncompressedSize();
                    if (size > DeviceStorage.getFreeSpace()) {
                        return ResultCode.NOT_ENOUGH_SPACE;
                    }
                    zipFile.extractFile(fileHeader, tempDir.getAbsolutePath());
                    if (fileHeader.getFileName().contains("note.json")) {   //Convert to dat
                        zipFile.removeFile(fileHeader);
                    }
                    break;
                }
            }
        } catch (ZipException e) {
            if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                return ResultCode.WRONG_PASS;
            } else {
                return ResultCode.UNKNOWN;
            }
        }
        return ResultCode.OK;
    }

    /*** 경로에서 파일명만 추출, 확장자는 소문자로 ***/
    private String normalizeFileName(String path) {
        int fnSIdx = path.lastIndexOf('/') + 1;
        int fnEIdx = path.lastIndexOf('.');
        if (fnEIdx < fnSIdx) {
            return path.substring(fnSIdx);
        }
        return path.substring(fnSIdx, fnEIdx) + "." + path.substring(fnEIdx + 1).toLowerCase();
    }

    // singleton
    public static NoteManager getInstance() {
        if (instance == null) {
            synchronized (NoteManager.class) {
                if (instance == null) {
                    instance = new NoteManager();
                }
            }
        }
        return instance;
    }

    //================================[ WebService Request ]================================
    private void sendFinishRequest() {
        if (faIdx > 0) {
            final String url = ServerAddress.of("https://app.lecture-service.example/process/VelsaZoCodeFinishProc.asp?user_id="
                    + userId + "&fa_idx=" + faIdx);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn = null;
                        URL obj = new URL(url);
                        conn = (HttpURLConnection) obj.openConnection();
                        if (conn != null) {
                            // Only the connect timeout is set, to 10 seconds.
                            conn.setConnectTimeout(10000);
                            conn.setUseCaches(false);
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                String line = "";
                                String msg = "";
                                while ((line = br.readLine()) != null) {
                                    msg += line;
                                }
                                br.close();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            thread.start();
            faIdx = -999;
        }
    }

    /**
     * Tries the default password first and the secure one second, since exports use one or the
     * other. A wrong password on both tries becomes WRONG_LEC. The import directory is cleared
     * afterwards so the probe file extracted by checkArchive does not stay behind.
     */
    public ImportResult openArchive(String fileName) {
        ImportResult result = checkArchive(fileName, "DEFAULT_ARCHIVE_PASSWORD");
        if (result.status == ResultCode.WRONG_PASS) {
            result = checkArchive(fileName, "SECURE_ARCHIVE_PASSWORD");
            if (result.status == ResultCode.WRONG_PASS) {
                result.status = ResultCode.WRONG_LEC;
            }
        }
        AppStorage.clearImportFiles();
        return result;
    }

    //=================================[ LastDate 검사 ]=================================
    // LDate(년/월/일)가 비어 있거나 오늘 또는 그 이후이면 true
    public boolean isNotExpired(String LDate) {
        if (LDate != null && LDate.length() > 0) {
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);
            String[] values = LDate.split("/");
            int LYear = Integer.parseInt(values[0]);
            int LMonth = Integer.parseInt(values[1]);
            int LDay = Integer.parseInt(values[2]);
            if (currentYear < LYear) {
                return true;
            }
            if (currentYear == LYear) {
                if (currentMonth < LMonth) {
                    return true;
                }
                if (currentMonth == LMonth) {
                    if (currentDay <= LDay) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    //=================================[ Downloads Dir Copy ]=================================
    public String saveToDownloads(Context context, File orgFile) {
        String orgFileName = orgFile.getName();
        Uri uniqueUri = null;
        ContentValues values = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        String fileName = orgFileName;
        int dot = fileName.lastIndexOf('.');
        if (dot < 0)
            dot = fileName.length();
        String head = fileName.substring(0, dot);
        // With no dot, dot is the name's length, so head is the whole name and ext is empty:
        // "readme" becomes "readme (1)".
        String ext = fileName.substring(dot).toLowerCase();
        int i = 0;
        boolean isExist = true;
        while (isExist) {
            isExist = false;
            if (Build.VERSION.SDK_INT >= 29) {
                String[] proj = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME
                        , MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.DATE_MODIFIED};
                String selection = MediaStore.Downloads.RELATIVE_PATH + "=?"
                        + " AND " + MediaStore.Downloads.DISPLAY_NAME + "=?";
                // The Downloads folder name plus a trailing separator is the form RELATIVE_PATH is
                // matched against; the query looks for an entry with both that folder and this
                // exact display name.
                String[] selectionArgs = {Environment.DIRECTORY_DOWNLOADS + File.separator, fileName};
                Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, proj
                        , selection, selectionArgs, null);
                // A null cursor ends the loop as if the name were free.
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        i++;
                        // The counter grows until a name is free. For "Note.LEC" already present,
                        // the next tries are "Note (1).lec", then "Note (2).lec"; only renamed
                        // tries get the lowercased extension.
                        fileName = head + " (" + i + ")" + ext;
                        isExist = true;
                    }
                    cursor.close();
                }
            } else {
                File saveFilePath = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), fileName);
                if (saveFilePath.exists()) {
                    i++;
                    fileName = head + " (" + i + ")" + ext;
                    isExist = true;
                } else {
                    uniqueUri = Uri.fromFile(saveFilePath);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            String mimeType = "application/octet-stream";
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            // IS_PENDING 1 keeps the new Downloads entry pending while it is written; the update
            // at the end sets it back to 0.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            uniqueUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        }
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        ParcelFileDescriptor fDescriptor = null;
        try {
            sourceChannel = new FileInputStream(orgFile).getChannel();
            fDescriptor = resolver.openFileDescriptor(uniqueUri, "w");
            FileDescriptor destinationFd = fDescriptor.getFileDescriptor();
            destinationChannel = new FileOutputStream(destinationFd).getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (destinationChannel != null) {
                    destinationChannel.close();
                }
                if (fDescriptor != null) {
                    fDescriptor.close();
                }
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(uniqueUri, values, null, null);
        }
        return fileName;
    }

    //================================[ 복사 ]================================
    public void copyToUri(Context context, String filePath, Uri destination) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        ParcelFileDescriptor destinationPfd = null;
        try {
            sourceChannel = new FileInputStream(filePath).getChannel();
            destinationPfd = context.getContentResolver()
                    .openFileDescriptor(destination, "w");
            FileDescriptor destinationFd = destinationPfd.getFileDescriptor();
            destinationChannel = new FileOutputStream(destinationFd).getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            try {
                if (destinationChannel != null) {
                    destinationChannel.close();
                }
                if (destinationPfd != null) {
                    destinationPfd.close();
                }
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies from a content Uri opened for reading to a file path. IOExceptions are printed and
     * not rethrown, so the caller cannot tell whether the copy succeeded.
     */
    public void copyFromUri(Context context, Uri source, String destination) {
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        ParcelFileDescriptor sourcePfd = null;
        try {
            sourcePfd = context.getContentResolver().openFileDescriptor(source, "r");
            FileDescriptor sourceFd = sourcePfd.getFileDescriptor();
            sourceChannel = new FileInputStream(sourceFd).getChannel();
            destinationChannel = new FileOutputStream(destination).getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (destinationChannel != null) {
                    destinationChannel.close();
                }
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
                if (sourcePfd != null) {
                    sourcePfd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //================================[ 다운로드 및 가져오기 콜백 ]================================
    public interface ImportCallback {
        void onResult(boolean hasPassword, File file);

        void onError(ResultCode code, String message);
    }

    //=================================[ 다운로드 및 가져오기 ]=================================
    public void downloadAndImport(Context context, final String fileUrl, final int fa_idx
            , final String user_id, final ImportCallback callback) {
        faIdx = fa_idx;
        userId = user_id;
        AppStorage.clearTempFiles();
        File sourceDir = AppStorage.getTempFilesDir();
        sourceDir.mkdir();
        final File targetFile = new File(sourceDir, normalizeFileName(fileUrl));
        FileDownloader.getInstance().start(
                context,
                fileUrl,
                targetFile.getAbsolutePath(),
                new FileDownloader.DownloadListener() {
                    @Override
                    public void onResult(ResultCode result, String message) {
                        ResultCode ret = ResultCode.OK;

                        if (result == ResultCode.OK) {
                            // On success the downloader's message is the file kind; on failure the
                            // same message is passed on to onError.
                            if (message.equals("lec") || message.equals("ntb")) {
                                ret = importNote(targetFile.getAbsolutePath());
                                // WRONG_PASS here means the note file could not be opened with the
                                // secure password; the archive is still handed on, with
                                // hasPassword false.
                                if (ret == ResultCode.OK || ret == ResultCode.WRONG_PASS) {
                                    if (faIdx > 0 && userId != null && userId.length() > 0) {
                                        sendFinishRequest();
                                        saveToDownloads(context, targetFile);
                                    }
                                    boolean hasPassword = false;
                                    if (ret == ResultCode.OK) {
                                        hasPassword = true;
                                    }
                                    callback.onResult(hasPassword, targetFile);
                                    return;
                                }
                            } else if (message.equals("pdf")) {
                                callback.onResult(false, targetFile);
                                return;
                            } else {
                                ret = ResultCode.FILE_IS_NOT_FOR_IMPORT;
                            }
                        } else {
                            ret = result;
                        }
                        AppStorage.clearTempFiles();
                        callback.onError(ret, message);
                    }
                }
        );
    }

    /**
     * Like downloadAndImport, but every successful download, of any kind, is saved into Downloads,
     * and no finish request is sent. lec and ntb files still go through importNote first; OK and
     * WRONG_PASS both count as success, and only OK sets hasPassword. The File passed to onResult
     * is built from the bare saved name, and temp files are cleared after either callback returns.
     */
    public void downloadToDownloads(Context context, final String fileUrl, final ImportCallback callback) {
        AppStorage.clearTempFiles();
        File sourceDir = AppStorage.getTempFilesDir();
        sourceDir.mkdir();
        final File targetFile = new File(sourceDir, normalizeFileName(fileUrl));
        FileDownloader.getInstance().start(
                context,
                fileUrl,
                targetFile.getAbsolutePath(),
                new FileDownloader.DownloadListener() {
                    @Override
                    public void onResult(ResultCode result, String message) {
                        boolean hasPassword = false;
                        if (result == ResultCode.OK) {
                            if (message.equals("lec") || message.equals("ntb")) {
                                result = importNote(targetFile.getAbsolutePath());
                                if (result == ResultCode.OK || result == ResultCode.WRONG_PASS) {
                                    if (result == ResultCode.OK) {
                                        hasPassword = true;
                                    }
                                    result = ResultCode.OK;
                                }
                            } else {
                                result = ResultCode.OK;
                            }
                        }
                        if (result == ResultCode.OK) {
                            String fileName = saveToDownloads(context, targetFile);
                            callback.onResult(hasPassword, new File(fileName));
                        } else {
                            callback.onError(result, message);
                        }
                        AppStorage.clearTempFiles();
                    }
                }
        );
    }

    //=================================[ 내보내기 ]=================================
    public ResultCode exportPlain(Context context, NoteDocument noteDoc, Uri fileUri
            , String fileName, int... pageNums) {
        return exportNotes(context, noteDoc, fileUri, fileName, false, null, null, pageNums);
    }

    /**
     * Encrypted export: packed with the secure password and carrying text and, if given, lastDate.
     */
    public ResultCode exportEncrypted(Context context, NoteDocument noteDoc, Uri fileUri,
                                      String fileName, String text, String lastDate
            , int... pageNums) {
        return exportNotes(context, noteDoc, fileUri, fileName, true, text, lastDate, pageNums);
    }

    //=================================[ Extract ]=================================
    public ResultCode extractDefault(String fileName) {
        return extractWithProgress(fileName, "DEFAULT_ARCHIVE_PASSWORD", null);
    }

    public ResultCode extractDefaultWithProgress(String fileName, Handler h) {
        return extractWithProgress(fileName, "DEFAULT_ARCHIVE_PASSWORD", h);
    }

    public ResultCode extractSecure(String fileName) {
        return extractWithProgress(fileName, "SECURE_ARCHIVE_PASSWORD", null);
    }

    public ResultCode extractSecureWithProgress(String fileName, Handler h) {
        return extractWithProgress(fileName, "SECURE_ARCHIVE_PASSWORD", h);
    }

    //파일이동
    public void moveNoteFiles(File src, File dst) throws IOException {
        File[] listFiles = src.listFiles();
        if (listFiles != null) {
            for (File imgPath : listFiles) {
                File toFile = new File(dst, imgPath.getName());
                File[] listFiles2 = imgPath.listFiles();
                if (listFiles2 != null) {
                    for (File file : listFiles2) {
                        file.renameTo(new File(toFile, file.getName()));
                    }
                }
            }
        }
    }
}
