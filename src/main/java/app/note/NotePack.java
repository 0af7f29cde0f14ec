/*
 * Keeps the ordered list of note entries for one pack, saves it as a JSON file found by the pack's
 * UUID, and opens the note documents those entries point to only when asked. Each entry is a
 * NoteItem holding a type and an id string, and pageMap caches opened NoteDocument objects under
 * that id so getNote can reuse them. The list edits removeItem, removeNote and moveItem change the
 * list first and then call save. If save throws an IOException, they put back a copy of the list
 * taken before the change. save writes to a temporary file and renames it over the pack file only
 * after the whole write has finished.
 */
package app.note;

import android.util.JsonWriter;

import app.note.NoteItem.ItemType;
import app.storage.AppStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotePack implements JsonSerializable {

	/**
	 * Format version read from the JSON and written back under dbVersion; no method here changes
	 * it.
	 */
	private int dbVersion;

	private UUID uuid;

	private String packName;

	private String thumbImg;

	/**
	 * Ordered NoteItem entries; the index arguments of the public methods are positions in this
	 * list, and save writes them in this order as itemList.
	 */
	private ArrayList items;

	/**
	 * Holds NotePage values; only clearAll reads it, to delete their files, and no method here
	 * adds to it.
	 */
	private Hashtable noteCache;

	/**
	 * Opened NoteDocument objects keyed by item id string, filled by addNote and getNote and
	 * emptied by load and clearAll.
	 */
	private Hashtable pageMap;

	/**
	 * Starts an empty pack with a new random UUID; packName and thumbImg stay null, and nothing
	 * reaches disk until save.
	 */
	public NotePack( int dbver, NoteInfo firstNote ) {
		this.dbVersion = dbver;
		this.uuid = UUID.randomUUID();
		items = new ArrayList();
		noteCache = new Hashtable();
		pageMap = new Hashtable();
	}
	
	public NotePack( String uuidStr ) throws JSONException {
		this(UUID.fromString(uuidStr));
	}
	
	/**
	 * getInt, getString and getJSONArray throw JSONException when a key is missing, so all four
	 * keys must be present; only the entries are loaded, not the note documents.
	 */
	public NotePack( UUID uuid ) throws JSONException {
		JSONObject metaInfo;

		this.uuid = uuid;
		metaInfo = (JSONObject) JsonFileReader
				.readJsonFile(AppStorage.getPackFile(uuid));
		this.dbVersion = metaInfo.getInt("dbVersion");
		this.packName = metaInfo.getString("packName");
		this.thumbImg = metaInfo.getString("thumbImg");
		this.items = new ArrayList();
                noteCache = new Hashtable();
                pageMap = new Hashtable();
		JSONArray arrayData = metaInfo.getJSONArray("itemList");
		int extent = arrayData.length();
		for (int idx = 0; idx < extent; idx++) {
			JSONObject jsonItem = arrayData.getJSONObject(idx);
			NoteItem item = new NoteItem(jsonItem);
			this.items.add(item);
		}
	}

	/**
	 * Adds an entry typed NOTE_BOOK for a document in notebook mode and NOTE otherwise, and caches
	 * the document; the change is not saved.
	 */
	public void addNote( NoteDocument toAdd ) {
		UUID noteUuid = toAdd.getNoteId();
		ItemType itemType = NoteItem.ItemType.NOTE;
		if ( toAdd.isNotebookMode() )
			itemType = NoteItem.ItemType.NOTE_BOOK;
		NoteItem item = new NoteItem(itemType,noteUuid);
		items.add(item);
		pageMap.put(noteUuid.toString(), toAdd);
	}
	
	/**
	 * Deletes the pack directory, then each NOTE or NOTE_BOOK entry's document, taken from the
	 * cache or read from disk; a document that fails to load is skipped. The pack file is not
	 * rewritten here.
	 */
	public void clearAll() {
            AppStorage.deleteRecursively(AppStorage.getPackDir(uuid));
            for ( Iterator iter=items.iterator(); iter.hasNext(); ) {
                NoteItem item = (NoteItem)iter.next();
                ItemType type = item.getItemType();
                String uuid = item.getItemId();
                if ( type.equals(ItemType.NOTE) || type.equals(ItemType.NOTE_BOOK)) {
                    NoteDocument note = (NoteDocument)pageMap.get(uuid);
                    if (note == null) {
                        try {
                            note = new NoteDocument(uuid);
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    }                
                    if (note != null)
                        note.deleteNote();
                }
            }
            for ( Iterator iter=noteCache.values().iterator(); iter.hasNext(); ) {
                NotePage np = (NotePage)iter.next();
                np.deleteFiles();
            }
            items.clear();
            pageMap.clear();
            noteCache.clear();
	}

	/**
	 * Removes the entry and saves, and deletes the note document only after the save succeeds,
	 * whatever the entry's type. If save throws, the list is restored, the document is left alone
	 * and false is returned. An out-of-range idx throws before anything changes.
	 */
	public boolean removeItem(int idx) {
		String uuid;
		boolean ret = true;
		ArrayList orig = new ArrayList(items);
		NoteItem item = (NoteItem) items.get(idx);
		uuid = item.getItemId();
		this.items.remove(idx);
		try {
			save();
			NoteDocument note = (NoteDocument) pageMap.get(uuid);
			if (note == null)
				try {
					note = new NoteDocument(uuid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if (note != null)
				note.deleteNote();
			pageMap.remove(uuid);
		} catch (IOException e) {
			ret = false;
			this.items.clear();
			this.items = new ArrayList(orig);
			orig.clear();
		}
		return ret;
	}


	public ItemType getItemType(int idx) {
		NoteItem item = (NoteItem) items.get(idx);
		return item.getItemType();
	}

	/**
	 * Any entry type other than NOTE or NOTE_BOOK throws IllegalArgumentException; a document
	 * opened here stays in pageMap, so later calls return the same object.
	 */
	public NoteDocument getNote(int idx) throws JSONException {
		NoteItem item = (NoteItem) items.get(idx);
		ItemType itemType = item.getItemType();
		String uuid = item.getItemId();	
		if ( itemType.equals(NoteItem.ItemType.NOTE) || itemType.equals(NoteItem.ItemType.NOTE_BOOK)) {
                    NoteDocument note = (NoteDocument)pageMap.get(uuid);
                    if ( note == null ) {
                        note = new NoteDocument(uuid);
                        pageMap.put(uuid,note);
                    }
                    return note;
                } else {
                    throw new IllegalArgumentException();
		}
	}

	public String getPackName() {
		return packName;
	}

	public UUID getUuid() {
		return uuid;
	}

	/**
	 * Linear search by id string that returns -999, not -1, when no entry matches.
	 */
	public int indexOfNote( String noteId ) {
		int extent = this.items.size();
		for ( int idx = 0; idx < extent; idx++ ) {
			if ( ((NoteItem)items.get(idx)).getItemId().equals(noteId))
				return idx;
		}
		return -999;
	}

	/**
	 * Inserting before removing moves the old slot when to < from. With [A,B,C], from=2 and to=0,
	 * add gives [C,A,B,C] and removing index from+1=3 leaves [C,A,B]. With from=0 and to=2, add
	 * gives [A,B,A,C] and removing index 0 leaves [B,A,C].
	 */
	public boolean moveItem( int from, int to ) {
            ArrayList orig = new ArrayList(items);
            NoteItem obj = (NoteItem)items.get(from);
            items.add(to,obj);
            if ( to < from )
                items.remove(from+1);
            else
                items.remove(from);
            try {
                save();
                return true;
            } catch ( IOException err ) {
                items.clear();
                items = new ArrayList(orig);
                orig.clear();
                return false;
            }
	}
	
	/**
	 * Reads the file the same way as the UUID constructor and replaces both caches, so getNote no
	 * longer returns documents opened before.
	 */
	public void load() throws JSONException {
		JSONObject metaInfo = (JSONObject)JsonFileReader.readJsonFile(AppStorage.getPackFile(uuid));
		this.dbVersion = metaInfo.getInt("dbVersion");
		this.packName = metaInfo.getString("packName");
		this.thumbImg = metaInfo.getString("thumbImg");
		this.items = new ArrayList();
                noteCache = new Hashtable();
                pageMap = new Hashtable();
		JSONArray arrayData = metaInfo.getJSONArray("itemList");
		int extent = arrayData.length();
		for ( int idx = 0; idx < extent; idx++ ) {
			JSONObject jsonItem = arrayData.getJSONObject(idx);
			NoteItem item = new NoteItem(jsonItem);
			this.items.add(item);
		}
	}

	/**
	 * Like removeItem, but the note document stays on disk; only the entry and its pageMap slot
	 * are dropped.
	 */
	public boolean removeNote(int idx) {
		boolean ret = true;
		ArrayList orig = new ArrayList(items);
		NoteItem item = (NoteItem) items.get(idx);
		String uuid = item.getItemId();
		items.remove(idx);
		try {
			save();
			pageMap.remove(uuid);
		} catch (IOException e) {
			ret = false;
			this.items.clear();
			this.items = new ArrayList(orig);
			orig.clear();
		}
		return ret;
	}

	/**
	 * On any IOException, including a failed rename, the writer is closed and the temp file
	 * deleted before rethrowing, so the previous pack file is not overwritten.
	 */
	public void save() throws IOException {
            File jsonFile = AppStorage.getPackFile(uuid);
            File temp = AppStorage.getTempPackFile(uuid);
            Writer rawOut = null;
            try {
                rawOut = new FileWriter(temp);
                JsonWriter jsonOut = new JsonWriter(rawOut);
                writeJson(jsonOut);
                // Both writers are closed before the rename so that all output has reached the
                // temp file.
                jsonOut.close();
                rawOut.close();
                if (!temp.renameTo(jsonFile))
                    throw new IOException("Could not rename temp pack file");
            } catch ( IOException err ) {
                AppStorage.closeQuietly(rawOut);
                AppStorage.deleteRecursively(temp);
                throw err;
            }
	}

	/**
	 * Key names match those read back by the UUID constructor and load; dbVersion is widened to
	 * long for JsonWriter.value.
	 */
	@Override
	public void writeJson(JsonWriter jsonOut) throws IOException {
        jsonOut.beginObject()
                .name("dbVersion")
                .value((long)dbVersion)
                .name("packName")
                .value(packName)
                .name("thumbImg")
                .value(thumbImg)
                .name("itemList")
                .beginArray();
        for ( Iterator iter=this.items.iterator(); iter.hasNext(); ) {
            NoteItem item = (NoteItem)iter.next();
            item.writeJson(jsonOut);
        }
        jsonOut.endArray()
                .endObject();
	}

	/**
	 * Changes the entry only in memory; call save to keep it.
	 */
	public void setNoteUuid(int idx, UUID uuid) {
		NoteItem item = (NoteItem) items.get(idx);
		item.setItemId(uuid);

	}

	public void setItemType(int idx, ItemType itemType) {
		NoteItem item = (NoteItem) items.get(idx);
		item.setItemType(itemType);
	}

	public void setPackName(String packName) {
            this.packName = packName;
	}

	public int size() {
            return items.size();
	}
	
}
