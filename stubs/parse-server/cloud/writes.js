// Stands in for the app's server side, which is not in this tree (see notes/backend.md §2).
// The generic write API every client row write goes through: upsertObject and deleteObject
// (Parse/ParseApiClient.java, Parse/ParseCollection.java), plus the rows the server itself derives
// from those writes (notes/backend.md §3.4-3.6, §10.2).
'use strict';

const { MASTER, derivedId, keyError, isBlank, pointer, log } = require('./util');
const { findById, saveRow } = require('./store');
const { checkNotModerated } = require('./chat');
// coins.js requires this module, so its helpers are looked up when a message is written.
const coins = () => require('./coins');

// Classes only the server itself touches (see auth.js); no generic write reaches them.
const INTERNAL_CLASSES = new Set(['OtpCode', 'InboundSms']);
// Classes only the server's own functions save (payments, the coin ledger, invites, purchase
// reports): a generic write reaches them with the master key only.
const SERVER_CLASSES = new Set(['direct_payments', 'coin_transactions', 'referrals', 'billing_reports']);
// Write-only classes: rows readable with the master key only.
const PRIVATE_CLASSES = new Set([
  'DiagnosticLogs',
  'supports',
  'reports',
  'AnalyticsEvents',
  'feed_comment_reports',
  'CrashReport',
]);
// Keys the server sets itself; ignored in `data`.
const SERVER_KEYS = new Set(['objectId', 'createdAt', 'updatedAt', 'ACL', 'parentObject']);
// users keys the server's paid, coin, boost, referral and reward paths set; without the master key
// they are ignored in `data`.
const SERVER_USER_KEYS = new Set([
  'user_coins',
  'user_vip',
  'user_vip_expire_date',
  'boost_ends_at',
  'boost_cities',
  'referral_code',
  'rating_reward_claimed',
]);

function validationError(text) {
  return new Parse.Error(Parse.Error.VALIDATION_ERROR, `validation: ${text}`);
}

function checkClassName(className) {
  if (typeof className !== 'string' || !/^[A-Za-z][A-Za-z0-9_]{0,99}$/.test(className)) {
    throw validationError('className must be a class name (letters, digits, _), not a system class');
  }
  if (INTERNAL_CLASSES.has(className)) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, `${className} is not writable through this function`);
  }
}

/** Without the master key, the classes only the server saves are refused too. */
function checkWritable(request, className) {
  if (!request.master && SERVER_CLASSES.has(className)) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, `${className} is not writable through this function`);
  }
}

function checkObjectId(objectId) {
  if (typeof objectId !== 'string' || !/^[A-Za-z0-9_-]{1,100}$/.test(objectId)) {
    throw validationError('objectId must be a non-empty string of letters, digits, - or _');
  }
}

/** {parentClass, parentId} when both are given, null when neither is; anything else is an error. */
function readParent(params) {
  const pc = params.parentClass;
  const pid = params.parentId;
  const hasPc = !isBlank(pc);
  const hasPid = !isBlank(pid);
  if (!hasPc && !hasPid) return null;
  if (!hasPc || !hasPid || typeof pc !== 'string' || typeof pid !== 'string') {
    throw validationError('parentClass and parentId go together');
  }
  checkClassName(pc);
  checkObjectId(pid);
  return { parentClass: pc, parentId: pid };
}

/** ACL of a row the server creates. */
function aclFor(className, fields, parent) {
  const acl = new Parse.ACL();
  if (PRIVATE_CLASSES.has(className)) return acl; // master key only
  if (className === 'messages') {
    // a conversation is readable by its two users (their _User.objectId == uid)
    const ids = [fields.chat_sender, fields.chat_receiver].filter(v => typeof v === 'string' && v);
    if (ids.length) {
      ids.forEach(id => acl.setReadAccess(id, true));
      return acl;
    }
  }
  if (className === 'user_chats' && parent && parent.parentClass === 'users') {
    acl.setReadAccess(parent.parentId, true); // the owner's chat list
    return acl;
  }
  acl.setPublicReadAccess(true); // profiles, social graph, feeds: other users read them
  return acl;
}

// ------------------------------------------------------------------------------ side effects

async function rowExists(className, objectId) {
  return !!(await findById(className, objectId));
}

