/*
 * Tests the board kept by NoteDatabase and NoteStorage: notes and folders, their order, moves into
 * and out of folders, renames and deletions, checked mostly by reloading the database from its
 * files. setUp initializes storage and creates notes One and Two. With the folder each test adds,
 * the board reads One, Two, Folder, which is why moveNoteToPack(0, 2) puts One into the folder.
 * Failure tests spoil a folder or note file, or block the board's temp file, and check what the
 * board still holds.
 */
package app.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.DownloadResult.ResultCode;
import app.note.NoteItem.ItemType;
import app.res.ResourceIdsPrimary;
import app.storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class NoteDatabaseTest {
    private NoteDocument one;
    private NoteDocument two;

    @Before
    public void setUp() throws Exception {
        NoteStorage.init();
        one = NoteStorage.createNote("One", ResourceIdsPrimary.styleFirst, false);
        two = NoteStorage.createNote("Two", ResourceIdsPrimary.styleFirst, true);
    }

    /** Add a folder, move a note in and out, reorder and rename; board.json keeps it all. */
    @Test
    public void foldersAndOrderSurviveReloads() throws Exception {
        NoteStorage.createFolder("Folder");
        // Reloading reads board.json again, so every check after it is about what was saved.
        NoteDatabase db = NoteStorage.reloadDatabase();
        assertEquals(ItemType.NOTE_BOOK, db.getItemType(1));
        // Moves board item 0, One, into the folder at index 2, leaving Two and Folder.
        assertEquals(ResultCode.OK, db.moveNoteToPack(0, 2));

        db = NoteStorage.reloadDatabase();
        assertEquals(2, db.getItemCount());
        assertEquals(ItemType.PACK, db.getItemType(1));
        assertEquals("Folder", db.getPack(1).getPackName());
        assertEquals(one.getNoteId(), db.getPack(1).getNote(0).getNoteId());
        // The folder goes to the front, then One comes back out of it; the extracted note ends up
        // last, at index 2.
        assertEquals(ResultCode.OK, db.moveItem(1, 0));
        assertEquals(ResultCode.OK, db.extractNoteFromPack(0, 0));
        db.getPack(0).setPackName("Renamed");
        db.getPack(0).save();
        db.getNote(1).setNoteName("Two renamed");
        db.getNote(1).writeJson();

        db = NoteStorage.reloadDatabase();
        assertEquals(3, db.getItemCount());
        assertEquals("Renamed", db.getPack(0).getPackName());
        assertEquals(0, db.getPack(0).size());
        assertEquals("Two renamed", db.getNote(1).getNoteName());
        assertEquals(one.getNoteId(), db.getNote(2).getNoteId());
        // findItem locates One; its second value is One's board index, 2.
        int[] found = db.findItem(one.getNoteIdString());
        assertEquals(-999, found[0]);
        assertEquals(2, found[1]);
        // None of these saves is expected to leave a Backup directory in the data root.
        assertFalse(new File(AppStorage.getDataRoot(), "Backup").exists());
    }

    /** Deleting an item that was never opened since the reload removes its files too. */
    @Test
    public void deletingRemovesFilesOfNotesAndFolders() throws Exception {
        NotePack pack = NoteStorage.createFolder("Folder");
        NoteDatabase.getInstance().moveNoteToPack(0, 2);
        // The paths are taken while the folder and notes are known, so the test can check
        // afterwards that they are gone.
        File packDir = AppStorage.getPackFile(pack.getUuid()).getParentFile();
        File oneDir = AppStorage.getNoteDir(one.getNoteId());
        File onePage = AppStorage.getPageDir(one.getPage(0).getUuid());
        File twoDir = AppStorage.getNoteDir(two.getNoteId());

        NoteDatabase db = NoteStorage.reloadDatabase();
        // Deletes Two, then the folder, which has moved to index 0; deleting the folder also
        // removes One's note and page directories.
        assertEquals(ResultCode.OK, db.deleteItem(0));
        assertEquals(ResultCode.OK, db.deleteItem(0));
        assertFalse(twoDir.exists());
        assertFalse(packDir.exists());
        assertFalse(oneDir.exists());
        assertFalse(onePage.exists());
        assertEquals(0, NoteStorage.reloadDatabase().getItemCount());
    }

    /** Removing a note from a folder deletes it; the folder file keeps the shorter list. */
    @Test
    public void folderItemsAreRemovedAndMoved() throws Exception {
        NoteStorage.createFolder("Folder");
        NoteDatabase db = NoteDatabase.getInstance();
        // Two goes into the folder first, then One, which is now at index 0 while the folder is at
        // 1; the folder keeps them in that order.
        db.moveNoteToPack(1, 2);
        db.moveNoteToPack(0, 1);
        NotePack pack = db.getPack(0);
        assertEquals(two.getNoteId(), pack.getNote(0).getNoteId());
        assertTrue(pack.moveItem(1, 0));
        assertEquals(one.getNoteId(), pack.getNote(0).getNoteId());
        // Removing an entry from a folder deletes the note itself from storage.
        assertTrue(pack.removeItem(0));
        assertFalse(AppStorage.hasNote(one.getNoteIdString()));
        // Reads the folder file back to check that the shorter list was saved.
        pack.load();
        assertEquals(1, pack.size());
        assertEquals(ItemType.NOTE_BOOK, pack.getItemType(0));
    }

    /** A board.json left empty by a save cut short loads as an empty board. */
    @Test
    public void emptyBoardFileLoadsEmpty() throws Exception {
        // A zero-length file, as a save cut short would leave.
        Files.write(AppStorage.getBoardFile().toPath(), new byte[0]);
        assertEquals(0, NoteStorage.reloadDatabase().getItemCount());
    }

    /** A note whose board save fails stays on the board, even when its folder file can't be read back. */
    @Test
    public void failedMoveKeepsTheNoteOnTheBoard() throws Exception {
        NotePack pack = NoteStorage.createFolder("Folder");
        NoteDatabase db = NoteDatabase.getInstance();
        // "{}" holds no folder data, so the folder file can't be read back.
        Files.write(AppStorage.getPackFile(pack.getUuid()).toPath(), "{}".getBytes());
        // The board's temp file can't be written.
        AppStorage.getTempBoardFile().mkdirs();
        assertEquals(ResultCode.JSON_ERROR, db.moveNoteToPack(0, 2));
        // The failed move leaves all three items, with One still first.
        assertEquals(3, db.getItemCount());
        assertEquals(one.getNoteId(), db.getNote(0).getNoteId());
    }

    /** Deleting a folder that holds a note with an unreadable note file still deletes the folder. */
    @Test
    public void folderWithUnreadableNoteIsDeleted() throws Exception {
        NoteStorage.createFolder("Folder");
        NoteDatabase.getInstance().moveNoteToPack(0, 2);
        // One's note.json now holds no note data.
        Files.write(new File(AppStorage.getNoteDir(one.getNoteId()), "note.json").toPath(), "{}".getBytes());
        NoteDatabase db = NoteStorage.reloadDatabase();
        // The folder sits at index 1 after Two; deleting it still succeeds and leaves Two alone.
        assertEquals(ResultCode.OK, db.deleteItem(1));
        assertEquals(1, NoteStorage.reloadDatabase().getItemCount());
    }
}
