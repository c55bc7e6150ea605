/*
 * Wraps Parse SDK calls into callback-style create, read, update and delete operations over two
 * kinds of records: objects scoped to a parent object (the forms taking parent class, parent id
 * and collection) and plain objects addressed by class and id or by a ready query. Reads build a
 * ParseQuery and run it in the background. Writes go through the shared ParseApiClient upsert
 * methods, and deletes call the deleteObject cloud function. Each asynchronous method passes the
 * value from PerformanceLogger.start back to end with an operation label and an ok or fail tag,
 * then forwards the outcome to an optional caller callback. Parent-scoped objects are stored and
 * looked up under an id derived from parent class, parent id, collection and the caller's id.
 */
package com.talrivex.xcodedevelopers.Parse;

import com.talrivex.xcodedevelopers.Extra.PerformanceLogger;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.ExceptionLogger;
import unnamed.MapHelper;

/**
 * Holds no per-call state, so the single shared instance can serve every caller and every type
 * argument.
 */
@Deprecated
public class ParseCollection<T extends ParseObject> implements ParseCollectionImpl<T> {

    /**
     * Holder for the shared instance; it is created when ParseCollection itself initializes,
     * because TYPED_INSTANCE reads it during static setup.
     */
    public static class SingletonHolder {
        /**
         * Created with a wildcard type; getInstance casts it to whatever T the caller asks for.
         */
        private static final ParseCollection<?> INSTANCE = new ParseCollection<>();

        /**
         * Private so the holder is never instantiated; only its static field is used.
         */
        private SingletonHolder() {
        }
    }

    /**
     * Cached reference to the holder's instance, read by getInstance.
     */
    private static final ParseCollection<?> TYPED_INSTANCE = SingletonHolder.INSTANCE;

    /**
     * Looks up ParseApiClient.getInstance() on every call instead of keeping it in a field.
     */
    private ParseApiClient getApiClient() {
        return ParseApiClient.getInstance();
    }

    /**
     * Private so getInstance is the only way to obtain a ParseCollection.
     */
    private ParseCollection() {
    }

    /**
     * Returns the one shared instance cast to the caller's T. The cast is unchecked because
     * generics are erased: ParseCollection<A> and ParseCollection<B> are the same object, and T
     * only decides what the caller's callback expects.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ParseObject> ParseCollection<T> getInstance() {
        return (ParseCollection<T>) TYPED_INSTANCE;
    }

    /*
    Begin Parse Object methods
     */

