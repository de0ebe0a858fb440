/*
 * Holds named WordDictionary objects and looks a word up across all of them.
 */
package com.ixralix.peacockgallery.dictionary;

import java.util.HashMap;
import java.util.Map;

public final class DictionaryRegistry {

    public Map<String, WordDictionary> dictionaries = new HashMap<>();
    
    public final boolean hasDictionary(final String name) {
        return this.dictionaries.containsKey(name);
    }

    
    /**
     * Scans each dictionary's reverseIndex and returns the first match, or null if none has the
     * word. HashMap value order is not fixed, so when two dictionaries map the same word, which
     * translation is returned is not defined.
     */
    public final String translate(final String value) {
        for (WordDictionary dict : this.dictionaries.values()) {
            String val = dict.reverseIndex.containsKey(value) 
                                ? dict.reverseIndex.get(value) 
                                : null;
            if (val != null) return val;
        }
        return null;
    }
    
}
