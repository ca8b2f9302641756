/*
 * Stand-in for dcm4che 1.x (not served by any registry): hands out the UID dictionary.
 */
package org.dcm4che.dict;

public class DictionaryFactory {
    private static final DictionaryFactory INSTANCE = new DictionaryFactory();
    private final UIDDictionary uidDictionary = new UIDDictionary();

    public static DictionaryFactory getInstance() {
        return INSTANCE;
    }

    public UIDDictionary getDefaultUIDDictionary() {
        return uidDictionary;
    }
}
