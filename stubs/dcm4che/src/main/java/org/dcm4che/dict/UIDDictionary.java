/*
 * Stand-in for dcm4che 1.x (not served by any registry): the names of the UIDs in UIDs.
 */
package org.dcm4che.dict;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class UIDDictionary {
    private final Map<String, String> names = new HashMap<String, String>();

    UIDDictionary() {
        for (Field f : UIDs.class.getFields()) {
            try {
                names.put((String) f.get(null), f.getName());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The name of the UID, or the UID itself when it has none here. */
    public String lookup(String uid) {
        String name = names.get(uid);
        return name == null ? uid : name;
    }
}