/** A user who finished the profile (non-blank user_name) is no longer new (_User.isNewUser). */
async function markProfileComplete(uid, row) {
  if (isBlank(row.get('user_name'))) return;
  const user = await new Parse.Query(Parse.User).equalTo('objectId', uid).first(MASTER);
  if (user && user.get('isNewUser') !== false) {
    user.set('isNewUser', false);
    await user.save(null, MASTER);
  }
}

/** Like A->B saved while B->A exists: both user_matches rows (notes/backend.md §3.4). */
async function createMatchIfMutual(a, row) {
  const b = row.get('user_likes');
  if (typeof b !== 'string' || !b || b === a) return;
  if (!(await rowExists('user_likes', derivedId('users', b, 'user_likes', a)))) return;
  const now = new Date();
  for (const [owner, other] of [
    [a, b],
    [b, a],
  ]) {
    const id = derivedId('users', owner, 'user_matches', other);
    if (await rowExists('user_matches', id)) continue;
    const parent = { parentClass: 'users', parentId: owner };
    await saveRow('user_matches', id, { user_matches: other, user_matched: now }, { parent, acl: aclFor('user_matches', {}, parent) });
    log(`[match] ${owner} <-> ${other}: user_matches/${id}`);
  }
}

/** Refuses a new message between users where either blocked the other. */
async function checkNotBlocked(sender, receiver) {
  if (
    (await rowExists('user_blocks', derivedId('users', receiver, 'user_blocks', sender))) ||
    (await rowExists('user_blocks', derivedId('users', sender, 'user_blocks', receiver)))
  ) {
    throw keyError(Parse.Error.SCRIPT_FAILED, 'MESSAGE_BLOCKED_USER', 'you cannot message this user');
  }
}

/**
 * The coins a new message costs its sender: the receiver's users.message_cost_rate (0 when unset).
 * A sender with fewer coins is refused (MESSAGE_INSUFFICIENT_COINS).
 */
async function messageCost(sender, receiver) {
  const profile = await findById('users', receiver);
  const rate = profile ? Number(profile.get('message_cost_rate')) || 0 : 0;
  if (rate <= 0) return 0;
  const balance = await coins().balanceOf(sender);
  if (balance < rate) {
    throw keyError(Parse.Error.SCRIPT_FAILED, 'MESSAGE_INSUFFICIENT_COINS', 'not enough coins to send this message', { required: rate, balance });
  }
  return rate;
}

function messagePreview(row) {
  const media = row.get('chat_media');
  if (media === 'yes') return '[Media]';
  if (media === 'voice') return '[Voice message]';
  const text = row.get('chat_message');
  return typeof text === 'string' ? text : '';
}

/** New message: the receiver's chat-list entry (notes/backend.md §3.5), unread count + 1. */
async function updateReceiverChat(row) {
  const sender = row.get('chat_sender');
  const receiver = row.get('chat_receiver');
  if (typeof sender !== 'string' || typeof receiver !== 'string' || !sender || !receiver || sender === receiver) return;
  const id = derivedId('users', receiver, 'user_chats', sender);
  const existing = await findById('user_chats', id);
  const prev = existing ? parseInt(existing.get('user_unread'), 10) : 0;
  const sent = row.get('chat_datesent');
  const parent = { parentClass: 'users', parentId: receiver };
  await saveRow(
    'user_chats',
    id,
    {
      user_sender: sender,
      user_receiver: receiver,
      user_message: messagePreview(row),
      user_datesent: sent instanceof Date ? sent : new Date(),
      user_unread: String((Number.isFinite(prev) ? prev : 0) + 1),
    },
    { parent, acl: aclFor('user_chats', {}, parent) }
  );
}

// Chat-list writes of one row run one after another, so messages sent at once each count.
const chatRowQueues = new Map();
function countReceiverChat(row) {
  const key = `${row.get('chat_receiver')}/${row.get('chat_sender')}`;
  const next = (chatRowQueues.get(key) || Promise.resolve()).then(() => updateReceiverChat(row));
  const done = next.then(() => {}, () => {});
  chatRowQueues.set(key, done);
  done.then(() => chatRowQueues.get(key) === done && chatRowQueues.delete(key));
  return next;
}

// The String counts on a feed row that follow its nested rows.
const FEED_COUNTS = { feed_likes: 'feed_like', feed_comments: 'feed_comment' };

