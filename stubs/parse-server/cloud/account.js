// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.10, §4.2).
// Account settings (Settings/AccountSettingsViewModel, Start/AuthRepository) and the online users
// list (Users/OnlineUsersActivity):
//   updateUserLocation {lat, lng}: the place from geo.js's table, within the config's limits;
//   requestAccountDeletion / cancelAccountDeletion: hide the account until a purge date, or undo;
//   confirmAccountDeletion {code}: with the code requestOTP made for the account, the account ends;
//   getOnlineUsers {searchQuery, skip, limit}: users whose heartbeat says online.
// Support tickets (supports) and diagnostic logs (DiagnosticLogs with its ParseFile) are plain
// upsertObject rows (writes.js).
'use strict';

const { MASTER, derivedId, keyError, normalizeEmail, normalizePhone, isBlank, getConfig, log } = require('./util');
const { findById, saveRow } = require('./store');
const geo = require('./geo');

const E = Parse.Error;
const HOUR_MS = 60 * 60 * 1000;
const DAY_MS = 24 * HOUR_MS;
const DEFAULT_COOLDOWN_HOURS = 24;
const DEFAULT_MAX_PER_30D = 3;
const PURGE_AFTER_DAYS = 30;
const ONLINE_WINDOW_MS = 10 * 60 * 1000; // the heartbeat writes every 2 minutes
const MAX_CODE_ATTEMPTS = 5;

function requireUser(request) {
  if (!request.user) throw new E(E.INVALID_SESSION_TOKEN, 'Invalid session token');
  return request.user.id;
}

async function profileOf(uid) {
  const row = await findById('users', uid);
  if (!row) throw new E(E.OBJECT_NOT_FOUND, 'Profile not found');
  return row;
}

// ------------------------------------------------------------------------------ location

/**
 * updateUserLocation {lat, lng, requestId}: writes user_city, user_state, user_country,
 * user_location, user_latitude, user_longitude. One change per location_change_cooldown_hours
 * and location_change_max_per_30d changes per 30 days (config; defaults 24 and 3).
 * Result: {success: true, city, state, country, location}
 */
async function updateUserLocation(request) {
  const uid = requireUser(request);
  const config = await getConfig();
  if (config.get('location_update_enabled') === false) {
    throw keyError(E.SCRIPT_FAILED, 'LOCATION_UPDATE_DISABLED', 'Location updates are disabled');
  }
  const row = await profileOf(uid);
  const now = Date.now();
  const cooldownHours = Number(config.get('location_change_cooldown_hours') ?? DEFAULT_COOLDOWN_HOURS);
  const maxPer30d = Number(config.get('location_change_max_per_30d') ?? DEFAULT_MAX_PER_30D);
  const last = row.get('last_location_change_at');
  if (last instanceof Date && now - last.getTime() < cooldownHours * HOUR_MS) {
    const remainingHours = Math.ceil((cooldownHours * HOUR_MS - (now - last.getTime())) / HOUR_MS);
    throw keyError(E.SCRIPT_FAILED, 'LOCATION_COOLDOWN_ACTIVE', `You can change your location again in ${remainingHours} hours`, { remainingHours });
  }
  let windowStart = row.get('location_change_window_start');
  let count = Number(row.get('location_change_count')) || 0;
  if (!(windowStart instanceof Date) || now - windowStart.getTime() > 30 * DAY_MS) {
    windowStart = new Date(now);
    count = 0;
  }
  if (count >= maxPer30d) {
    throw keyError(E.SCRIPT_FAILED, 'LOCATION_MONTHLY_CAP', 'You have changed your location too many times this month');
  }

  const lat = Number(request.params.lat);
  const lng = Number(request.params.lng);
  const place = await geo.reverseGeocode({ params: { lat, lon: lng } }); // LOCATION_GEOCODE_FAILED
  const location = `${place.city}, ${place.province}`;
  await saveRow('users', uid, {
    user_city: place.city,
    user_state: place.province,
    user_country: place.country,
    user_location: location,
    user_latitude: String(lat),
    user_longitude: String(lng),
    last_location_change_at: new Date(now),
    location_change_window_start: windowStart,
    location_change_count: count + 1,
  });
  log(`[location req=${request.params.requestId}] ${uid} -> ${location}`);
  return { success: true, city: place.city, state: place.province, country: place.country, location };
}

// ------------------------------------------------------------------------------ hide and delete

/**
 * requestAccountDeletion {}: hides the account (show_profile "no") until pendingPurgeAt, 30 days on.
 * Result: {success: true, pendingPurgeAt: "YYYY-MM-DD"}
 */
async function requestAccountDeletion(request) {
  const uid = requireUser(request);
  const row = await profileOf(uid);
  const purgeAt = new Date(Date.now() + PURGE_AFTER_DAYS * DAY_MS);
  const fields = { pending_purge_at: purgeAt, deletion_requested_at: new Date(), show_profile: 'no' };
  if (!(row.get('pending_purge_at') instanceof Date)) fields.show_profile_before_hide = row.get('show_profile') || 'yes';
  await saveRow('users', uid, fields);
  log(`[account] ${uid} hidden until ${purgeAt.toISOString()}`);
  return { success: true, pendingPurgeAt: purgeAt.toISOString().slice(0, 10) };
}

