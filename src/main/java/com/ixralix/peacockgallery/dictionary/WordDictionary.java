/*
 * Reads the heb_en raw resource into two lookup maps. The first line is kept as header, and each
 * later line with exactly two comma-separated fields fills reverseIndex (first field to second)
 * and forwardIndex (second field to first). An IOException while reading clears loaded.
 */
package com.ixralix.peacockgallery.dictionary;

import com.ixralix.peacockgallery.App;
import com.ixralix.peacockgallery.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public final class WordDictionary {
    
    public Map<String, String> forwardIndex = new HashMap<>();
    public Map<String, String> reverseIndex = new HashMap<>();
    /**
     * Starts true and becomes false only when readLine throws, so an empty resource still counts
     * as loaded, with header left null.
     */
    public boolean loaded = true;
    public String header;

    public WordDictionary() {
        InputStream input = App.getContext().getResources().openRawResource(R.raw.heb_en);
        InputStreamReader streamReader = new InputStreamReader(input);
        BufferedReader bufferedReader = new BufferedReader(streamReader);

        try {
            // first line is a header, the rest are "word,translation" pairs
            String line = bufferedReader.readLine();
            if (line != null) header = line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] values = line.split(",");
                // String.split drops trailing empty fields, so "word," gives one field and is
                // skipped, as are lines with two or more commas.
                if (values.length == 2) {
                    // The first occurrence wins in each map. For example, "a,x" followed by "a,y"
                    // keeps a→x in reverseIndex, while forwardIndex gets both x→a and y→a.
                    if (!this.reverseIndex.containsKey(values[0])) {
                        this.reverseIndex.put(values[0], values[1]);
                    }
                    if (!this.forwardIndex.containsKey(values[1])) {
                        this.forwardIndex.put(values[1], values[0]);
                    }
                }
            }
        } catch(IOException e){
            loaded = false;
        }

        // The reader is closed whether or not the read loop failed, and an error while closing is
        // ignored.
        try {
            bufferedReader.close();
        } catch (IOException e) {

        }
    }
    
}
