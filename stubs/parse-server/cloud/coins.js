// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.5, §4.4).
// Coins between chat partners: envelopes (gift, claimed by the receiver, less the transfer fee)
// and requests (paid by the one asked). Each is a `messages` row that the chat LiveQuery delivers;
// balances are users.user_coins, and each change of a balance is a `coin_transactions` row (the
// ledger getCoinTransactions lists; master key only).
'use strict';

const crypto = require('crypto');
const { MASTER, keyError, isBlank, getConfig, log } = require('./util');
const { findById, saveRow } = require('./store');
const { aclFor, countReceiverChat } = require('./writes');

const MIN_ENVELOPE = 5;
const MIN_REQUEST = 1;
const MAX_AMOUNT = 500;

function caller(request) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
  return request.user.id;
}

function fail(key, text, extra) {
  return keyError(Parse.Error.SCRIPT_FAILED, key, text, extra);
}

async function balanceOf(uid) {
  const profile = await findById('users', uid);
  return profile ? Number(profile.get('user_coins')) || 0 : 0;
}

/** Adds delta to users/<uid>.user_coins and keeps a ledger row of type/title; returns the new balance. */
async function addCoins(uid, delta, type, title) {
  const profile = await findById('users', uid);
  if (!profile) throw fail('TRANSFER_MISSING_PARAMS', `no profile for ${uid}`);
  profile.increment('user_coins', delta);
  await profile.save(null, MASTER);
  const balance = profile.get('user_coins');
  await saveRow('coin_transactions', crypto.randomUUID(), { user: uid, type, amount: delta, balance_after: balance, title }, { acl: new Parse.ACL() });
  return balance;
}

/** A new coin message from sender to receiver with the note as its text. */
async function coinMessage(sender, receiver, note, fields) {
  const now = new Date();
  const data = Object.assign(
    {
      chat_sender: sender,
      chat_receiver: receiver,
      chat_message: typeof note === 'string' ? note.trim() : '',
      chat_datesent: now,
      chat_dateseen: now,
      chat_seenchat: 'no',
      delete_sender: 'delete',
      delete_receiver: 'delete',
    },
    fields
  );
  const { object } = await saveRow('messages', crypto.randomUUID(), data, { acl: aclFor('messages', data, null) });
  await countReceiverChat(object);
  return object;
}

/**
 * sendCoinEnvelope {receiverId, amount, note?} -> {success, envelopeId, messageId, newBalance}
 * Takes amount from the sender now; the receiver gets amount - envelope_fee on claim
 * (fee = floor(amount * coin_transfer_fee_percent / 100), config default 10).
 */
async function sendCoinEnvelope(request) {
  const me = caller(request);
  const { receiverId, amount, note } = request.params;
  if (isBlank(receiverId) || receiverId === me || typeof amount !== 'number') {
    throw fail('TRANSFER_MISSING_PARAMS', 'receiverId and amount required');
  }
  if (!Number.isInteger(amount) || amount < MIN_ENVELOPE) throw fail('TRANSFER_MIN_AMOUNT', `at least ${MIN_ENVELOPE} coins`, { min: MIN_ENVELOPE });
  if (amount > MAX_AMOUNT) throw fail('TRANSFER_MAX_AMOUNT', `at most ${MAX_AMOUNT} coins`, { max: MAX_AMOUNT });
  if ((await balanceOf(me)) < amount) throw fail('INSUFFICIENT_COINS', 'not enough coins');
  const pct = Number((await getConfig()).get('coin_transfer_fee_percent'));
  const fee = Math.floor((amount * (Number.isFinite(pct) ? pct : 10)) / 100);
  const newBalance = await addCoins(me, -amount, 'transfer_sent', 'Coin gift sent');
  const envelopeId = crypto.randomUUID();
  const row = await coinMessage(me, receiverId, note, {
    is_coin_envelope: true,
    envelope_id: envelopeId,
    envelope_amount: amount,
    envelope_fee: fee,
    envelope_status: 'pending',
  });
  log(`[coins] envelope ${envelopeId}: ${me} -> ${receiverId} ${amount} (fee ${fee})`);
  return { success: true, envelopeId, messageId: row.id, newBalance };
}