/** cancelAccountDeletion {}: shows the account again as it was before. Result: {success: true} */
async function cancelAccountDeletion(request) {
  const uid = requireUser(request);
  const row = await profileOf(uid);
  if (row.get('pending_purge_at') instanceof Date) {
    await saveRow('users', uid, {
      pending_purge_at: null,
      deletion_requested_at: null,
      show_profile: row.get('show_profile_before_hide') || 'yes',
      show_profile_before_hide: null,
    });
    log(`[account] ${uid} shown again`);
  }
  return { success: true };
}

/**
 * confirmAccountDeletion {code}: the code requestOTP made for the account's e-mail (users.user_email)
 * or, without one, for its login number. The profile is marked deleted (deleted_at), the _User and
 * its sessions are removed. Result: {success: true, deletedAt: Date}
 */
async function confirmAccountDeletion(request) {
  const uid = requireUser(request);
  const row = await profileOf(uid);
  const email = normalizeEmail(row.get('user_email') || '');
  const key = email || normalizePhone(String(request.user.get('username') || ''));
  const codeRow = key && (await findById('OtpCode', derivedId('OtpCode', email ? 'email' : 'login', 'code', key)));
  const given = String(request.params.code || '').trim();
  if (!codeRow || codeRow.get('used') === true || isBlank(codeRow.get('code'))) {
    throw keyError(E.SCRIPT_FAILED, 'AUTH_NO_OTP', 'No verification code was requested for this account');
  }
  if ((codeRow.get('attempts') || 0) >= MAX_CODE_ATTEMPTS || !(codeRow.get('expiresAt') > new Date())) {
    throw keyError(E.SCRIPT_FAILED, 'AUTH_OTP_EXPIRED', 'Verification code has expired');
  }
  if (given !== codeRow.get('code')) {
    codeRow.increment('attempts');
    await codeRow.save(null, MASTER);
    throw keyError(E.SCRIPT_FAILED, 'AUTH_INVALID_OTP', 'Invalid or expired verification code');
  }
  codeRow.set('used', true);
  codeRow.set('usedAt', new Date());
  await codeRow.save(null, MASTER);

  const deletedAt = new Date();
  const fields = { deleted_at: deletedAt, user_status: 'offline', show_profile: 'no' };
  if (row.has('pending_purge_at')) fields.pending_purge_at = null; // an unset of a missing column fails on PostgreSQL
  await saveRow('users', uid, fields);
  const sessions = await new Parse.Query('_Session').equalTo('user', request.user).find(MASTER);
  await Parse.Object.destroyAll(sessions, MASTER);
  await request.user.destroy(MASTER);
  log(`[account] ${uid} deleted`);
  return { success: true, deletedAt };
}

// ------------------------------------------------------------------------------ online users

/**
 * getOnlineUsers {searchQuery, skip, limit}: users with user_status "online" and a heartbeat in the
 * last 10 minutes who show their status, newest first, the caller and deleted accounts left out;
 * searchQuery matches the name or the city (case-insensitive).
 * Result: {totalCount: String, users: [{objectId, user_uid, user_name, user_city, user_thumb, user_online}]}
 */
async function getOnlineUsers(request) {
  const uid = requireUser(request);
  const rows = await new Parse.Query('users')
    .equalTo('user_status', 'online')
    .greaterThanOrEqualTo('user_online', new Date(Date.now() - ONLINE_WINDOW_MS))
    .notEqualTo('objectId', uid)
    .doesNotExist('deleted_at')
    .descending('user_online')
    .limit(10000)
    .find(MASTER);
  // Filtered here: on PostgreSQL a condition on a key no row has yet (show_status) matches nothing.
  const text = String(request.params.searchQuery || '').trim().toLowerCase();
  const matches = r => [r.get('user_name'), r.get('user_city')].some(v => typeof v === 'string' && v.toLowerCase().includes(text));
  const shown = rows.filter(r => r.get('show_status') !== 'no' && (!text || matches(r)));
  const skip = Math.max(0, parseInt(request.params.skip, 10) || 0);
  const limit = Math.min(100, Math.max(1, parseInt(request.params.limit, 10) || 50));
  const users = shown.slice(skip, skip + limit).map(r => ({
    objectId: r.id,
    user_uid: r.get('user_uid') || r.id,
    user_name: r.get('user_name') || '',
    user_city: r.get('user_city') || '',
    user_thumb: r.get('user_thumb') || '',
    user_online: r.get('user_online').toISOString(),
  }));
  return { totalCount: String(shown.length), users };
}

module.exports = { updateUserLocation, requestAccountDeletion, cancelAccountDeletion, confirmAccountDeletion, getOnlineUsers };
