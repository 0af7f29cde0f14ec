/*
 * Records one board entry as a type plus a UUID and converts it to and from a two-field JSON
 * object.
 */
package app.note;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteItem implements JsonSerializable {
	
	public enum ItemType {
		PAGE,
		NOTE,
		PACK,
		NOTE_BOOK
	};
	private ItemType itemType;
	private UUID itemId;

	public NoteItem(ItemType type, UUID id) {
		itemType = type;
		itemId = id;
	}
	
	@Override
	public void writeJson(JsonWriter writer) throws IOException {
		// Writes the enum constant's name and the UUID string, the form the JSON constructor
		// parses back.
		writer.beginObject()
		.name("itemType").value(itemType.name())
		.name("itemId").value(itemId.toString())
		.endObject();
	}

	public String getItemId() {
		return itemId.toString();
	}

	public ItemType getItemType() {
		return itemType;
	}
	
	public void setItemId(UUID newId) {
		itemId = newId;
	}

	public void setItemType(ItemType newType) {
		itemType = newType;
	}

	/**
	 * Throws JSONException when a field is missing; valueOf and fromString throw
	 * IllegalArgumentException for an unknown type name or a malformed id.
	 */
	public NoteItem(JSONObject json) throws JSONException {
		String itemTypeStr = json.getString("itemType");
		String itemIdStr = json.getString("itemId");
		itemType = ItemType.valueOf(itemTypeStr);
		itemId = UUID.fromString(itemIdStr);
	}
}
