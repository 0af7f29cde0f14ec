/*
 * Keeps the ordered list of top-level board entries (single notes, notebooks and packs) and saves
 * it as one JSON file. The list holds only NoteItem records. The NoteDocument and NotePack objects
 * they name live in two tables keyed by UUID string, which getNote and getPack fill on first
 * access. Callers address entries by list position, so any insert, remove or move shifts the
 * indexes of later entries. Operations that change both a pack and the list first copy the pack
 * file into a Backup folder under the data root, and restore it from there when the later save
 * fails.
 */
package app.note;

import android.util.JsonWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.image.DeviceStorage;
import app.note.NoteItem.ItemType;
import app.storage.AppStorage;
import app.download.DownloadResult.ResultCode;

public class NoteDatabase implements JsonSerializable {
	
	private static volatile NoteDatabase instance;
	
	/**
	 * Board order; each item's type decides whether its object is kept in notes or in packs.
	 */
	private ArrayList items;
	private Hashtable itemMap;
	private Hashtable notes;
	private Hashtable packs;
	
	/**
	 * Format version written to the board file and read back from it.
	 */
	private int dbVersion;
	
	private NoteDatabase() throws JSONException {
		items = new ArrayList();
		itemMap = new Hashtable();
		notes = new Hashtable();
		packs = new Hashtable();
		
		File jsonFile = AppStorage.getBoardFile();
		// No board file yet: preferences are cleared and an empty board at version 4 is written.
		if(jsonFile.exists() == false) {
			if(NotePreferences.getInstance() != null) {
				NotePreferences.getInstance().clear();
			}
			dbVersion = 4;
			try {
				save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// The cast assumes the file holds an object; a null result leaves an empty list with
			// dbVersion 0.
			JSONObject json = (JSONObject) JsonFileReader.readJsonFile(jsonFile);
			if(json == null) {
				return;
			}
			dbVersion = (int) json.getLong("dbVersion");
			JSONArray jsonItems = json.getJSONArray("itemList");
			int count = jsonItems.length();
			JSONObject jsonItem;
			for(int i = 0; i < count; i++) {
				jsonItem = jsonItems.getJSONObject(i);
				// Only the item records are loaded here; their notes and packs are built when
				// first requested.
				NoteItem item = new NoteItem(jsonItem);
				items.add(item);
			}
		}
	}

	/**
	 * If the constructor throws JSONException, instance stays null and the next call tries again.
	 */
	public static NoteDatabase getInstance() {
		if(instance == null) {
			synchronized (NoteDatabase.class) {
				if(instance == null) {
					try {
						instance = new NoteDatabase();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return instance;
	}
	
	public int addNote(NoteDocument note) {
		NoteItem item = null;
		UUID id = note.getNoteId();
		if(note.isNotebookMode()) {
			item = new NoteItem(ItemType.NOTE_BOOK, id);
		} else {
			item = new NoteItem(ItemType.NOTE, id);
		}
		items.add(item);
		notes.put(id.toString(), note);
		// Identity lookup finds the item just appended, so this is the last index.
		return items.indexOf(item);
	}
	
	public int addPack(NotePack pack) {
		UUID id = pack.getUuid();
		NoteItem item = new NoteItem(ItemType.PACK, id);
		items.add(item);
		packs.put(id.toString(), pack);
		return items.indexOf(item);
	}
	
	/**
	 * Deletes the entry's content through the pack or note, drops it from its table and the list,
	 * then saves. An IOException is reported as NOT_ENOUGH_SPACE and a JSONException as
	 * JSON_ERROR; by then the entry may already be gone from memory.
	 */
	public ResultCode deleteItem(int itemIndex) {
		NoteItem item = (NoteItem) items.get(itemIndex);
		try {
			if(item.getItemType() == ItemType.PACK) {
				String packId = item.getItemId();
				NotePack pack = getPack(itemIndex);
				pack.clearAll();
				packs.remove(packId);
				items.remove(itemIndex);
			} else if(item.getItemType() == ItemType.NOTE || item.getItemType() == ItemType.NOTE_BOOK) {
				String noteId = item.getItemId();
				NoteDocument note = getNote(itemIndex);
				note.deleteNote();
				notes.remove(noteId);
				items.remove(itemIndex);
			}
			save();
		} catch(IOException ioe) {
			return ResultCode.NOT_ENOUGH_SPACE;
		} catch(JSONException je) {
			return ResultCode.JSON_ERROR;
		}
		return ResultCode.OK;
	}
	
	/**
	 * Copies a note out of the pack into a new top-level entry at the end of the list, then
	 * removes it from the pack.
	 */
	public ResultCode extractNoteFromPack(int noteIndex, int packIndex) {
		int itemIndex = -1;
		NotePack pack;
		NoteDocument note;
		try {
			pack = getPack(packIndex);
			note = pack.getNote(noteIndex);
		} catch (JSONException jsonError) {
			return ResultCode.JSON_ERROR;
		}
        // Any earlier Backup folder is wiped so it holds only this pack file's copy.
        File backupDir = new File(AppStorage.getDataRoot(), "Backup");
        if(backupDir.exists() == true) {
        	AppStorage.deleteRecursively(backupDir);
        }
        backupDir.mkdir();
        File packFile = AppStorage.getPackFile(pack.getUuid());
        File backupFile = new File(backupDir, packFile.getName());
        try {
			DeviceStorage.copyRecursive(packFile, backupFile);
		} catch(FileNotFoundException fnfe) {
			AppStorage.deleteRecursively(backupDir);
			return ResultCode.FILE_NOT_FOUND;
		} catch (IOException ioError) {
			AppStorage.deleteRecursively(backupDir);
			return ResultCode.NOT_ENOUGH_SPACE;
		}
        try {
        	itemIndex = addNote(note);
        	// If the pack does not remove the note, the new entry is dropped so the note is not
        	// listed twice.
        	if(pack.removeNote(noteIndex) == false) {
        		discardItem(itemIndex);
        		AppStorage.deleteRecursively(backupDir);
        		return ResultCode.NOT_ENOUGH_SPACE;
        	}
        	save();
        	AppStorage.deleteRecursively(backupDir);
        	return ResultCode.OK;
        } catch(IOException ioError) {
        	// Roll back: drop the added item and restore the pack file from the backup
        	discardItem(itemIndex);
        	packFile.delete();
        	backupFile.renameTo(packFile);
        	AppStorage.deleteRecursively(backupDir);
            try {
				// Reloads the pack from the restored file so its in-memory notes match the disk
				// again.
				pack.load();
			} catch (JSONException jsonError) {
				return ResultCode.JSON_ERROR;
			}
        	return ResultCode.NOT_ENOUGH_SPACE;
        }
	}

	public int getDbVersion() {
		return dbVersion;
	}
	
	public ItemType getItemType(int itemIndex) {
		return ((NoteItem) items.get(itemIndex)).getItemType();
	}

	/**
	 * Throws IllegalArgumentException for an entry that is not a note or notebook. The document is
	 * built from its id on the first request and cached in notes.
	 */
	public NoteDocument getNote(int index) throws JSONException {
		NoteItem item = (NoteItem) items.get(index);
		ItemType itemType = item.getItemType();
		String noteId = item.getItemId();
		if(! itemType.equals(ItemType.NOTE) && ! itemType.equals(ItemType.NOTE_BOOK)) {
			throw new IllegalArgumentException();
		}
		NoteDocument document = (NoteDocument) notes.get(noteId);
		if(document == null) {
			document = new NoteDocument(noteId);
			notes.put(noteId, document);
		}
		return document;
	}
	
	/**
	 * Returns {packIndex, indexInPack} for a note inside a pack, {-999, listIndex} for a top-level
	 * note or notebook, and {-999, -999} when nothing matches. Entries are checked in list order
	 * and the first match wins: the third note of the pack at index 2 gives {2, 2}. A pack that
	 * fails to load is skipped.
	 */
	public int[] findItem(String uuid) {
		int index[] = {-999, -999};
		NoteItem item = null;
		String itemId = "";
		int itemCount = items.size();
		for(int i = 0; i < itemCount; i++) {
			item = (NoteItem) items.get(i);
			if(item.getItemType() == ItemType.PACK) {
				NotePack pack;
				try {
					pack = getPack(i);
					int j = pack.indexOfNote(uuid);
					if(j >= 0) {
						index[0] = i;
						index[1] = j;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(item.getItemType() == ItemType.NOTE || item.getItemType() == ItemType.NOTE_BOOK) {
				itemId = item.getItemId();
				if(itemId.equals(uuid) == true) {
					index[0] = -999;
					index[1] = i;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * Throws IllegalArgumentException for a non-pack entry; the pack is built from its id on the
	 * first request and cached in packs.
	 */
	public NotePack getPack(int index) throws JSONException {
		NoteItem item = (NoteItem) items.get(index);
		ItemType itemType = item.getItemType();
		String packId = item.getItemId();
		if(! itemType.equals(ItemType.PACK)) {
			throw new IllegalArgumentException();
		}
		NotePack pack = (NotePack) packs.get(packId);
		if(pack == null) {
			pack = new NotePack(packId);
			packs.put(packId, pack);
		}
		return pack;
	}
	
	public ResultCode moveNoteToPack(int noteIndex, int packIndex) {
		/*
		 * Move the movedNote to a pack.
		 */
		NotePack pack;
		NoteDocument movedNote;
		try {
			pack = getPack(packIndex);
			movedNote = getNote(noteIndex);
		} catch (JSONException e1) {
			return ResultCode.JSON_ERROR;
		}
        File backupDir = new File(AppStorage.getDataRoot(), "Backup");
        if(backupDir.exists() == true) {
        	AppStorage.deleteRecursively(backupDir);
        }
        backupDir.mkdir();
        File packFile = AppStorage.getPackFile(pack.getUuid());
        File backupFile = new File(backupDir, packFile.getName());
        try {
			DeviceStorage.copyRecursive(packFile, backupFile);
		} catch(FileNotFoundException fnfe) {
			AppStorage.deleteRecursively(backupDir);
			return ResultCode.FILE_NOT_FOUND;
		} catch (IOException ioError) {
			AppStorage.deleteRecursively(backupDir);
			return ResultCode.NOT_ENOUGH_SPACE;
		}
		try {
			// The pack is changed and saved before the list; if that fails, the pack is reloaded
			// and the list is left untouched.
			pack.addNote(movedNote);
			pack.save();
		} catch (IOException ioError) {
			try {
				pack.load();
			} catch (JSONException jsonError) {
				AppStorage.deleteRecursively(backupDir);
				return ResultCode.JSON_ERROR;
			}
			AppStorage.deleteRecursively(backupDir);
			return ResultCode.NOT_ENOUGH_SPACE;
		}
		// Shallow copy of the list so a failed board save can put the removed entry back.
		ArrayList backup = new ArrayList(items);
		try {
			String noteId = ((NoteItem) items.get(noteIndex)).getItemId();
			items.remove(noteIndex);
			save();
			// The note object leaves its table only after the board has been saved.
			notes.remove(noteId);
			AppStorage.deleteRecursively(backupDir);
			return ResultCode.OK;
		} catch(IOException ioError) {
			// The board save failed: the pack file comes back from the backup, the list from the
			// copy, and the pack is reloaded, so the pack and the list both return to their state
			// before the move.
			packFile.delete();
        	backupFile.renameTo(packFile);
        	AppStorage.deleteRecursively(backupDir);
        	items.clear();
        	items = new ArrayList(backup);
        	backup.clear();
        	try {
				pack.load();
			} catch (JSONException jsonError) {
				return ResultCode.JSON_ERROR;
			}
        	return ResultCode.NOT_ENOUGH_SPACE;
		}
	}
	
	/**
	 * Inserts a second reference at destIndex, then removes the original, which sits one place
	 * further right when the insert was before it. For [A,B,C,D], moving 3 to 1 gives [A,D,B,C,D]
	 * and then [A,D,B,C]; moving 0 to 2 gives [A,B,A,C,D] and then [B,A,C,D]. If the save fails,
	 * the list reverts to the copy.
	 */
	public ResultCode moveItem(int sourceIndex, int destIndex) {
		ArrayList backup = new ArrayList(items);
		NoteItem item = (NoteItem) items.get(sourceIndex);
		items.add(destIndex, item);
		if(destIndex < sourceIndex) {
			items.remove(sourceIndex + 1);
		} else {
			items.remove(sourceIndex);
		}
		try {
			save();
		} catch (IOException e) {
			items.clear();
			items = new ArrayList(backup);
			backup.clear();
			return ResultCode.NOT_ENOUGH_SPACE;
		}
		return ResultCode.OK;
	}

	/**
	 * Removes the entry from memory only; it deletes no files and does not save.
	 */
	public void discardItem(int itemIndex) {
		NoteItem item = (NoteItem) items.get(itemIndex);
		if(itemIndex >= 0) {
			if(item.getItemType() == ItemType.PACK) {
				String packId = item.getItemId();
				packs.remove(packId);
				items.remove(itemIndex);
			} else if(item.getItemType() == ItemType.NOTE || item.getItemType() == ItemType.NOTE_BOOK) {
				String noteId = item.getItemId();
				notes.remove(noteId);
				items.remove(itemIndex);
			}
		}
	}

	/**
	 * Writes the temp file first and then renames it over the board file, so a failed write leaves
	 * the existing board file alone. On any failure the temp file is deleted and the error is
	 * thrown again.
	 */
	public void save() throws IOException {
		File dbFile = AppStorage.getBoardFile();
		File dbTempFile = AppStorage.getTempBoardFile();
		try {
			FileWriter fileWriter = new FileWriter(dbTempFile);
			try {
				JsonWriter jsonWriter = new JsonWriter(fileWriter);
				writeJson(jsonWriter);
				// Closing the JsonWriter flushes it; the finally block still closes the FileWriter
				// if writing throws.
				jsonWriter.close();
			} finally {
				fileWriter.close();
			}
			if (!dbTempFile.renameTo(dbFile))
				throw new IOException("Could not rename temp board file");
		} catch(IOException ioError) {
			dbTempFile.delete();
			throw ioError;
		}
	}

	@Override
	public void writeJson(JsonWriter jsonWriter) throws IOException {
		// Output shape is {"dbVersion": n, "itemList": [items in list order]}, the form the
		// constructor reads back.
		jsonWriter.beginObject().name("dbVersion").value(dbVersion);
		jsonWriter.name("itemList").beginArray();
		int itemCount = items.size();
		NoteItem item;
		for(int i = 0; i < itemCount; i++) {
			item = (NoteItem) items.get(i);
			item.writeJson(jsonWriter);
		}
		jsonWriter.endArray().endObject();
	}

	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}
	
	/**
	 * Changes only the list record; the tables keep the object under the old id string, so the
	 * next getNote or getPack looks up the new id.
	 */
	public void setItemId(int index, UUID newId) {
		((NoteItem)items.get(index)).setItemId(newId);
	}

	public void setItemType(int index, ItemType newType) {
		((NoteItem)items.get(index)).setItemType(newType);
	}

	public int getItemCount() {
		return items.size();
	}
}
