// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.5, §4.4).
// Chat functions beside the generic writes: delete for me, conversation delete, typing, the voice
// quota and the system bot. Message rows themselves are written through upsertObject (writes.js).
'use strict';

const { MASTER, keyError, isBlank, getConfig, log } = require('./util');
const { findById } = require('./store');

function caller(request) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
  return request.user.id;
}

/** Rows of the conversation me <-> partner that are not yet deleted for me. */
function conversationQuery(me, partner) {
  const inbound = new Parse.Query('messages').equalTo('chat_receiver', me).equalTo('chat_sender', partner).notEqualTo('delete_receiver', me);
  const outbound = new Parse.Query('messages').equalTo('chat_sender', me).equalTo('chat_receiver', partner).notEqualTo('delete_sender', me);
  return Parse.Query.or(inbound, outbound);
}

/** Hides a message for the caller only: delete_sender or delete_receiver = caller. */
function hideFor(row, me) {
  if (row.get('chat_sender') === me) row.set('delete_sender', me);
  if (row.get('chat_receiver') === me) row.set('delete_receiver', me);
}

/** deleteMessageForMe {messageId} -> {success:true, messageId} */
async function deleteMessageForMe(request) {
  const me = caller(request);
  const { messageId } = request.params;
  const row = isBlank(messageId) ? null : await findById('messages', messageId);
  if (!row || (row.get('chat_sender') !== me && row.get('chat_receiver') !== me)) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'message not found');
  }
  hideFor(row, me);
  await row.save(null, MASTER);
  return { success: true, messageId };
}

/** requestConversationDelete {partnerUid} -> {queued:true, deleted}: every message of the chat hidden for the caller. */
async function requestConversationDelete(request) {
  const me = caller(request);
  const { partnerUid } = request.params;
  if (isBlank(partnerUid)) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'partnerUid required');
  let deleted = 0;
  for (;;) {
    const rows = await conversationQuery(me, partnerUid).limit(500).find(MASTER);
    if (!rows.length) break;
    rows.forEach(row => hideFor(row, me));
    await Parse.Object.saveAll(rows, MASTER);
    deleted += rows.length;
  }
  log(`[chat] ${me} deleted the conversation with ${partnerUid} (${deleted} messages)`);
  return { queued: true, deleted };
}

// Typing signals: "<from>-><to>" -> time of the last signal. Typing lasts two client intervals (3 s).
const TYPING_MS = 6000;
const typing = new Map();

/** sendTyping {peerUid} -> {success:true} */
async function sendTyping(request) {
  const me = caller(request);
  if (!isBlank(request.params.peerUid)) typing.set(`${me}->${request.params.peerUid}`, Date.now());
  return { success: true };
}

/** checkTyping {peerUid} -> {typing: Boolean}: the peer signalled typing to the caller lately. */
async function checkTyping(request) {
  const me = caller(request);
  const at = typing.get(`${request.params.peerUid}->${me}`);
  return { typing: at !== undefined && Date.now() - at < TYPING_MS };
}

/**
 * getVoiceQuotaStatus {} -> {enabled, usedToday, dailyLimit, remaining}: voice messages the caller
 * sent since midnight (UTC); config voice_messages_enabled (default true), voice_daily_limit
 * (0 or unset = no limit, remaining null).
 */
async function getVoiceQuotaStatus(request) {
  const me = caller(request);
  const config = await getConfig();
  const since = new Date();
  since.setUTCHours(0, 0, 0, 0);
  const usedToday = await new Parse.Query('messages')
    .equalTo('chat_sender', me)
    .equalTo('chat_media', 'voice')
    .greaterThanOrEqualTo('chat_datesent', since)
    .count(MASTER);
  const dailyLimit = Number(config.get('voice_daily_limit')) || 0;
  return {
    enabled: config.get('voice_messages_enabled') !== false,
    usedToday,
    dailyLimit,
    remaining: dailyLimit > 0 ? Math.max(0, dailyLimit - usedToday) : null,
  };
}

/** getSystemBotId {} -> {botId}: the uid in config system_bot_uid, or null when none is set. */
async function getSystemBotId() {
  const botId = (await getConfig()).get('system_bot_uid');
  return { botId: isBlank(botId) ? null : String(botId) };
}

/**
 * Refuses a new message from a sender whose profile is moderation-blocked (users.moderation_status
 * "blocked"), except to the system bot: the appeal chat (MESSAGE_MODERATION_BLOCKED).
 */
async function checkNotModerated(sender, receiver) {
  const profile = await findById('users', sender);
  if (!profile || profile.get('moderation_status') !== 'blocked') return;
  if (receiver === (await getSystemBotId()).botId) return;
  throw keyError(Parse.Error.SCRIPT_FAILED, 'MESSAGE_MODERATION_BLOCKED', 'your account is restricted; appeal to support');
}

module.exports = {
  deleteMessageForMe,
  requestConversationDelete,
  sendTyping,
  checkTyping,
  getVoiceQuotaStatus,
  getSystemBotId,
  checkNotModerated,
};
