/*
 * Maps a key to the entry at the same index in a paired string-array resource; it returns the key
 * itself when the key is absent or the values array is shorter, and returns null only for a null
 * key.
 */
package com.talrivex.xcodedevelopers.Parse;

import android.content.Context;

import java.util.Arrays;

public class AttributeMapper {

    public static String getLocalized(Context context, int keysArrayResId, int valuesArrayResId, String key) {
        if (key == null) {
            return null;
        }
        String[] keys = context.getResources().getStringArray(keysArrayResId);
        String[] values = context.getResources().getStringArray(valuesArrayResId);

        int index = Arrays.asList(keys).indexOf(key);

        if (index >= 0 && index < values.length) {
            return values[index];
        }

        return key; // If not found, return the original key or string
    }
}
