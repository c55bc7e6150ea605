// Stands in for the app's server side, which is not in this tree (see notes/backend.md).
// Shared helpers for the cloud functions: derived objectIds, structured errors, phone numbers.
'use strict';

const crypto = require('crypto');

const MASTER = { useMasterKey: true };

/**
 * Derived objectId, as the client computes it (Parse/ParseUtilities.buildNestedObjectId):
 * the first 16 bytes of SHA-1(UTF-8(parentClass/parentId/collection/key)) in UUID form, lowercase,
 * version/variant bits untouched. A null or undefined part becomes the text "null".
 * derivedId('users', 'abc123', 'user_likes', 'xyz789') === '73bedf09-c6db-641d-233a-eea14d5516d8'
 */
function derivedId(parentClass, parentId, collection, key) {
  const s = [parentClass, parentId, collection, key].map(v => (v === null || v === undefined ? 'null' : String(v))).join('/');
  const h = crypto.createHash('sha1').update(s, 'utf8').digest('hex').slice(0, 32);
  return `${h.slice(0, 8)}-${h.slice(8, 12)}-${h.slice(12, 16)}-${h.slice(16, 20)}-${h.slice(20, 32)}`;
}

/**
 * The error form Extra/ErrorHelper.java reads: the message is JSON with a "key" (plus extra
 * fields); "error" carries an English text that also matches the client's legacy substring checks.
 */
function keyError(code, key, text, extra) {
  const payload = Object.assign({ key }, extra || {});
  if (text) payload.error = text;
  return new Parse.Error(code, JSON.stringify(payload));
}

/** Parse-style random id (10 alphanumeric characters), as Parse Server makes for objects. */
function newObjectId(len = 10) {
  const chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789';
  const bytes = crypto.randomBytes(len);
  let out = '';
  for (let i = 0; i < len; i++) out += chars[bytes[i] % chars.length];
  return out;
}

/** Persian (U+06F0..) and Arabic-Indic (U+0660..) digits to ASCII. */
function asciiDigits(s) {
  return String(s)
    .replace(/[\u06F0-\u06F9]/g, d => String(d.charCodeAt(0) - 0x06f0))
    .replace(/[\u0660-\u0669]/g, d => String(d.charCodeAt(0) - 0x0660));
}

/**
 * Iranian mobile number to its canonical form +989XXXXXXXXX, or null. Accepts 09XXXXXXXXX,
 * 9XXXXXXXXX, 989XXXXXXXXX, +989XXXXXXXXX, 00989XXXXXXXXX, with spaces, dashes, dots or
 * parentheses, in Latin, Persian or Arabic-Indic digits.
 */
function normalizePhone(raw) {
  if (typeof raw !== 'string') return null;
  const s = asciiDigits(raw).trim().replace(/[\s\-().]/g, '');
  const m = s.match(/^(?:\+98|0098|98|0)?(9\d{9})$/);
  return m ? `+98${m[1]}` : null;
}

/** Lower-cased e-mail address, or null. */
function normalizeEmail(raw) {
  if (typeof raw !== 'string') return null;
  const s = raw.trim().toLowerCase();
  return /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(s) ? s : null;
}

function isBlank(v) {
  return v === undefined || v === null || (typeof v === 'string' && v.trim() === '');
}

/** Pointer to a class/objectId, as a Parse.Object without data. */
function pointer(className, objectId) {
  const o = new Parse.Object(className);
  o.id = objectId;
  return o;
}

/** The current server configuration (Parse.Config), or an empty one if it cannot be read. */
async function getConfig() {
  try {
    return await Parse.Config.get(MASTER);
  } catch (e) {
    return { get: () => undefined };
  }
}

function log(...args) {
  // eslint-disable-next-line no-console
  console.log(new Date().toISOString(), ...args);
}

module.exports = {
  MASTER,
  derivedId,
  keyError,
  newObjectId,
  asciiDigits,
  normalizePhone,
  normalizeEmail,
  isBlank,
  pointer,
  getConfig,
  log,
};