/** claimCoinEnvelope {envelopeId, messageId} -> {success, amount, newBalance}: the receiver gets amount - fee. */
async function claimCoinEnvelope(request) {
  const me = caller(request);
  const { envelopeId } = request.params;
  const row = isBlank(envelopeId)
    ? null
    : await new Parse.Query('messages').equalTo('envelope_id', envelopeId).equalTo('is_coin_envelope', true).first(MASTER);
  if (!row) throw fail('ENVELOPE_NOT_FOUND', 'envelope not found');
  if (row.get('chat_receiver') !== me) throw fail('ENVELOPE_NOT_RECIPIENT', 'this envelope is not for you');
  if (row.get('envelope_status') !== 'pending') throw fail('ENVELOPE_ALREADY_CLAIMED', 'already claimed');
  row.set('envelope_status', 'claimed');
  await row.save(null, MASTER);
  const amount = row.get('envelope_amount') - (row.get('envelope_fee') || 0);
  const newBalance = await addCoins(me, amount, 'transfer_received', 'Coin gift received');
  log(`[coins] envelope ${envelopeId} claimed by ${me}: +${amount}`);
  return { success: true, amount, newBalance };
}

/** requestCoins {targetId, amount, note?} -> {success, requestId, messageId}: asks targetId for coins. */
async function requestCoins(request) {
  const me = caller(request);
  const { targetId, amount, note } = request.params;
  if (isBlank(targetId) || targetId === me || typeof amount !== 'number') {
    throw fail('TRANSFER_MISSING_PARAMS', 'targetId and amount required');
  }
  if (!Number.isInteger(amount)) throw fail('REQUEST_AMOUNT_NOT_INTEGER', 'whole coins only');
  if (amount < MIN_REQUEST) throw fail('REQUEST_MIN_AMOUNT', `at least ${MIN_REQUEST} coin`, { min: MIN_REQUEST });
  if (amount > MAX_AMOUNT) throw fail('REQUEST_MAX_AMOUNT', `at most ${MAX_AMOUNT} coins`, { max: MAX_AMOUNT });
  const requestId = crypto.randomUUID();
  const row = await coinMessage(me, targetId, note, {
    is_coin_request: true,
    request_id: requestId,
    request_amount: amount,
    request_status: 'pending',
  });
  log(`[coins] request ${requestId}: ${me} asks ${targetId} for ${amount}`);
  return { success: true, requestId, messageId: row.id };
}

/** payCoinRequest {requestId = the coin request id} -> {success, newBalance}: the payer's coins go to the requester. */
async function payCoinRequest(request) {
  const me = caller(request);
  const { requestId } = request.params;
  const row = isBlank(requestId)
    ? null
    : await new Parse.Query('messages').equalTo('request_id', requestId).equalTo('is_coin_request', true).first(MASTER);
  if (!row) throw fail('REQUEST_NOT_FOUND', 'request not found');
  if (row.get('chat_receiver') !== me) throw fail('REQUEST_NOT_ADDRESSED', 'this request is not addressed to you');
  if (row.get('request_status') !== 'pending') throw fail('REQUEST_ALREADY_FULFILLED', 'already paid');
  const amount = row.get('request_amount');
  if ((await balanceOf(me)) < amount) throw fail('INSUFFICIENT_COINS', 'not enough coins');
  row.set('request_status', 'paid');
  await row.save(null, MASTER);
  const newBalance = await addCoins(me, -amount, 'transfer_sent', 'Coins paid on request');
  await addCoins(row.get('chat_sender'), amount, 'transfer_received', 'Coins received on request');
  log(`[coins] request ${requestId} paid by ${me}: ${amount}`);
  return { success: true, newBalance };
}

module.exports = { sendCoinEnvelope, claimCoinEnvelope, requestCoins, payCoinRequest, addCoins, balanceOf };
