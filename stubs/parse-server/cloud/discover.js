// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.3, §3.7,
// §4.2, §4.3, §4.5). Discovery and its neighbours:
//   discoverUsers         the Discover deck (source "swipe") and the Search grid (source "search")
//   reportUser            a report of another user, kept in class `reports` (master key only)
//   getBoostQuote, activateProfileBoost   a profile boost paid with coins (users.user_coins)
// A boost is kept on the booster's `users` row: boost_ends_at (Date), boost_cities (Array of
// String, empty = all cities). Search puts active boosts on top of its first page (is_paid_boost).
'use strict';

const { MASTER, derivedId, keyError, isBlank, pointer, getConfig, log } = require('./util');
const { findById, saveRow } = require('./store');

const E = Parse.Error;

// Keys of a discover row (Profile/ProfileClass.java): the profile fields a card or grid cell shows.
const ROW_FIELDS = [
  'user_uid', 'user_name', 'user_gender', 'user_image', 'user_thumb', 'user_cover', 'user_about',
  'user_birthage', 'user_city', 'user_state', 'user_country', 'user_latitude', 'user_longitude',
  'user_status', 'user_online', 'user_verified', 'user_premium', 'user_vip', 'user_vip_expire_date',
];
const GENDERS = { MALE: 'MAN', FEMALE: 'WOMAN' };
const MAX_INJECTED = 3; // paid boosts on top of the first Search page
const DEFAULT_PRICE_PER_HOUR = 20;
const DEFAULT_MAX_HOURS = 12;

function requireUser(request) {
  if (!request.user) throw new E(E.INVALID_SESSION_TOKEN, 'Invalid session token');
  return request.user.id;
}

function hasImage(v) {
  return typeof v === 'string' && v.trim() !== '' && v !== 'image';
}

function isAny(v) {
  return isBlank(v) || ['ANY', 'ANYWHERE'].includes(String(v).trim().toUpperCase());
}

function isVip(row) {
  const expire = row && row.get('user_vip_expire_date');
  return !!row && row.get('user_vip') === true && expire instanceof Date && expire.getTime() > Date.now();
}

/** Values of `field` in the caller's nested rows of `collection` (users/<uid>/<collection>). */
async function nestedTargets(collection, field, uid) {
  const rows = await new Parse.Query(collection).equalTo('parentObject', pointer('users', uid)).select(field).findAll(MASTER);
  return rows.map(r => r.get(field)).filter(v => typeof v === 'string');
}

/** Users who blocked `uid` (owners of user_blocks rows naming uid). */
async function blockedBy(uid) {
  const rows = await new Parse.Query('user_blocks').equalTo('user_block', uid).findAll(MASTER);
  return rows.map(r => r.get('parentObject') && r.get('parentObject').id).filter(Boolean);
}

function distanceKm(lat1, lng1, lat2, lng2) {
  const rad = d => (d * Math.PI) / 180;
  const a = Math.sin(rad(lat2 - lat1) / 2) ** 2 + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(rad(lng2 - lng1) / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(a));
}

/** The row filters of §4.2 but location and paging: gender, age, axes, photo, dummy, distance. */
function matchesFilters(row, p) {
  const want = GENDERS[String(p.gender || '').toUpperCase()];
  if (want && row.get('user_gender') !== want) return false;
  const age = parseInt(row.get('user_birthage'), 10);
  if (Number.isFinite(age)) {
    if (Number.isFinite(Number(p.minAge)) && age < Number(p.minAge)) return false;
    if (Number.isFinite(Number(p.maxAge)) && age > Number(p.maxAge)) return false;
  }
  for (const axis of ['marital', 'sexual', 'seeking']) {
    if (!isAny(p[axis]) && row.get(`user_${axis}`) !== p[axis]) return false;
  }
  if ((p.excludeNoImage === true || String(p.has_photo).toLowerCase() === 'yes') && !hasImage(row.get('user_image'))) return false;
  if (p.excludeDummy === true && row.get('user_dummy') === 'yes') return false;
  if (Number(p.maxDistanceKm) > 0 && typeof p.lat === 'number' && typeof p.lng === 'number') {
    const lat = parseFloat(row.get('user_latitude'));
    const lng = parseFloat(row.get('user_longitude'));
    if (!Number.isFinite(lat) || !Number.isFinite(lng) || (lat === 0 && lng === 0)) return false;
    if (distanceKm(p.lat, p.lng, lat, lng) > Number(p.maxDistanceKm)) return false;
  }
  return true;
}

