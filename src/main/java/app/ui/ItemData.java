/*
 * A plain mutable record of an item's kind, name and child count. The copy constructor copies it
 * field by field, so a view can keep a snapshot of its own.
 */
package app.ui;

public class ItemData {
    public enum ItemType {
        FOLDER,
        NOTE,
        NOTE_BOOK,
        PAGE
    }
    public ItemType type;

    public String name;

    public int childCount;

public ItemData(ItemType itemType, String name, int childCount) {  
    this.type = itemType;
    this.name = name;
    this.childCount = childCount;
}

public ItemData(ItemData other) {
    this.type = other.type;
    this.name = other.name;
    this.childCount = other.childCount;
}
}
