/*
 * Keeps an in-memory list of ItemData rows that mirrors the top-level items of a NoteDatabase by
 * position. List edits go to storage first, and the rows change only when storage reports success.
 * Each operation returns a DownloadResult.ResultCode: read failures map to JSON_ERROR and write
 * failures to NOT_ENOUGH_SPACE. FolderContents does the same for the notes inside one pack. As an
 * inner class it also updates the outer rows, refreshing the folder's child count after entries
 * leave it. Row positions are passed straight to storage, so the rows must stay in the same order
 * as the storage items for each call to reach the right item.
 */
package app.ui;

import app.download.DownloadResult;
import app.note.NoteDatabase;
import app.note.NoteDocument;
import app.note.NoteItem;
import app.note.NotePack;
import app.note.RecordSettings;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 Show a list of notes
 */
public class NoteListModel
{
    /**
     * Rows in the same order as storage items; index i here describes storage item i.
     */
    private ArrayList items;
    private NoteDatabase storage;

    /**
     Use note database to hold a list of note items
     */
    public NoteListModel(NoteDatabase storage)
    {
        // Note database
        this.storage = storage;
        items = new ArrayList();

        /*
         Load notes in storage
         */
        loadItems();
    }

    /**
     * Builds one row per storage item. A null storage leaves the list empty. An item that throws
     * JSONException is logged and gets a row with an empty title.
     */
    private void loadItems()
    {
        if (storage != null)
        {
            // Each handled item appends one row, in storage order.
            int count = storage.getItemCount();

            for (int i = 0; i < count; i++)
            {
                switch (storage.getItemType(i))
                {
                    case PACK:
                    {
                        int entryCount = 0;

                        try
                        {
                            // The size is read first, so if only the name lookup fails the folder
                            // row still shows the real child count; entryCount stays 0 if the size
                            // lookup itself threw.
                            entryCount = storage.getPack(i).size();
                            addItem(ItemData.ItemType.FOLDER, storage.getPack(i).getPackName(), entryCount);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            addItem(ItemData.ItemType.FOLDER, "", entryCount);
                        }
                    }
                    break;

                    case NOTE:
                    {
                        try
                        {
                            addItem(ItemData.ItemType.NOTE, storage.getNote(i).getNoteName(), storage.getNote(i).getPageCount());
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            addItem(ItemData.ItemType.NOTE, "", 0);
                        }
                    }
                    break;

                    case NOTE_BOOK:
                    {
                        try
                        {
                            addItem(ItemData.ItemType.NOTE_BOOK, storage.getNote(i).getNoteName(), storage.getNote(i).getPageCount());
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            addItem(ItemData.ItemType.NOTE_BOOK, "", 0);
                        }
                    }
                    break;
                }
            }
        }
    }

    public int getCount()
    {
        // Counts storage items, not rows.
        return storage.getItemCount();
    }

    /**
     * Appends a row at the end; positions line up with storage only if rows are added in storage
     * order.
     */
    public void addItem(ItemData.ItemType type, String title, int pages)
    {
        items.add(new ItemData(type, title, pages));
    }

    public ItemData getItem(int position)
    {
        return (ItemData)items.get(position);
    }

    public ArrayList getItems()
    {
        // Returns the live list, not a copy, so edits made here show up wherever it is held.
        return items;
    }

    public DownloadResult.ResultCode moveItem(int position, int newPosition)
    {
        // Storage moves first; the rows are changed only if it returns OK, which keeps both in the
        // same order.
        DownloadResult.ResultCode ret = storage.moveItem(position, newPosition);

        if (ret == DownloadResult.ResultCode.OK)
        {
            int countBeforeMove = items.size();

            ItemData data = (ItemData)items.get(position);
            items.remove(position);
            // newPosition is the index the item goes in front of, counted before the removal.
            // Moving 0 to 2 in [A,B,C,D] removes A, and since 2 > 0 inserts it at 1, giving
            // [B,A,C,D]. Moving 3 to 1 gives [A,D,B,C], and a newPosition of 4 or more appends.
            if (newPosition < countBeforeMove)
            {
                // Insert before
                if (newPosition <= position)
                    items.add(newPosition, data);
                else
                    items.add(newPosition - 1, data);
            }
            else
            {
                // Append to end
                items.add(data);
            }
        }

        return ret;
    }

    public DownloadResult.ResultCode moveItemToFolder(int position, int folderIndex)
    {
        // The folder row is read before the moved row is removed, so folderIndex counts positions
        // as they were before the move.
        DownloadResult.ResultCode ret = storage.moveNoteToPack(position, folderIndex);

        if (ret == DownloadResult.ResultCode.OK)
        {
            ItemData data = (ItemData)items.get(folderIndex);
            data.childCount++;
            items.remove(position);
        }

        return ret;
    }

