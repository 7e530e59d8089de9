/*
 * Maps the server's type strings, such as "Entity::Photo", to constants through a lookup table
 * built once when the enum loads.
 */
package com.quanolor.event;

import java.util.HashMap;
import java.util.Map;

public enum ItemType {

    Unknown(""),
    Photo("Entity::Photo"),
    Video("Entity::Video"),
    Link("Entity::Link");

    private static final Map<String, ItemType> STRING_TO_ITEM_TYPE = new HashMap<String, ItemType>();

    static {
        final ItemType[] types = ItemType.values();
        for (ItemType type : types) {
            STRING_TO_ITEM_TYPE.put(type.type, type);
        }
    }

    private final String type;

    private ItemType(String type) {
        this.type = type;
    }

    public final String type() {
        return type;
    }

    /**
     * Null or any unlisted string falls back to Unknown, and so does the empty string, which is
     * Unknown's own key.
     */
    public static final ItemType parseType(String type) {
        ItemType result = STRING_TO_ITEM_TYPE.get(type);
        if (result == null) {
            result = ItemType.Unknown;
        }
        return result;
    }
}
