// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.7, §4.5).
// Purchases, coin rewards and the coin ledger:
//   requestDirectPayment, verifyDirectPayment, verifyPendingDirectPayments, applyPurchase
//                        a purchase of a package of config coin_packages_list or subscription_packages_list
//   reportBillingIssue   a report of a purchase that was not credited (class billing_reports)
//   getActiveBoost       the caller's profile boost: users.boost_ends_at, as activateProfileBoost sets it
//   claimDailyCoin, claimRatingReward   coin rewards
//   getCoinTransactions  the caller's ledger (class coin_transactions, kept by coins.addCoins)
// The payment gateway is not rebuilt. A payment is a `direct_payments` row (master key only) whose
// objectId is the gateway's Authority; its checkout URL points at this machine, and it stays unpaid
// (gateway_status 'unpaid') unless a test sets gateway_status 'paid' with the master key.
// A paid payment is credited once (status 'credited'), by whichever of verifyDirectPayment,
// verifyPendingDirectPayments or applyPurchase sees it first; applyPurchase answers the credit once
// (applied), a repeat is error 409.
'use strict';

const crypto = require('crypto');
const { MASTER, keyError, isBlank, getConfig, log } = require('./util');
const { findById, saveRow } = require('./store');
const { addCoins } = require('./coins');

const DAY_MS = 24 * 3600 * 1000;
const DEFAULT_DAILY_COINS = 5;
const DEFAULT_DAILY_THRESHOLD = 100; // no daily coins from this balance up
const DEFAULT_RATING_COINS = 15;
const STORES = ['bazaar', 'myket', 'direct'];

function caller(request) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
  return request.user.id;
}

function fail(key, text, extra) {
  return keyError(Parse.Error.SCRIPT_FAILED, key, text, extra);
}

/** The package sku of the config: {kind:'coins', coins, price_irr} or {kind:'subscription', days, price_irr}, or null. */
async function packageOf(sku) {
  const config = await getConfig();
  const find = key => (Array.isArray(config.get(key)) ? config.get(key) : []).find(p => p && p.id === sku);
  const coins = find('coin_packages_list');
  if (coins && Number.isInteger(coins.amount)) return { kind: 'coins', coins: coins.amount, price_irr: coins.price_irr || 0 };
  const sub = find('subscription_packages_list');
  if (sub && Number(sub.date) > 0) return { kind: 'subscription', days: Number(sub.date), price_irr: sub.price_irr || 0 };
  return null;
}

/** The caller's payment with this Authority, or undefined. */
async function paymentOf(me, authority) {
  if (isBlank(authority)) return undefined;
  const row = await findById('direct_payments', authority);
  return row && row.get('user') === me ? row : undefined;
}

/** Credits a paid payment once: coins to users.user_coins, or days of VIP. Returns {newAmount} or {expireDate}. */
async function credit(row) {
  if (row.get('status') !== 'credited') {
    // The app asks verifyDirectPayment and verifyPendingDirectPayments at once on its return from
    // the checkout: the first claim credits, another one reads what it credited.
    row.increment('credit_claims');
    await row.save(null, MASTER);
    if (row.get('credit_claims') === 1) await creditNow(row);
    else await row.fetch(MASTER);
  }
  return row.get('kind') === 'coins' ? { newAmount: row.get('new_amount') } : { expireDate: row.get('expire_date') };
}

async function creditNow(row) {
  const uid = row.get('user');
  if (row.get('kind') === 'coins') {
    row.set('new_amount', await addCoins(uid, row.get('coins'), 'purchase', `Coin package ${row.get('sku')}`));
  } else {
    const profile = await findById('users', uid);
    if (!profile) throw fail('BILLING_USER_NOT_FOUND', 'no profile');
    const current = profile.get('user_vip_expire_date');
    const from = current instanceof Date && current.getTime() > Date.now() ? current.getTime() : Date.now();
    const expireDate = new Date(from + row.get('days') * DAY_MS);
    profile.set('user_vip', true);
    profile.set('user_vip_expire_date', expireDate);
    await profile.save(null, MASTER);
    row.set('expire_date', expireDate);
  }
  row.set('status', 'credited');
  await row.save(null, MASTER);
  log(`[billing] ${row.id} credited to ${uid}: ${row.get('sku')}`);
}