/** feeds.feed_like / feeds.feed_comment (String counts) follow the feed's feed_likes / feed_comments rows. */
async function recountFeed(className, feedId) {
  const feed = await findById('feeds', feedId);
  if (!feed) return;
  const key = FEED_COUNTS[className];
  const n = await new Parse.Query(className).equalTo('parentObject', pointer('feeds', feedId)).count(MASTER);
  if (feed.get(key) !== String(n)) {
    feed.set(key, String(n));
    await feed.save(null, MASTER);
  }
}

// ------------------------------------------------------------------------------ functions

/**
 * upsertObject {className, objectId, data?, parentClass?, parentId?, requestId?}
 * Creates className/objectId if missing, else merges `data` into it; nested writes also set
 * parentObject = Pointer(parentClass, parentId). Idempotent per objectId (client retries).
 * Result: {success: true, className, objectId, created: Boolean, requestId}
 */
async function upsertObject(request) {
  const p = request.params || {};
  const { className, objectId } = p;
  const requestId = typeof p.requestId === 'string' ? p.requestId : null;
  checkClassName(className);
  checkWritable(request, className);
  checkObjectId(objectId);
  const parent = readParent(p);
  const data = p.data === undefined || p.data === null ? {} : p.data;
  if (typeof data !== 'object' || Array.isArray(data) || data instanceof Parse.Object) {
    throw validationError('data must be a map');
  }
  const fields = {};
  for (const [k, v] of Object.entries(data)) {
    if (SERVER_KEYS.has(k) || (className === 'users' && !request.master && SERVER_USER_KEYS.has(k))) continue;
    fields[k] = v;
  }

  const existing = await findById(className, objectId);
  let cost = 0;
  if (!existing && className === 'messages') {
    const { chat_sender: s, chat_receiver: r } = fields;
    if (typeof s === 'string' && typeof r === 'string' && s && r && s !== r) {
      await checkNotBlocked(s, r);
      await checkNotModerated(s, r);
      cost = await messageCost(s, r);
    }
  }

  const { object, created } = await saveRow(className, objectId, fields, {
    parent,
    acl: aclFor(className, fields, parent),
    beforeCreate: obj => {
      if (className === 'users' && isBlank(obj.get('user_uid'))) obj.set('user_uid', objectId);
      if (className === 'feed_comments' && !(obj.get('comment_date') instanceof Date)) obj.set('comment_date', new Date());
    },
  });
  log(`[upsertObject req=${requestId}] ${className}/${objectId}${parent ? ` under ${parent.parentClass}/${parent.parentId}` : ''} ${created ? 'created' : 'updated'}`);

  if (className === 'users') await markProfileComplete(objectId, object);
  if (className === 'user_likes' && parent && parent.parentClass === 'users') await createMatchIfMutual(parent.parentId, object);
  if (className === 'messages' && created && cost > 0) await coins().addCoins(object.get('chat_sender'), -cost, 'message_cost', 'Message sent');
  if (className === 'messages' && created) await countReceiverChat(object);
  if (FEED_COUNTS[className] && created && parent && parent.parentClass === 'feeds') await recountFeed(className, parent.parentId);

  return { success: true, className, objectId, created, requestId };
}

/**
 * deleteObject {className, objectId, parentClass?|null, parentId?|null, requestId?}
 * Deletes the row; a missing row is not an error. When a parent is given, a row filed under
 * another parent is left alone.
 * Result: {success: true, className, objectId, deleted: Boolean, requestId}
 */
async function deleteObject(request) {
  const p = request.params || {};
  const { className, objectId } = p;
  const requestId = typeof p.requestId === 'string' ? p.requestId : null;
  checkClassName(className);
  checkWritable(request, className);
  checkObjectId(objectId);
  const parent = readParent(p);

  const row = await findById(className, objectId);
  let deleted = false;
  if (row) {
    const po = row.get('parentObject');
    const mismatch = parent && po && (po.className !== parent.parentClass || po.id !== parent.parentId);
    if (mismatch) {
      log(`[deleteObject req=${requestId}] ${className}/${objectId} is under ${po.className}/${po.id}, not ${parent.parentClass}/${parent.parentId}: kept`);
    } else {
      await row.destroy(MASTER);
      deleted = true;
      if (FEED_COUNTS[className] && po && po.className === 'feeds') await recountFeed(className, po.id);
    }
  }
  log(`[deleteObject req=${requestId}] ${className}/${objectId} ${deleted ? 'deleted' : 'not found'}`);
  return { success: true, className, objectId, deleted, requestId };
}

module.exports = { upsertObject, deleteObject, INTERNAL_CLASSES, aclFor, countReceiverChat };
