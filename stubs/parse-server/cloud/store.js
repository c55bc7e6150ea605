// Stands in for the app's server side, which is not in this tree (see notes/backend.md).
// Row access with the master key: the server's own reads and writes, with client-chosen objectIds.
'use strict';

const { MASTER, pointer } = require('./util');

/** The row className/objectId, or undefined. A class that does not exist yet has no rows. */
async function findById(className, objectId) {
  return new Parse.Query(className).equalTo('objectId', objectId).first(MASTER);
}

/**
 * Creates className/objectId if it is missing, otherwise merges into it (master key).
 *   fields: {key: value}; a null value removes the key.
 *   parent: {parentClass, parentId} sets parentObject = Pointer(parentClass, parentId), or null.
 *   acl:    Parse.ACL for a created row (an existing row keeps its ACL).
 *   beforeCreate(obj): called on a row about to be created, to add server-set fields.
 * Returns {object, created}.
 */
async function saveRow(className, objectId, fields, { parent = null, acl = null, beforeCreate = null } = {}) {
  for (let attempt = 0; ; attempt++) {
    const existing = await findById(className, objectId);
    const obj = existing || new Parse.Object(className);
    if (!existing) {
      // With Parse.allowCustomObjectId set, a new object with an id is created by POST with that id.
      obj.id = objectId;
      if (acl) obj.setACL(acl);
    }
    for (const [k, v] of Object.entries(fields)) {
      if (v === null || v === undefined) {
        if (existing) obj.unset(k);
      } else {
        obj.set(k, v);
      }
    }
    if (parent) obj.set('parentObject', pointer(parent.parentClass, parent.parentId));
    if (!existing && beforeCreate) await beforeCreate(obj);
    try {
      await obj.save(null, MASTER);
      return { object: obj, created: !existing };
    } catch (e) {
      // Two writers created the same objectId at once: the loser merges into the winner's row.
      if (!existing && e && e.code === Parse.Error.DUPLICATE_VALUE && attempt < 2) continue;
      throw e;
    }
  }
}

/** Parse Server's own REST router, called in-process (e.g. POST users, POST loginAs). */
function rest(method, path, body, options) {
  return Parse.CoreManager.getRESTController().request(method, path, body, options || {});
}

module.exports = { findById, saveRow, rest };