/** The gateway's answer for a payment (the stand-in: only what a test set with the master key). */
function gatewayPaid(row) {
  return row.get('gateway_status') === 'paid';
}

/** requestDirectPayment {sku} -> {url, authority}: a new unpaid payment and its checkout URL on this machine. */
async function requestDirectPayment(request) {
  const me = caller(request);
  const { sku } = request.params;
  if (isBlank(sku)) throw fail('BILLING_SKU_REQUIRED', 'sku required');
  const pkg = await packageOf(sku);
  if (!pkg) throw fail('BILLING_PRICING_MISSING', `no package ${sku}`);
  const authority = crypto.randomUUID().replace(/-/g, '');
  const fields = Object.assign({ user: me, sku, status: 'pending', gateway_status: 'unpaid', applied: false }, pkg);
  await saveRow('direct_payments', authority, fields, { acl: new Parse.ACL() });
  const url = `${Parse.serverURL.replace(/\/parse\/?$/, '')}/checkout/${authority}?sku=${encodeURIComponent(sku)}`;
  log(`[billing] payment ${authority} for ${me}: ${sku}, checkout ${url}`);
  return { url, authority };
}

/** verifyDirectPayment {authority, sku} -> {success:true, newAmount|expireDate} once paid, else {success:false, status:'unpaid'}. */
async function verifyDirectPayment(request) {
  const me = caller(request);
  const row = await paymentOf(me, request.params.authority);
  if (!row) throw fail('BILLING_DIRECT_NOT_FOUND', 'payment not found');
  if (row.get('status') !== 'credited' && !gatewayPaid(row)) return { success: false, status: 'unpaid' };
  return Object.assign({ success: true }, await credit(row));
}

/** verifyPendingDirectPayments {} -> {checked, credited}: asks the gateway about each pending payment of the caller. */
async function verifyPendingDirectPayments(request) {
  const me = caller(request);
  const rows = await new Parse.Query('direct_payments').equalTo('user', me).equalTo('status', 'pending').find(MASTER);
  let credited = 0;
  for (const row of rows.filter(gatewayPaid)) {
    await credit(row);
    credited++;
  }
  return { checked: rows.length, credited };
}

/**
 * applyPurchase {store:'direct', sku, token:<authority>} -> {newAmount} or {expireDate}, once;
 * a repeat is error 409 (BILLING_ALREADY_VERIFIED).
 */
async function applyPurchase(request) {
  const me = caller(request);
  const { store, sku, token } = request.params;
  if (store !== 'direct') throw fail('BILLING_UNSUPPORTED_STORE', `store ${store} is not supported`);
  if (isBlank(sku)) throw fail('BILLING_SKU_REQUIRED', 'sku required');
  if (isBlank(token)) throw fail('BILLING_TOKEN_REQUIRED', 'token required');
  if (!(await findById('users', me))) throw fail('BILLING_USER_NOT_FOUND', 'no profile');
  const row = await paymentOf(me, token);
  if (!row) throw fail('BILLING_DIRECT_NOT_FOUND', 'payment not found');
  if (row.get('sku') !== sku) throw fail('BILLING_TOKEN_INVALID', 'the token is for another package');
  if (row.get('applied')) throw keyError(409, 'BILLING_ALREADY_VERIFIED', 'purchase already applied');
  if (row.get('status') !== 'credited' && !gatewayPaid(row)) throw fail('BILLING_PAYMENT_FAILED', 'the payment is not completed');
  const result = await credit(row);
  row.set('applied', true);
  await row.save(null, MASTER);
  return result;
}

/** reportBillingIssue {store, sku, token, description} -> {success, message}: kept in billing_reports. */
async function reportBillingIssue(request) {
  const me = caller(request);
  const { store, sku, token, description } = request.params;
  if (!STORES.includes(store)) throw fail('BILLING_UNSUPPORTED_STORE', `store ${store} is not supported`);
  if (isBlank(sku)) throw fail('BILLING_SKU_REQUIRED', 'sku required');
  if (isBlank(token)) throw fail('BILLING_TOKEN_REQUIRED', 'token required');
  const fields = { user: me, store, sku, token, description: typeof description === 'string' ? description : '', status: 'open' };
  const { object } = await saveRow('billing_reports', crypto.randomUUID(), fields, { acl: new Parse.ACL() });
  log(`[billing] report ${object.id} from ${me}: ${store} ${sku} ${token}`);
  return { success: true, message: 'Thank you. We will check this purchase and credit it if it was paid.' };
}