function matchesLocation(row, location) {
  if (isAny(location)) return true;
  const want = String(location).trim().toLowerCase();
  return [row.get('user_state'), row.get('user_city')].some(v => typeof v === 'string' && v.trim().toLowerCase() === want);
}

/** Sort key: last presence (user_online, "online") or sign-up ("recent"); ties by objectId. */
function sortTime(row, sortBy) {
  const d = sortBy === 'online' ? row.get('user_online') : row.createdAt;
  return d instanceof Date ? d.getTime() : 0;
}

function compareRows(a, b, sortBy) {
  const t = sortTime(b, sortBy) - sortTime(a, sortBy);
  return t !== 0 ? t : a.id < b.id ? 1 : a.id > b.id ? -1 : 0;
}

/** The row as the client maps it: plain values, dates as ISO strings (notes/backend.md §3.3). */
function toRow(row, extra) {
  const out = { objectId: row.id };
  for (const k of ROW_FIELDS) {
    const v = row.get(k);
    if (v === undefined || v === null) continue;
    out[k] = v instanceof Date ? v.toISOString() : v;
  }
  if (isBlank(out.user_uid)) out.user_uid = row.id;
  return Object.assign(out, extra || {});
}

function displayPhoto(row) {
  const keys = ['user_image', 'user_thumb', 'user_cover'].concat([1, 2, 3, 4, 5, 6, 7, 8].map(i => `user_cover${i}`));
  const k = keys.find(key => hasImage(row.get(key)) && row.get(key) !== 'thumb' && row.get(key) !== 'cover');
  return k ? row.get(k) : undefined;
}

/**
 * discoverUsers {gender, minAge, maxAge, locationString, lat?, lng?, maxDistanceKm, marital, sexual,
 *   seeking, excludeNoImage, excludeDummy, has_photo, sort_by, source, contract, sort_anchor?,
 *   sort_anchor_id?, skip, limit, injected_snapshot?}
 * Result: an array of rows (objectId, user_uid, profile fields; search rows also is_liked,
 * display_photo, and is_paid_boost on the boosted rows put on top of the first page).
 * Excludes the caller, users blocked either way, hidden or deleted profiles; "swipe" also users the
 * caller already liked or noped. Paging: after (sort_anchor, sort_anchor_id) when the sort is
 * "online" and an anchor is sent, else `skip` rows. Error 403 for "search" when config
 * vip_system_enabled is on and the caller has no valid subscription.
 */
