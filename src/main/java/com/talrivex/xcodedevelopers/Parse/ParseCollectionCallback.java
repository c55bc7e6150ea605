/*
 * Callback base class whose success and failure methods all do nothing, so callers override only
 * the outcomes they need.
 */
package com.talrivex.xcodedevelopers.Parse;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

abstract public class ParseCollectionCallback<T extends ParseObject> {
    public void onSuccess() {
    }

    public void onSuccess(T object) {
    }

    public void onSuccess(List<T> objects) {
    }

    public void onFailure(ParseException e) {
    }
}