/** getActiveBoost {} -> {success, active, endsAt (ISO string or null)} */
async function getActiveBoost(request) {
  const me = caller(request);
  const profile = await findById('users', me);
  const ends = profile && profile.get('boost_ends_at');
  const active = ends instanceof Date && ends.getTime() > Date.now();
  return { success: true, active, endsAt: active ? ends.toISOString() : null };
}

/**
 * claimDailyCoin {} -> {success, newAmount}: config daily_coin_grant_amount (5) coins once a (UTC) day,
 * while config daily_coin_grant_enabled is true and the balance is below daily_coin_grant_threshold (100).
 */
async function claimDailyCoin(request) {
  const me = caller(request);
  const config = await getConfig();
  if (config.get('daily_coin_grant_enabled') !== true) throw fail('CLAIMS_DISABLED', 'daily coins are disabled');
  const profile = await findById('users', me);
  if (!profile) throw fail('BILLING_USER_NOT_FOUND', 'no profile');
  const today = new Date(Math.floor(Date.now() / DAY_MS) * DAY_MS);
  const claimed = await new Parse.Query('coin_transactions').equalTo('user', me).equalTo('type', 'daily_claim')
    .greaterThanOrEqualTo('createdAt', today).first(MASTER);
  if (claimed) throw fail('CLAIMS_ALREADY_CLAIMED', 'daily coins already claimed today');
  const threshold = Number(config.get('daily_coin_grant_threshold')) || DEFAULT_DAILY_THRESHOLD;
  if ((Number(profile.get('user_coins')) || 0) >= threshold) {
    throw fail('CLAIMS_ABOVE_THRESHOLD', 'you have enough coins', { threshold });
  }
  const amount = Number(config.get('daily_coin_grant_amount')) || DEFAULT_DAILY_COINS;
  const newAmount = await addCoins(me, amount, 'daily_claim', 'Daily coins');
  log(`[billing] daily coins for ${me}: +${amount}`);
  return { success: true, newAmount };
}

/** claimRatingReward {} -> {success, coinsGranted, newBalance}: config rating_reward_coins (15), once per user. */
async function claimRatingReward(request) {
  const me = caller(request);
  const config = await getConfig();
  if (config.get('rating_reward_enabled') === false) throw fail('CLAIMS_DISABLED', 'the rating reward is disabled');
  const profile = await findById('users', me);
  if (!profile) throw fail('BILLING_USER_NOT_FOUND', 'no profile');
  if (profile.get('rating_reward_claimed') === true) throw fail('CLAIMS_ALREADY_CLAIMED', 'already claimed');
  const coinsGranted = Number(config.get('rating_reward_coins')) || DEFAULT_RATING_COINS;
  profile.set('rating_reward_claimed', true);
  await profile.save(null, MASTER);
  const newBalance = await addCoins(me, coinsGranted, 'rating_reward', 'Rating reward');
  return { success: true, coinsGranted, newBalance };
}

/** getCoinTransactions {skip, limit} -> {success, currentBalance, hasMore, transactions:[{id, type, amount, balanceAfter, titleFa, descriptionFa, createdAt}]}, newest first. */
async function getCoinTransactions(request) {
  const me = caller(request);
  const skip = Math.max(0, Number(request.params.skip) || 0);
  const limit = Math.min(100, Math.max(1, Number(request.params.limit) || 20));
  const rows = await new Parse.Query('coin_transactions').equalTo('user', me).descending('createdAt')
    .skip(skip).limit(limit + 1).find(MASTER);
  const profile = await findById('users', me);
  return {
    success: true,
    currentBalance: profile ? Number(profile.get('user_coins')) || 0 : 0,
    hasMore: rows.length > limit,
    transactions: rows.slice(0, limit).map(r => ({
      id: r.id,
      type: r.get('type'),
      amount: r.get('amount'),
      balanceAfter: r.get('balance_after'),
      titleFa: r.get('title'),
      descriptionFa: r.get('description'),
      createdAt: r.createdAt,
    })),
  };
}

module.exports = {
  requestDirectPayment,
  verifyDirectPayment,
  verifyPendingDirectPayments,
  applyPurchase,
  reportBillingIssue,
  getActiveBoost,
  claimDailyCoin,
  claimRatingReward,
  getCoinTransactions,
};
