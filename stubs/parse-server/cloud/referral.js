// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.8, §4.6).
// Invites: each user's referral code (users.referral_code, made on the first getMyReferralStats)
// and the redemptions (class referrals, master key only). A redemption credits both users
// (config referral_inviter_coins 10, referral_invitee_coins 5) through coins.addCoins.
'use strict';

const crypto = require('crypto');
const { MASTER, keyError, isBlank, getConfig, log } = require('./util');
const { findById, saveRow } = require('./store');
const { addCoins } = require('./coins');

const CODE_CHARS = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
const DEFAULT_MAX_INVITES = 20;

function caller(request) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
  return request.user.id;
}

function fail(key, text, extra) {
  return keyError(Parse.Error.SCRIPT_FAILED, key, text, extra);
}

function configInt(config, key, fallback) {
  const n = config.get(key);
  return Number.isInteger(n) && n >= 0 ? n : fallback;
}

/**
 * The profile's referral code, made when it has none: 6 characters drawn from SHA-1(uid/n), the
 * first n whose code no one else has. The same uid gives the same code, so two calls at once agree.
 */
async function codeOf(profile) {
  for (let n = 0; isBlank(profile.get('referral_code')); n++) {
    const hash = crypto.createHash('sha1').update(`${profile.id}/${n}`).digest();
    const code = Array.from(hash.subarray(0, 6), b => CODE_CHARS[b % CODE_CHARS.length]).join('');
    if (!(await new Parse.Query('users').equalTo('referral_code', code).notEqualTo('objectId', profile.id).first(MASTER))) {
      profile.set('referral_code', code);
      await profile.save(null, MASTER);
    }
  }
  return profile.get('referral_code');
}

/** getMyReferralStats {} -> {referralCode, totalInvites, maxInvites, totalCoinsEarned} */
async function getMyReferralStats(request) {
  const me = caller(request);
  const config = await getConfig();
  const maxInvites = configInt(config, 'referral_max_invites', DEFAULT_MAX_INVITES);
  const profile = await findById('users', me);
  if (!profile) return { referralCode: '', totalInvites: 0, maxInvites, totalCoinsEarned: 0 };
  const invites = await new Parse.Query('referrals').equalTo('inviter', me).limit(1000).find(MASTER);
  return {
    referralCode: await codeOf(profile),
    totalInvites: invites.length,
    maxInvites,
    totalCoinsEarned: invites.reduce((sum, r) => sum + (r.get('inviter_coins') || 0), 0),
  };
}

/** applyReferral {refCode, deviceId} -> {success, inviterCoins, inviteeCoins}: the caller joined by refCode's invite. */
async function applyReferral(request) {
  const me = caller(request);
  const { refCode, deviceId } = request.params;
  const config = await getConfig();
  if (config.get('referral_enabled') === false) throw fail('REFERRAL_DISABLED', 'invites are disabled');
  if (isBlank(refCode)) throw fail('REF_CODE_REQUIRED', 'referral code required');
  if (isBlank(deviceId)) throw fail('REFERRAL_DEVICE_REQUIRED', 'device id required');
  if (!(await findById('users', me))) throw fail('DUMMY_ACCOUNT', 'complete your profile first');
  const inviter = await new Parse.Query('users').equalTo('referral_code', refCode.trim().toUpperCase()).first(MASTER);
  if (!inviter) throw fail('INVALID_REFERRAL_CODE', 'no such referral code');
  if (inviter.id === me) throw fail('SELF_REFERRAL', 'this is your own code');
  if (await new Parse.Query('referrals').equalTo('invitee', me).first(MASTER)) throw fail('ALREADY_REDEEMED', 'you already used an invite');
  if (await new Parse.Query('referrals').equalTo('device_id', deviceId).first(MASTER)) throw fail('DEVICE_ALREADY_USED', 'an invite was already used on this device');
  const maxInvites = configInt(config, 'referral_max_invites', DEFAULT_MAX_INVITES);
  if ((await new Parse.Query('referrals').equalTo('inviter', inviter.id).count(MASTER)) >= maxInvites) {
    throw fail('INVITER_CAP_REACHED', 'this code has been used too often', { maxInvites });
  }
  const inviterCoins = configInt(config, 'referral_inviter_coins', 10);
  const inviteeCoins = configInt(config, 'referral_invitee_coins', 5);
  await saveRow('referrals', crypto.randomUUID(),
    { inviter: inviter.id, invitee: me, device_id: deviceId, inviter_coins: inviterCoins, invitee_coins: inviteeCoins },
    { acl: new Parse.ACL() });
  await addCoins(inviter.id, inviterCoins, 'referral_reward', 'A friend joined by your invite');
  await addCoins(me, inviteeCoins, 'referral_reward', 'Welcome gift for joining by invite');
  log(`[referral] ${me} joined by ${inviter.id}'s code: +${inviterCoins} / +${inviteeCoins}`);
  return { success: true, inviterCoins, inviteeCoins };
}

module.exports = { getMyReferralStats, applyReferral };