    /**
     * Adds a object to the specified collection.
     *
     * @param collection Parse class
     * @param data       Values to fill the object with
     * @param callback   Success/error callback
     */
    @Override
    public void add(String parentCollectionClass,
                    String parentCollectionObjectId,
                    String collection,
                    Map<String, Object> data,
                    final ParseCollectionCallback<T> callback) {
        // The start value and the label are captured by the callback so the matching end call
        // reports on the same span once the upsert finishes.
        long perfStart = PerformanceLogger.start();
        // The label joins parent class and collection, e.g. parent class Team with collection
        // members gives ParseCollection.add(Team.members).
        final String perfOp = "ParseCollection.add(" + parentCollectionClass + "." + collection + ")";

        // Always use a UUID for generating the new object id.
        String id = UUID.randomUUID().toString();

        // A fresh random id means each call creates a new object, so two adds with identical data
        // yield two objects. In contrast, set derives its id from the caller's objectId and so
        // targets the same object each time.
        getApiClient().upsertNested(
                collection,
                id,
                parentCollectionClass,
                parentCollectionObjectId,
                data,
                new ParseCollectionCallback<ParseObject>() {
                    @Override
                    public void onFailure(ParseException e) {
                        PerformanceLogger.end(perfStart, perfOp, "fail");
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }


                    // Both success overloads are overridden so whichever one the API client
                    // invokes closes the span and reaches the caller.
                    @Override
                    public void onSuccess() {
                        PerformanceLogger.end(perfStart, perfOp, "ok");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    // The stored object is not forwarded; the caller of add only ever receives the
                    // no-argument onSuccess.
                    @Override
                    public void onSuccess(ParseObject object) {
                        PerformanceLogger.end(perfStart, perfOp, "ok");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    /**
     * Get all objects of a shared reference (fk_collection_friends etc)
     *
     * @param parentCollectionClass    Parent Class
     * @param parentCollectionObjectId Parent UUID
     * @param collection               Collection Class
     * @param callback                 ParseCollectionCallback
     */
    @Override
    public void all(final String parentCollectionClass,
                    String parentCollectionObjectId,
                    final String collection,
                    final ParseCollectionCallback<T> callback) {
        long perfStart = PerformanceLogger.start();
        final String perfOp = "ParseCollection.all(" + parentCollectionClass + "." + collection + ")";

        // Passing a null objectId makes query() match every child of the parent rather than one
        // object. query() also caps results at 100, so a parent with 250 children yields only 100
        // of them here.
        ParseQuery<T> query = this.query(parentCollectionClass, parentCollectionObjectId, collection, null);
        // findInBackground runs off the calling thread and the callback fires later, so this
        // method returns before any result exists.
        query.findInBackground(new FindCallback<T>() {
            public void done(List<T> objects, com.parse.ParseException e) {
                // A null exception is the SDK's success signal; an empty list still counts as
                // success and reaches onSuccess(List).
                if (e == null) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess(objects);
                    }
                } else {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Delete an object from a parent's collection.
     *
     * @param parentCollectionClass
     * @param parentCollectionObjectId
     * @param collection
     * @param objectId
     * @param callback
     */
    @Override
    public void delete(String parentCollectionClass,
                       String parentCollectionObjectId,
                       String collection,
                       String objectId,
                       final ParseCollectionCallback<T> callback) {
        // The try guards the id derivation. A NoSuchAlgorithmException from it becomes a
        // ParseException with code -1, and no request is sent.
        try {
            long perfStart = PerformanceLogger.start();
            final String perfOp = "ParseCollection.delete(" + parentCollectionClass + "." + collection + ")";

            // The same four inputs go into the id here as in set, update and query, so delete
            // addresses the object those methods store or look up.
            final String nestedObjectId = ParseUtilities.buildNestedObjectId(
                    parentCollectionClass,
                    parentCollectionObjectId,
                    collection,
                    objectId
            ).toString();

            // The deleteObject cloud function receives the collection, the derived id, and the
            // parent class and id.
            Map<String, String> params = new HashMap<>();
            params.put("className", collection);
            params.put("objectId", nestedObjectId);
            params.put("parentClass", parentCollectionClass);
            params.put("parentId", parentCollectionObjectId);

            ParseCloud.callFunctionInBackground("deleteObject", params, new FunctionCallback<Map<String, Object>>() {
                @Override
                public void done(Map<String, Object> result, ParseException e) {
                    // Success needs no error, a non-null result and a success key in it. A reply
                    // without that key counts as failure even when e is null, so the callback's
                    // exception can then be null.
                    if (e == null && result != null && result.containsKey("success")) {
                        PerformanceLogger.end(perfStart, perfOp, "ok");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        PerformanceLogger.end(perfStart, perfOp, "fail");
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                }
            });
        } catch (NoSuchAlgorithmException e) {
            // Reported synchronously, before this method returns, unlike the other outcomes, which
            // arrive from the background call.
            if (callback != null) {
                callback.onFailure(new ParseException(-1, e.getMessage()));
            }
        }
    }

    /**
     * Get an object from Parse
     *
     * @param collection Parse class
     * @param objectId   Parse Object ID
     * @param callback   Success/error callback
     */
    @Override
    public void get(String parentCollectionClass,
                    String parentCollectionObjectId,
                    final String collection,
                    String objectId,
                    final ParseCollectionCallback<T> callback) {
        long perfStart = PerformanceLogger.start();
        final String perfOp = "ParseCollection.get(" + parentCollectionClass + "." + collection + ")";

        // With a non-null objectId, query() narrows the search to that one derived id within the
        // parent.
        ParseQuery<T> query = this.query(parentCollectionClass, parentCollectionObjectId, collection, objectId);
        // getFirstInBackground reports a query with no match as a ParseException, so a missing
        // object reaches onFailure rather than onSuccess(null).
        query.getFirstInBackground(new GetCallback<T>() {
            public void done(T objects, com.parse.ParseException e) {
                if (e == null) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess(objects);
                    }
                } else {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Return a live query updater for a collection (or object)
     *
     * @param className Query Class
     * @param objectId  Optional Object ID
     * @return LiveQueryHandler
     */
    @Override
    public ParseLiveQuery<T> live(String className, String objectId) {
        // Uses the two-argument query, so the live query is not scoped to any parent and matches
        // by class and raw objectId.
        ParseQuery<T> query = this.query(className, objectId);
        return new ParseLiveQuery<>(query);
    }

    /**
     * Return a ParseQuery object for a collection (or object)
     *
     * @param collection Query Class
     * @param objectId   Optional Object ID
     * @return ParseQuery object
     */
    @Override
    public ParseQuery<T> query(String parentCollectionClass,
                               String parentCollectionObjectId,
                               String collection,
                               String objectId) {

        // A pointer-only object holding just class and id. Nothing is fetched; it only serves as
        // the value the parentObject field is compared against.
        ParseObject parentObject = ParseObject.createWithoutData(parentCollectionClass, parentCollectionObjectId);
        ParseQuery<T> query = ParseQuery.getQuery(collection);
        // A null objectId leaves the query matching all children of the parent.
        if (objectId != null) {
            String objectIdHashed = null;
            try {
                // The stored objectId is derived from all four inputs, so a lookup by the caller's
                // raw id would not match. set and update write ids built by this same call.
                objectIdHashed = ParseUtilities.buildNestedObjectId(
                        parentCollectionClass,
                        parentCollectionObjectId,
                        collection,
                        objectId
                ).toString();
                query.whereEqualTo("objectId", objectIdHashed);
            } catch (NoSuchAlgorithmException e) {
                // If the id cannot be derived, the error is logged and null is returned instead of
                // a query.
                ExceptionLogger.log(e);
                return null;
            }
        }

        // Applied in both branches, so a derived-id lookup is also checked against the parent
        // pointer.
        query.whereEqualTo("parentObject", parentObject);
        // Caps results at 100 objects per query.
        query.setLimit(100);
        return query;
    }

    /**
     * Same as add only it sends a hashed id built from objectId
     *
     * @param parentCollectionClass    Origin class
     * @param parentCollectionObjectId Origin class ID
     * @param collection               Collection class
     * @param objectId                 Collection class
     * @param data                     Data to send over
     * @param callback                 ParseCollectionCallback
     */
    @Override
    public void set(final String parentCollectionClass,
                    String parentCollectionObjectId,
                    String collection,
                    String objectId,
                    Map<String, Object> data,
                    final ParseCollectionCallback<T> callback) {
        // As in delete, only a NoSuchAlgorithmException from the id derivation is caught; it is
        // turned into a code -1 ParseException.
        try {
            final String perfOp = "ParseCollection.set(" + parentCollectionClass + "." + collection + ")";
            final long perfStart = PerformanceLogger.start();
            // Derived from the four inputs, so calling set twice with the same parent and objectId
            // writes to the same object instead of creating a new one as add does.
            String objectIdHashed = ParseUtilities.buildNestedObjectId(
                    parentCollectionClass,
                    parentCollectionObjectId,
                    collection,
                    objectId
            ).toString();

            // upsertNested receives both the derived id and the parent class and id.
            getApiClient().upsertNested(collection, objectIdHashed, parentCollectionClass, parentCollectionObjectId, data, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onFailure(ParseException e) {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }


                @Override
                public void onSuccess() {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                // As in add, the written object is not passed on; callers get onSuccess().
                @Override
                public void onSuccess(ParseObject object) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        } catch (NoSuchAlgorithmException e) {
            // Reported synchronously on the calling thread, before any request is made.
            callback.onFailure(new ParseException(-1, e.getMessage()));
        }
    }

    /**
     * Update the specified fields on an object.
     *
     * @param collection Parse class
     * @param objectId   Class object ID
     * @param data       Values to change
     * @param callback   Success/error callback
     */
    @Override
    public void update(String parentCollectionClass,
                       String parentCollectionObjectId,
                       String collection,
                       String objectId,
                       Map<String, Object> data,
                       final ParseCollectionCallback<T> callback) {
        // Follows the same path as set: derive the id, then call upsertNested. Only the label
        // differs, so an update for an id with no object yet goes through the same upsert call.
        try {
            final long perfStart = PerformanceLogger.start();
            final String perfOp = "ParseCollection.update(" + parentCollectionClass + "." + collection + ")";
            String objectIdHashed = ParseUtilities.buildNestedObjectId(
                    parentCollectionClass,
                    parentCollectionObjectId,
                    collection,
                    objectId
            ).toString();

            getApiClient().upsertNested(collection, objectIdHashed, parentCollectionClass, parentCollectionObjectId, data, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onFailure(ParseException e) {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }


                @Override
                public void onSuccess() {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onSuccess(ParseObject object) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        } catch (NoSuchAlgorithmException e) {
            callback.onFailure(new ParseException(-1, e.getMessage()));
        }
    }


    /* **********************************************************************************************
    Parse Query methods
     */

    /**
     * Return a live query updater for a parsequery object
     *
     * @param query ParseQuery
     * @return LiveQueryHandler
     */
    @Override
    public ParseLiveQuery<T> live(ParseQuery<T> query) {
        // Wraps the caller's query as given, with no limit or filters added.
        return new ParseLiveQuery<>(query);
    }


    /* **********************************************************************************************
    Common methods
     */

    /**
     * Return a ParseQuery object
     *
     * @param className Query Class
     * @param objectId  Optional Object ID
     * @return ParseQuery object
     */
    @Override
    public ParseQuery<T> query(String className, String objectId) {
        // No parent filter: matches by class and, when objectId is non-null, by the raw objectId
        // exactly as stored.
        ParseQuery<T> query = ParseQuery.getQuery(className);
        if (objectId != null) {
            query.whereEqualTo("objectId", objectId);
        }
        // Same 100-object cap as the parent-scoped query.
        query.setLimit(100);
        return query;
    }

    /**
     * Get all objects from a ParseQuery object
     *
     * @param parentCollectionClass    Parent Class
     * @param parentCollectionObjectId Parent UUID
     * @param callback                 ParseCollectionCallback
     */
    @Override
    public void all(final String parentCollectionClass,
                    String parentCollectionObjectId,
                    final ParseCollectionCallback<T> callback) {
        final String perfOp = "ParseCollection.all(" + parentCollectionClass + ")";
        long perfStart = PerformanceLogger.start();

        // Despite the parameter names, these are passed as class name and object id. This returns
        // every object of that class (up to 100), or only the one whose objectId matches.
        ParseQuery<T> query = this.query(parentCollectionClass, parentCollectionObjectId);
        query.findInBackground(new FindCallback<T>() {
            public void done(List<T> objects, com.parse.ParseException e) {
                if (e == null) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess(objects);
                    }
                } else {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Get an object from Parse
     *
     * @param collection Parse class
     * @param objectId   Parse Object ID
     * @param callback   Success/error callback
     */
    @Override
    public void get(final String collection,
                    String objectId,
                    final ParseCollectionCallback<T> callback) {
        final String perfOp = "ParseCollection.get(" + collection + ")";
        long perfStart = PerformanceLogger.start();

        // A null objectId gives the first object of the class, since only the limit is set.
        ParseQuery<T> query = this.query(collection, objectId);
        query.getFirstInBackground(new GetCallback<T>() {
            public void done(T objects, com.parse.ParseException e) {
                if (e == null) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess(objects);
                    }
                } else {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }


    /**
     * Get all objects from Parse
     *
     * @param query    Query to use
     * @param callback Success/error callback
     */
    @Override
    public void all(ParseQuery<T> query, final ParseCollectionCallback<T> callback) {
        final String perfOp = "ParseCollection.all(query)";
        long perfStart = PerformanceLogger.start();

        // Runs the caller's query unchanged, so its own limit and filters decide what comes back.
        query.findInBackground(new FindCallback<T>() {
            public void done(List<T> objects, com.parse.ParseException e) {
                if (e == null) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess(objects);
                    }
                } else {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Get an object from Parse
     *
     * @param query    Parse Query
     * @param callback Success/error callback
     */
    @Override
    public void get(ParseQuery<T> query, final ParseCollectionCallback<T> callback) {
        final String perfOp = "ParseCollection.get(query)";
        long perfStart = PerformanceLogger.start();

        // Delivers only the first match; with no match the SDK reports failure.
        query.getFirstInBackground(new GetCallback<T>() {
            public void done(T objects, com.parse.ParseException e) {
                if (e == null) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess(objects);
                    }
                } else {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Adds a object to the specified collection.
     *
     * @param collectionName Parse class
     * @param data           Values to fill the object with
     * @param callback       Success/error callback
     */
    @Override
    public void add(final String collectionName, Map<String, Object> data, final ParseCollectionCallback<T> callback) {
        final String perfOp = "ParseCollection.add(" + collectionName + ")";
        final long perfStart = PerformanceLogger.start();

        // Always use a UUID for generating a new object id.
        String id = UUID.randomUUID().toString();

        // upsert takes no parent arguments; the random id makes every call a new object.
        getApiClient().upsert(collectionName, id, data, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                PerformanceLogger.end(perfStart, perfOp, "fail");
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onSuccess() {
                PerformanceLogger.end(perfStart, perfOp, "ok");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onSuccess(ParseObject object) {
                PerformanceLogger.end(perfStart, perfOp, "ok");
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });

    }

    /**
     * Same as add only with the given object id
     *
     * @param collectionName Origin class
     * @param objectId       ID of origin class
     * @param data           Data to send over
     * @param callback       ParseCollectionCallback
     */
    @Override
    public void set(final String collectionName,
                    String objectId,
                    Map<String, Object> data,
                    final ParseCollectionCallback<T> callback) {
        final String perfOp = "ParseCollection.set(" + collectionName + ")";
        final long perfStart = PerformanceLogger.start();

        // Uses the caller's objectId directly, unlike the parent-scoped set, which derives it.
        getApiClient().upsert(collectionName, objectId, data, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                PerformanceLogger.end(perfStart, perfOp, "fail");
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onSuccess() {
                PerformanceLogger.end(perfStart, perfOp, "ok");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onSuccess(ParseObject object) {
                PerformanceLogger.end(perfStart, perfOp, "ok");
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Update the specified fields on an object.
     *
     * @param collection Parse class
     * @param objectId   Parse object ID
     * @param data       Values to change
     * @param callback   Success/error callback
     */
    @Override
    public void update(final String collection, String objectId, Map<String, Object> data, final ParseCollectionCallback<T> callback) {
        final String perfOp = "ParseCollection.update(" + collection + ")";
        final long perfStart = PerformanceLogger.start();

        // Identical to set apart from the label; both send data to upsert under the caller's id.
        getApiClient().upsert(collection, objectId, data, new ParseCollectionCallback<ParseObject>() {
            @Override
            public void onFailure(ParseException e) {
                PerformanceLogger.end(perfStart, perfOp, "fail");
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onSuccess() {
                PerformanceLogger.end(perfStart, perfOp, "ok");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onSuccess(ParseObject object) {
                PerformanceLogger.end(perfStart, perfOp, "ok");
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Delete an object by its class and ID.
     *
     * @param parentCollectionClass The class of the object
     * @param objectId              The ID of the object.
     * @param callback              ParseCollectionCallback
     */
    @Override
    public void delete(final String parentCollectionClass, String objectId, final ParseCollectionCallback<T> callback) {
        long perfStart = PerformanceLogger.start();
        final String perfOp = MapHelper.join("ParseCollection.delete(", parentCollectionClass, ")");

        // Only class and raw id are sent, with no parentClass or parentId, so this form addresses
        // plain objects. The parent-scoped delete sends the derived id plus the parent fields.
        Map<String, String> params = new HashMap<>();
        params.put("className", parentCollectionClass);
        params.put("objectId", objectId);

        ParseCloud.callFunctionInBackground("deleteObject", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> result, ParseException e) {
                // Same success rule as the parent-scoped delete: no error, a non-null result and a
                // success key.
                if (e == null && result != null && result.containsKey("success")) {
                    PerformanceLogger.end(perfStart, perfOp, "ok");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    PerformanceLogger.end(perfStart, perfOp, "fail");
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });

    }

    /**
     * Delete an object from a Parse Query queue. This method will take the FIRST object
     * from ParseQuery and delete it. Will await finish and then continue to call delete.
     *
     * @param query    ParseQuery
     * @param callback ParseCollectionCallback
     */
    @Override
    public void delete(ParseQuery<T> query, final ParseCollectionCallback<T> callback) {
        // One span covers both the lookup and the delete, so the logged outcome is set by
        // whichever step ends the operation.
        long perfStart = PerformanceLogger.start();
        final String perfOp = "ParseCollection.delete(query)";

        // Step one fetches the query's first match through get(query, ...). Step two runs only
        // inside its success callback, so the delete never starts before the lookup finishes.
        this.get(query, new ParseCollectionCallback<T>() {
            @Override
            public void onFailure(ParseException e) {
                // The base-class calls are no-ops; the real handling follows.
                super.onFailure(e);
                PerformanceLogger.end(perfStart, perfOp, "fail");
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onSuccess(T object) {
                super.onSuccess(object);

                Map<String, String> params = new HashMap<>();
                // Class and id come from the fetched object itself, so the cloud function receives
                // its stored objectId unchanged.
                params.put("className", object.getClassName());
                params.put("objectId", object.getObjectId());

                ParseCloud.callFunctionInBackground("deleteObject", params, new FunctionCallback<Map<String, Object>>() {
                    @Override
                    public void done(Map<String, Object> result, ParseException e) {
                        if (e == null && result != null && result.containsKey("success")) {
                            PerformanceLogger.end(perfStart, perfOp, "ok");
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            PerformanceLogger.end(perfStart, perfOp, "fail");
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                        }
                    }
                });
            }
        });
    }
}