async function discoverUsers(request) {
  const me = requireUser(request);
  const p = request.params || {};
  const source = p.source === 'search' ? 'search' : 'swipe';
  const sortBy = p.sort_by === 'online' ? 'online' : 'recent';
  const limit = Math.max(1, Math.min(100, parseInt(p.limit, 10) || 20));
  const skip = Math.max(0, parseInt(p.skip, 10) || 0);

  if (source === 'search' && (await getConfig()).get('vip_system_enabled') === true) {
    if (!isVip(await findById('users', me))) {
      throw keyError(403, 'SEARCH_VIP_REQUIRED', 'Search needs a subscription');
    }
  }

  const excluded = new Set([me, ...(await nestedTargets('user_blocks', 'user_block', me)), ...(await blockedBy(me))]);
  const liked = new Set(await nestedTargets('user_likes', 'user_likes', me));
  if (source === 'swipe') {
    liked.forEach(uid => excluded.add(uid));
    (await nestedTargets('user_nopes', 'user_nopes', me)).forEach(uid => excluded.add(uid));
  }

  // Filtered here, not in the query: Postgres answers no rows for a field no row has yet.
  const all = await new Parse.Query('users').findAll(MASTER);
  const candidates = all.filter(
    r => !excluded.has(r.id) && !excluded.has(r.get('user_uid')) && r.get('show_profile') !== 'no' && !r.get('deleted_at') && matchesFilters(r, p)
  );
  const uidOf = r => r.get('user_uid') || r.id;

  // Search: active paid boosts go on top of the first page; later pages leave out those shown there.
  let injected = [];
  const firstPage = skip === 0 && isBlank(p.sort_anchor);
  if (source === 'search' && firstPage) {
    const now = Date.now();
    const loc = isAny(p.locationString) ? null : String(p.locationString).trim().toLowerCase();
    injected = candidates
      .filter(r => r.get('boost_ends_at') instanceof Date && r.get('boost_ends_at').getTime() > now)
      .filter(r => {
        const cities = Array.isArray(r.get('boost_cities')) ? r.get('boost_cities') : [];
        return cities.length === 0 || (loc && cities.some(c => String(c).trim().toLowerCase() === loc));
      })
      .sort((a, b) => compareRows(a, b, 'online'))
      .slice(0, Math.min(MAX_INJECTED, limit));
  }
  const shownOnTop = new Set(firstPage ? injected.map(uidOf) : Array.isArray(p.injected_snapshot) ? p.injected_snapshot : []);

  let rows = candidates
    .filter(r => !shownOnTop.has(uidOf(r)) && matchesLocation(r, p.locationString))
    .sort((a, b) => compareRows(a, b, sortBy));
  const anchorTime = Date.parse(p.sort_anchor);
  if (sortBy === 'online' && Number.isFinite(anchorTime) && !isBlank(p.sort_anchor_id)) {
    const anchorId = String(p.sort_anchor_id);
    rows = rows.filter(r => {
      const t = sortTime(r, 'online');
      return t < anchorTime || (t === anchorTime && r.id < anchorId);
    });
  } else {
    rows = rows.slice(skip);
  }
  rows = rows.slice(0, limit - injected.length);

  const shape = (r, extra) =>
    source === 'search' ? toRow(r, Object.assign({ is_liked: liked.has(uidOf(r)), display_photo: displayPhoto(r) }, extra)) : toRow(r, extra);
  const out = injected.map(r => shape(r, { is_paid_boost: true })).concat(rows.map(r => shape(r)));
  log(`[discoverUsers] ${source} for ${me}: ${out.length} rows (${injected.length} boosted), skip=${skip}, anchor=${p.sort_anchor || '-'}`);
  return out;
}

/**
 * reportUser {report_user, report_userby, reason, report_text?, reported_at?}
 * Keeps one `reports` row per reporter and reported user; the reporter is the caller.
 * Result: {success: true, reportId}
 * Errors: REPORT_PARAMS_REQUIRED, REPORT_SELF, REPORT_AI_PERSONA (a dummy profile), REPORT_DUPLICATE.
 */
async function reportUser(request) {
  const me = requireUser(request);
  const p = request.params || {};
  const target = p.report_user;
  if (isBlank(target) || typeof target !== 'string' || (isBlank(p.reason) && isBlank(p.report_text))) {
    throw keyError(E.VALIDATION_ERROR, 'REPORT_PARAMS_REQUIRED', 'The reported user and a reason are required');
  }
  if (target === me) throw keyError(E.VALIDATION_ERROR, 'REPORT_SELF', 'You cannot report yourself');
  const profile = await findById('users', target);
  if (!profile) throw new E(E.OBJECT_NOT_FOUND, 'No such user');
  if (profile.get('user_dummy') === 'yes') throw keyError(E.SCRIPT_FAILED, 'REPORT_AI_PERSONA', 'This profile cannot be reported');
  const id = derivedId('users', target, 'reports', me);
  if (await findById('reports', id)) throw keyError(E.DUPLICATE_VALUE, 'REPORT_DUPLICATE', 'You already reported this user');
  await saveRow(
    'reports',
    id,
    {
      report_user: target,
      report_userby: me,
      reason: String(p.reason || ''),
      report_text: typeof p.report_text === 'string' ? p.report_text : '',
      reported_at: p.reported_at instanceof Date ? p.reported_at : new Date(),
    },
    { acl: new Parse.ACL() }
  );
  log(`[reportUser] ${me} reported ${target}: ${p.reason}`);
  return { success: true, reportId: id };
}

async function boostSettings() {
  const config = await getConfig();
  const num = (k, d) => (typeof config.get(k) === 'number' ? config.get(k) : d);
  return {
    enabled: config.get('boost_enabled') === true,
    pricePerHour: num('boost_price_coins_per_hour', DEFAULT_PRICE_PER_HOUR),
    maxHours: Math.max(1, num('boost_max_hours', DEFAULT_MAX_HOURS)),
    citiesEnabled: config.get('boost_cities_enabled') !== false,
  };
}