    /**
     Rename note and update note name field
     */
    public DownloadResult.ResultCode renameItem(int position, String title)
    {
        // Folders rename their pack and notes rename their document; in both cases the row's name
        // changes only after the save or write succeeds.
        if (((ItemData) items.get(position)).type == ItemData.ItemType.FOLDER)
        {
            NotePack pack;

            try
            {
                pack = storage.getPack(position);
            } catch (JSONException e)
            {
                return DownloadResult.ResultCode.JSON_ERROR;
            }

            String oldName = "";

            try
            {
                oldName = pack.getPackName();
                pack.setPackName(title);
                pack.save();

                ((ItemData) items.get(position)).name = title;
            } catch (IOException e)
            {
                // Puts the old name back on the in-memory pack when the save fails.
                pack.setPackName(oldName);
                return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
            }
        }
        else
        {
            NoteDocument note;

            try
            {
                note = storage.getNote(position);
            } catch (JSONException e)
            {
                return DownloadResult.ResultCode.JSON_ERROR;
            }

            String oldName = "";

            try
            {
                oldName = note.getNoteName();
                note.setNoteName(title);
                note.writeJson();

                ((ItemData) items.get(position)).name = title;
            } catch (IOException e)
            {
                note.setNoteName(oldName);
                return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
            }
        }

        return DownloadResult.ResultCode.OK;
    }

    /**
     * The row is removed unless storage kept the item: it returns JSON_ERROR when it could not
     * read the item, and drops the item before any other failure.
     */
    public DownloadResult.ResultCode deleteItem(int position)
    {
        DownloadResult.ResultCode ret = storage.deleteItem(position);

        if (ret != DownloadResult.ResultCode.JSON_ERROR)
            items.remove(position);

        return ret;
    }

    public DownloadResult.ResultCode convertItem(int position, RecordSettings settings, Handler handler)
    {
        NoteDocument note;

        try
        {
            note = storage.getNote(position);
        }
        catch (JSONException e)
        {
            return DownloadResult.ResultCode.JSON_ERROR;
        }

        try
        {
            // Toggles between modes: a notebook is reverted to a normal note with the record
            // settings, and a normal note is converted to a notebook.
            if (note.isNotebookMode())
            {
                note.revertToNormal(settings, handler);
                ((ItemData) items.get(position)).type = ItemData.ItemType.NOTE;
                storage.setItemType(position, NoteItem.ItemType.NOTE);
            } else
            {
                note.convertToNtb(handler);
                ((ItemData) items.get(position)).type = ItemData.ItemType.NOTE_BOOK;
                storage.setItemType(position, NoteItem.ItemType.NOTE_BOOK);
            }
            // The row and storage item types are set before storage.save; an IOException from any
            // step in this block returns NOT_ENOUGH_SPACE.
            storage.save();
        }
        catch (IOException e)
        {
            return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
        }
        return DownloadResult.ResultCode.OK;
    }

    /**
     * Builds a fresh view of the folder's notes on each call.
     */
    public FolderContents openFolder(int position)
    {
        return new FolderContents(position);
    }

    // Subset ----------------------------------------------------------------
    public class FolderContents
    {
        /**
         * Position of the pack among the top-level items, used both for storage.getPack and for
         * the outer folder row.
         */
        private int folderIndex;
        private ArrayList entries;

        public FolderContents(int folder)
        {
            folderIndex = folder;
            // Entries are loaded once here; loadEntries can be called again to reread the pack.
            loadEntries();
        }

