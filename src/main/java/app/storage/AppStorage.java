/*
 * Keeps the app's on-disk layout in static fields and hands out files under it, creating folders
 * when they are asked for. init must run first: it roots everything in the app-specific external
 * files folder under DataRoot and wipes the import, export, player, temp and merge folders.
 * setMode then picks the active mode folder and derives Packs, Notes and Pages inside it, so the
 * pack, note and page getters only resolve after it has been called. Each directory getter creates
 * its folder with a single mkdir, which needs the parent folder to exist already.
 */
package app.storage;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public abstract class AppStorage {

    /**
     * DEFAULT keeps its data across runs in the dataFiles folder; IMPORT, EXPORT and PLAYER each
     * get a folder that setMode empties on entry.
     */
    public enum StorageMode {
        DEFAULT, IMPORT, EXPORT, PLAYER
    }

    /**
     * Shared by every caller; these are null until init, and modeRoot, packsRoot, notesRoot and
     * pagesRoot stay null until setMode.
     */
    private static File externalRoot, dataRoot, modeRoot, importRoot,
            exportRoot, tempCacheDir, tempFilesDir, tempAudioDir,
            tempCamDir, packsRoot, notesRoot, pagesRoot;
    private static String dataFolderName = "dataFiles", packageName = "";
    private static StorageMode mode = StorageMode.DEFAULT;

    /**
     * Returns packsRoot/<packID> and creates that folder if it is absent, so the pack file getters
     * below always point into an existing folder when packsRoot exists.
     */
    public static File getPackDir(UUID packID) {
        File root = new File(packsRoot, packID.toString());
        if (!root.exists())
            root.mkdir();
        return root;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static File getPageJsonFile(UUID pageID) {
        return new File(getPageDir(pageID), "page.json");
    }

    public static File getPageDirByName(String name) {
        File pageDir = new File(pagesRoot, name);
        if (!pageDir.exists())
            pageDir.mkdir();
        return pageDir;
    }

    public static File getPageDir(UUID pageID) {
        return getPageDirByName(pageID.toString());
    }

    public static File getTempAudioDir() {
        return tempAudioDir;
    }

    public static File getTempBoardFile() {
        return new File(modeRoot, "temp_board.json");
    }

    public static File getTempCacheDir() {
        return tempCacheDir;
    }

    /**
     * In the shown code only this getter creates tempCam; clearTempDirs and clearTempCam remove
     * it, so it is rebuilt on the next call.
     */
    public static File getTempCamFile() {
        if (!tempCamDir.exists())
            tempCamDir.mkdir();

        return new File(tempCamDir, "tempCam.jpg");
    }

    public static File getTempFilesDir() {
        return tempFilesDir;
    }

    public static File getTempPackFile(UUID packID) {
        return new File(getPackDir(packID), "temp_pack.json");
    }

    public static void init(Context context) {
        packageName = context.getPackageName();

        externalRoot = context.getExternalFilesDir(null);

        dataRoot = new File(externalRoot, "DataRoot");
        importRoot = new File(dataRoot, "ImportFiles");
        exportRoot = new File(dataRoot, "ExportFiles");

        tempCacheDir = new File(dataRoot, "tempCache");
        tempFilesDir = new File(dataRoot, "tempFiles");
        tempCamDir = new File(dataRoot, "tempCam");
        tempAudioDir = new File(dataRoot, "tempAudio");

        // The .nomedia marker is made only when DataRoot is first created; File.createTempFile
        // needs an existing directory, which is why the mkdir comes first.
        if (!dataRoot.exists()) {
            dataRoot.mkdir();
            // a .nomedia file keeps media scanners out of the data folder
            File noMediaFile = null;
            try {
                noMediaFile = File.createTempFile("aaa", null, dataRoot);
                noMediaFile
                        .renameTo(new File(dataRoot, ".nomedia"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Every init discards leftovers of earlier sessions, including the player and merge
        // folders.
        clearTempDirs();
    }

    public static void setMode(StorageMode newMode) {
        mode = newMode;

        switch (newMode) {
            case DEFAULT:
                // DEFAULT is the only mode that keeps existing content and builds the Packs, Notes
                // and Pages folders.
                setModeFolder(dataFolderName);
                if (!modeRoot.exists())
                    modeRoot.mkdir();
                if (!packsRoot.exists())
                    packsRoot.mkdir();
                if (!notesRoot.exists())
                    notesRoot.mkdir();
                if (!pagesRoot.exists())
                    pagesRoot.mkdir();
                break;
            case EXPORT:
                // Using exportRoot's name makes modeRoot the same DataRoot/ExportFiles folder as
                // exportRoot, so clearExportFiles also removes this mode's contents; IMPORT works
                // the same way with importRoot.
                setModeFolder(exportRoot.getName());
                if (modeRoot.exists())
                    deleteRecursively(modeRoot);
                // For the non-default modes only modeRoot itself is recreated, empty; its Packs,
                // Notes and Pages subfolders are not made here.
                modeRoot.mkdir();
                break;
            case IMPORT:
                setModeFolder(importRoot.getName());
                if (modeRoot.exists())
                    deleteRecursively(modeRoot);
                modeRoot.mkdir();
                break;
            case PLAYER:
                setModeFolder("tempPlayer");

                if (modeRoot.exists())
                    deleteRecursively(modeRoot);
                modeRoot.mkdir();
                break;
        }
    }

    public static boolean isDefaultMode() {
        return mode == StorageMode.DEFAULT;
    }

    /**
     * Looks for any entry named noteName directly under notesRoot, file or folder alike.
     */
    public static boolean hasNote(String noteName) {
        File noteJSON = new File(notesRoot, noteName);
        if (noteJSON.exists())
            return true;
        return false;
    }

    /**
     * Only recomputes paths; nothing is created on disk here.
     */
    private static void setModeFolder(String folderName) {
        modeRoot = new File(dataRoot, folderName);
        packsRoot = new File(modeRoot, "Packs");
        notesRoot = new File(modeRoot, "Notes");
        pagesRoot = new File(modeRoot, "Pages");
    }

    public static void clearTempDirs() {
        deleteRecursively(new File(dataRoot, "tempPlayer"));
        deleteRecursively(importRoot);
        deleteRecursively(exportRoot);
        deleteRecursively(tempCacheDir);
        deleteRecursively(tempFilesDir);
        deleteRecursively(tempAudioDir);
        deleteRecursively(tempCamDir);
        clearMergeFiles();
    }

    /**
     * Scratch folder where a downloaded archive's note file is unpacked and rewritten.
     */
    public static File getMergeDir() {
        return new File(dataRoot, "tempMerge");
    }

    public static void clearMergeFiles() {
        deleteRecursively(getMergeDir());
    }

    public static void clearExportFiles() {
        deleteRecursively(exportRoot);
    }

    public static void clearImportFiles() {
        deleteRecursively(importRoot);
    }

    /**
     * Relies on DocumentFile's file-backed delete to remove a folder together with its contents; a
     * missing entry is skipped.
     */
    public static void deleteRecursively(File entry) {
        if (entry.exists())
            DocumentFile.fromFile(entry).delete();
    }

    public static void clearTempPlayer() {
        deleteRecursively(new File(dataRoot, "tempPlayer"));
    }

    public static void clearTempAudio() {
        deleteRecursively(tempAudioDir);
    }

    public static void clearTempCache() {
        deleteRecursively(tempCacheDir);
    }

    public static void clearTempCam() {
        deleteRecursively(tempCamDir);
    }

    public static void clearTempFiles() {
        deleteRecursively(tempFilesDir);
    }

    public static File getExternalRoot() {
        return externalRoot;
    }

    public static File getBoardFile() {
        return new File(modeRoot, "board.json");
    }

    public static File getImportDir() {
        return importRoot;
    }

    public static File getModeRoot() {
        return modeRoot;
    }

    public static File getDataRoot() {
        return dataRoot;
    }

    public static File getNotesRoot() {
        return notesRoot;
    }

    public static File getPagesRoot() {
        return pagesRoot;
    }

    /**
     * Removes an existing note.json, then returns the note.dat path inside the note folder, which
     * getNoteDir creates if needed.
     */
    public static File getNoteFile(UUID noteID) {
        File noteDir = getNoteDir(noteID), noteJSON = new File(noteDir, "note.json");
        if (noteJSON.exists())
            noteJSON.delete();
        return new File(noteDir, "note.dat");

    }

    public static File getOLEventsFile(UUID pageID) {
        return new File(getPageDir(pageID), "OLEvents.json");
    }

    public static String getExtension(File file) {
        return getExtension(file.getAbsolutePath());
    }

    /** Closes c when it is not null; a failure to close is only logged. */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no dot, lastIndexOf gives -1 and the whole path comes back lowercased; /x/Photo.JPG
     * gives jpg, and /x.y/z gives y/z.
     */
    public static String getExtension(String filePath) {
        int lastDotIndex = filePath.lastIndexOf('.');
        return filePath.substring(lastDotIndex + 1).toLowerCase();
    }

    public static File getImageDir(UUID pageID) {
        File root = new File(getPageDir(pageID), "image");
        if (!root.exists())
            root.mkdir();
        return root;
    }

    /**
     * Prefers note.json and otherwise returns the note.dat path, which may not exist either.
     */
    public static File findNoteFile(UUID noteID) {
        File noteDir = getNoteDir(noteID), noteFile = new File(noteDir, "note.json");
        if (!noteFile.exists())
            noteFile = new File(noteDir, "note.dat");
        return noteFile;
    }

    public static File getNoteDirByName(String noteName) {
        File noteDir = new File(notesRoot, noteName);
        if (!noteDir.exists())
            noteDir.mkdir();
        return noteDir;
    }

    public static File getNoteDir(UUID noteID) {
        return getNoteDirByName(noteID.toString());
    }

    public static File getPackFile(UUID packID) {
        return new File(getPackDir(packID), "pack.json");
    }
}