function checkHours(hours, s) {
  if (!Number.isInteger(hours) || hours < 1 || hours > s.maxHours) {
    throw keyError(E.VALIDATION_ERROR, 'BOOST_INVALID_DURATION', `A boost lasts 1 to ${s.maxHours} hours`, { maxHours: s.maxHours });
  }
}

/**
 * getBoostQuote {hours}
 * Result: {success: true, hours, total, pricePerHour, maxHours, citiesEnabled}; price from config
 * boost_price_coins_per_hour (20), boost_max_hours (12), boost_cities_enabled (on).
 */
async function getBoostQuote(request) {
  requireUser(request);
  const s = await boostSettings();
  const hours = Number(request.params && request.params.hours);
  checkHours(hours, s);
  return { success: true, hours, total: hours * s.pricePerHour, pricePerHour: s.pricePerHour, maxHours: s.maxHours, citiesEnabled: s.citiesEnabled };
}

/**
 * activateProfileBoost {hours, cities: [String] (empty = all cities), expectedTotal}
 * Takes the quoted total from users.user_coins and boosts the caller's profile for `hours`.
 * An active boost is not charged again: {success: true, endsAt, alreadyActive: true}.
 * Result: {success: true, endsAt: ISO string, alreadyActive: false, total, newBalance}
 * Errors: BOOST_DISABLED (config boost_enabled not true), BOOST_INVALID_DURATION{maxHours},
 * BOOST_CITIES_DISABLED, BOOST_INVALID_CITIES, BOOST_PRICE_CHANGED, BOOST_INELIGIBLE_PROFILE (no
 * profile photo), BOOST_INSUFFICIENT_COINS.
 */
async function activateProfileBoost(request) {
  const me = requireUser(request);
  const p = request.params || {};
  const s = await boostSettings();
  if (!s.enabled) throw keyError(E.SCRIPT_FAILED, 'BOOST_DISABLED', 'Boost is not available');
  const hours = Number(p.hours);
  checkHours(hours, s);
  const cities = p.cities === undefined || p.cities === null ? [] : p.cities;
  if (!Array.isArray(cities) || cities.some(c => typeof c !== 'string' || isBlank(c))) {
    throw keyError(E.VALIDATION_ERROR, 'BOOST_INVALID_CITIES', 'Cities must be a list of city names');
  }
  if (cities.length && !s.citiesEnabled) throw keyError(E.SCRIPT_FAILED, 'BOOST_CITIES_DISABLED', 'City placement is not available');
  const total = hours * s.pricePerHour;
  if (Number(p.expectedTotal) !== total) {
    throw keyError(E.SCRIPT_FAILED, 'BOOST_PRICE_CHANGED', 'The price has changed', { total });
  }

  const row = await findById('users', me);
  if (!row || !hasImage(row.get('user_image'))) {
    throw keyError(E.SCRIPT_FAILED, 'BOOST_INELIGIBLE_PROFILE', 'Add a profile photo to boost your profile');
  }
  const ends = row.get('boost_ends_at');
  if (ends instanceof Date && ends.getTime() > Date.now()) {
    return { success: true, endsAt: ends.toISOString(), alreadyActive: true };
  }
  const coins = Number(row.get('user_coins')) || 0;
  if (coins < total) {
    throw keyError(E.SCRIPT_FAILED, 'BOOST_INSUFFICIENT_COINS', 'Not enough coins', { required: total, balance: coins });
  }
  const endsAt = new Date(Date.now() + hours * 3600 * 1000);
  row.increment('user_coins', -total);
  row.set('boost_ends_at', endsAt);
  row.set('boost_cities', cities.map(c => c.trim()));
  await row.save(null, MASTER);
  if (row.get('user_coins') < 0) {
    // Another charge landed at the same time: give this one back.
    row.increment('user_coins', total);
    row.set('boost_ends_at', ends || null);
    await row.save(null, MASTER);
    throw keyError(E.SCRIPT_FAILED, 'BOOST_INSUFFICIENT_COINS', 'Not enough coins', { required: total, balance: coins });
  }
  log(`[activateProfileBoost] ${me}: ${hours} h, cities=${JSON.stringify(cities)}, -${total} coins, ends ${endsAt.toISOString()}`);
  return { success: true, endsAt: endsAt.toISOString(), alreadyActive: false, total, newBalance: row.get('user_coins') };
}

module.exports = { discoverUsers, reportUser, getBoostQuote, activateProfileBoost };