        /*
         Load notes from folder
         */
        public void loadEntries()
        {
            NotePack pack = null;

            // A pack that cannot be read is logged and yields an empty entry list.
            try
            {
                pack = storage.getPack(folderIndex);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            entries = new ArrayList();

            if (pack != null)
            {
                int size = pack.size();

                for (int i = 0; i < size; i++)
                {
                    // Only notes and notebooks are listed; other item types in the pack get no
                    // entry.
                    switch(pack.getItemType(i))
                    {
                        case NOTE:
                        {
                            try
                            {
                                entries.add(new ItemData(ItemData.ItemType.NOTE, pack.getNote(i).getNoteName(), pack.getNote(i).getPageCount()));
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                                entries.add(new ItemData(ItemData.ItemType.NOTE, "", 0));
                            }
                        }
                        break;

                        case NOTE_BOOK:
                        {
                            try
                            {
                                entries.add(new ItemData(ItemData.ItemType.NOTE_BOOK, pack.getNote(i).getNoteName(), pack.getNote(i).getPageCount()));
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                                entries.add(new ItemData(ItemData.ItemType.NOTE_BOOK, "", 0));
                            }
                        }
                        break;
                    }
                }
            }
        }

        public int getCount()
        {
            return entries.size();
        }

        public ItemData getEntry(int position)
        {
            return (ItemData)entries.get(position);
        }

        public ArrayList getEntries()
        {
            return entries;
        }

        public DownloadResult.ResultCode moveEntry(int position, int newPosition)
        {
            NotePack pack = null;

            try
            {
                pack = storage.getPack(folderIndex);
            } catch (JSONException e)
            {
                return DownloadResult.ResultCode.JSON_ERROR;
            }

            // Uses the same reorder rules as moveItem: the pack moves first, and a false result
            // becomes NOT_ENOUGH_SPACE with the entries untouched.
            if (pack.moveItem(position, newPosition))
            {
                int countBeforeMove = entries.size();

                ItemData data = (ItemData)entries.get(position);
                entries.remove(position);
                if (newPosition < countBeforeMove)
                {
                    // Insert before
                    if (newPosition <= position)
                        entries.add(newPosition, data);
                    else
                        entries.add(newPosition - 1, data);
                }
                else
                {
                    // Append to end
                    entries.add(data);
                }
            }
            else
            {
                return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
            }

            return DownloadResult.ResultCode.OK;
        }

        /**
         * Errors are only logged. The cached title is changed only when the note is written.
         */
        public void renameEntry(int position, String title)
        {
            NoteDocument note;

            try
            {
                note = storage.getPack(folderIndex).getNote(position);
                note.setNoteName(title);
                note.writeJson();
            } catch (JSONException e)
            {
                e.printStackTrace();
                return;
            } catch (IOException e)
            {
                e.printStackTrace();
                return;
            }

            ((ItemData) entries.get(position)).name = title;
        }

        public DownloadResult.ResultCode moveEntryOut(int position)
        {
            // On success the note has left the pack and is added to the top-level storage items;
            // the code below reads it as the last one.
            DownloadResult.ResultCode ret = storage.extractNoteFromPack(position, folderIndex);

            if (ret == DownloadResult.ResultCode.OK)
            {
                // The entry row is dropped, and the folder row's child count is reread from the
                // pack rather than decremented.
                entries.remove(position);
                try
                {
                    ((ItemData) items.get(folderIndex)).childCount = storage.getPack(folderIndex).size();

                    // The extracted note is read as the last storage item and appended as a row,
                    // keeping the rows and storage items in step.
                    int count = storage.getItemCount();

                    if (storage.getItemType(count - 1) == NoteItem.ItemType.NOTE)
                    {
                        addItem(ItemData.ItemType.NOTE, storage.getNote(count - 1).getNoteName(), storage.getNote(count - 1).getPageCount());
                    }
                    else
                    {
                        addItem(ItemData.ItemType.NOTE_BOOK, storage.getNote(count - 1).getNoteName(), storage.getNote(count - 1).getPageCount());
                    }

                } catch (JSONException e)
                {
                    // If reading the pack or note fails, a row with an empty title is still added,
                    // so the row count matches storage.
                    e.printStackTrace();
                    int count = storage.getItemCount();
                    addItem(storage.getItemType(count - 1) == NoteItem.ItemType.NOTE ? ItemData.ItemType.NOTE : ItemData.ItemType.NOTE_BOOK, "", 0);
                }
            }

            return ret;
        }

        public DownloadResult.ResultCode convertEntry(int position, RecordSettings settings, Handler handler)
        {
            NotePack pack = null;
            NoteDocument note;

            try
            {
                pack = storage.getPack(folderIndex);
                note = pack.getNote(position);
            }
            catch (JSONException e)
            {
                return DownloadResult.ResultCode.JSON_ERROR;
            }

            try
            {
                // Same toggle as convertItem, but the type is set on the pack and the pack is
                // saved.
                if (note.isNotebookMode())
                {
                    note.revertToNormal(settings, handler);
                    ((ItemData) entries.get(position)).type = ItemData.ItemType.NOTE;
                    pack.setItemType(position, NoteItem.ItemType.NOTE);
                } else
                {
                    note.convertToNtb(handler);
                    ((ItemData) entries.get(position)).type = ItemData.ItemType.NOTE_BOOK;
                    pack.setItemType(position, NoteItem.ItemType.NOTE_BOOK);
                }
                pack.save();
            }
            catch (IOException e)
            {
                return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
            }
            return DownloadResult.ResultCode.OK;
        }

        public DownloadResult.ResultCode deleteEntry(int position)
        {
            NotePack pack = null;

            try
            {
                pack = storage.getPack(folderIndex);

                // A false result from the pack maps to NOT_ENOUGH_SPACE and leaves the entries
                // unchanged; on success the folder row's child count is reread from the pack.
                if (pack.removeItem(position))
                {
                    entries.remove(position);

                    ((ItemData) items.get(folderIndex)).childCount = storage.getPack(folderIndex).size();

                    return DownloadResult.ResultCode.OK;
                }
                else
                {
                    return DownloadResult.ResultCode.NOT_ENOUGH_SPACE;
                }
            }
            catch (JSONException e)
            {
                return DownloadResult.ResultCode.JSON_ERROR;
            }
        }
    }
}
