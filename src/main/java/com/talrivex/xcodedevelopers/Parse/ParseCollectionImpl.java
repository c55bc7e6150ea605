/*
 * Declares the operations ParseCollection implements, in two families. Parent-scoped forms take a
 * parent class, parent id and collection; plain forms address objects by class and id or by a
 * ready ParseQuery. The asynchronous operations return void and report through a
 * ParseCollectionCallback, while query and live return objects directly.
 */
package com.talrivex.xcodedevelopers.Parse;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Map;

public interface ParseCollectionImpl<T extends ParseObject> {

    /**
     * Parent-scoped forms: the collection's objects hang off the parent given by class and object
     * id.
     */
    void add(final String parentCollectionClass,
             String parentCollectionObjectId,
             String collection,
             Map<String, Object> data,
             final ParseCollectionCallback<T> callback);

    void all(final String parentCollectionClass,
             String parentCollectionObjectId,
             final String collection,
             final ParseCollectionCallback<T> callback);

    void delete(String parentCollectionClass,
                       String parentCollectionObjectId,
                       String collection,
                       String objectId,
                       final ParseCollectionCallback<T> callback);

    void get(String parentCollectionClass,
                    String parentCollectionObjectId,
                    final String collection,
                    String objectId,
                    final ParseCollectionCallback<T> callback);

    ParseLiveQuery<T> live(String className, String objectId);

    /**
     * Builds the query behind the parent-scoped reads. In ParseCollection it returns null when the
     * nested id cannot be derived.
     */
    ParseQuery<T> query(String parentCollectionClass,
                               String parentCollectionObjectId,
                               String collection,
                               String objectId);

    void set(final String parentCollectionClass,
                    String parentCollectionObjectId,
                    String collection,
                    String objectId,
                    Map<String, Object> data,
                    final ParseCollectionCallback<T> callback);

    void update(String parentCollectionClass,
                       String parentCollectionObjectId,
                       String collection,
                       String objectId,
                       Map<String, Object> data,
                       final ParseCollectionCallback<T> callback);

    /**
     * Wraps an already built query.
     */
    ParseLiveQuery<T> live(ParseQuery<T> query);

    ParseQuery<T> query(String className, String objectId);

    /**
     * Despite the parameter names, ParseCollection treats these as class name and object id.
     */
    void all(final String parentCollectionClass,
                    String parentCollectionObjectId,
                    final ParseCollectionCallback<T> callback);

    void get(final String collection,
                    String objectId,
                    final ParseCollectionCallback<T> callback);

    void all(ParseQuery<T> query, final ParseCollectionCallback<T> callback);

    void get(ParseQuery<T> query, final ParseCollectionCallback<T> callback);

    /**
     * Plain forms with no parent: add picks a new id, while set and update take the caller's.
     */
    void add(final String collectionName, Map<String, Object> data, final ParseCollectionCallback<T> callback);

    void set(final String collectionName,
                    String objectId,
                    Map<String, Object> data,
                    final ParseCollectionCallback<T> callback);

    void update(final String collection, String objectId, Map<String, Object> data, final ParseCollectionCallback<T> callback);

    /**
     * In ParseCollection this deletes by class and raw objectId through the deleteObject cloud
     * function.
     */
    void delete(final String parentCollectionClass, String objectId, final ParseCollectionCallback<T> callback);

    /**
     * Deletes the first object the query returns.
     */
    void delete(ParseQuery<T> query, final ParseCollectionCallback<T> callback);
}
