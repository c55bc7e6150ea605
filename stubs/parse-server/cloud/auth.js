// Stands in for the app's server side, which is not in this tree (see notes/backend.md §1.3, §4.1).
// Sign-in functions of Start/AuthRepository.java: OTP, SMS fallback and password login. Each
// success gives a real _Session token for a real _User (ParseUser.become accepts it); the _User
// objectId is the uid everywhere (users.objectId == users.user_uid == _User.objectId).
//
// SMS delivery is a service that is not rebuilt here. A code this server makes is kept
//   - in class OtpCode (master key only): {phone, purpose, code, issuedAt, expiresAt, attempts, used},
//     phone = +989XXXXXXXXX (or the lower-cased e-mail address), purpose = login | email | fallback;
//   - in the server log as a line "[OTP] <purpose> code for <phone>: <code> ...".
// An SMS the user sends for the fallback path is stood in for by class InboundSms
// (master key only): {from, body, receivedAt}, written with the master key (REST or the
// receiveInboundSms function).
'use strict';

const crypto = require('crypto');
const { MASTER, derivedId, keyError, newObjectId, asciiDigits, normalizePhone, normalizeEmail, isBlank, getConfig, log } = require('./util');
const { findById, saveRow, rest } = require('./store');

const E = Parse.Error;
const CODE_LENGTH = 4; // "verification code must be exactly 4 digits"
const FALLBACK_CODE_LENGTH = 6;
const OTP_TTL_MS = 5 * 60 * 1000;
const FALLBACK_TTL_MS = 15 * 60 * 1000;
const MAX_VERIFY_ATTEMPTS = 5; // wrong codes per issued code
const REQUEST_WINDOW_MS = 10 * 60 * 1000;
const MAX_REQUESTS_PER_WINDOW = 10; // codes per phone (and purpose) per window
const PASSWORD_MIN = 5;
const PASSWORD_MAX = 128;
const PASSWORD_FAIL_WINDOW_MS = 15 * 60 * 1000;
const MAX_PASSWORD_FAILS = 5;

// ------------------------------------------------------------------------------ errors

const err = {
  missing: text => keyError(E.VALIDATION_ERROR, 'AUTH_MISSING_PARAMS', text || 'Phone number and verification code are required'),
  invalidPhone: () => keyError(E.VALIDATION_ERROR, 'AUTH_INVALID_PHONE', 'Invalid Iranian phone number'),
  otpLength: () => keyError(E.VALIDATION_ERROR, 'AUTH_OTP_LENGTH', `Verification code must be exactly ${CODE_LENGTH} digits`),
  rateLimited: text => keyError(429, 'AUTH_RATE_LIMITED', text || 'Too many requests. Please try again later.'),
  noOtp: () => keyError(E.SCRIPT_FAILED, 'AUTH_NO_OTP', 'No verification code was requested for this number'),
  invalidOtp: () => keyError(E.SCRIPT_FAILED, 'AUTH_INVALID_OTP', 'Invalid or expired verification code'),
  otpExpired: () => keyError(E.SCRIPT_FAILED, 'AUTH_OTP_EXPIRED', 'Verification code has expired'),
  deactivated: () => keyError(E.SCRIPT_FAILED, 'AUTH_ACCOUNT_DEACTIVATED', 'This account is deactivated'),
  fallbackDisabled: () => keyError(E.SCRIPT_FAILED, 'AUTH_FALLBACK_DISABLED', 'SMS fallback sign-in is disabled'),
  fallbackNotReceived: () => keyError(E.SCRIPT_FAILED, 'AUTH_FALLBACK_NOT_RECEIVED', 'We have not received your SMS yet'),
  fallbackInvalid: text => keyError(E.SCRIPT_FAILED, 'AUTH_FALLBACK_INVALID', text || 'Invalid fallback code'),
  passwordLength: () => keyError(E.VALIDATION_ERROR, 'AUTH_PASSWORD_LENGTH', `Password must be ${PASSWORD_MIN} to ${PASSWORD_MAX} characters`, { min: PASSWORD_MIN, max: PASSWORD_MAX }),
  wrongPassword: () => keyError(E.OBJECT_NOT_FOUND, 'AUTH_WRONG_PASSWORD', 'Invalid phone number or password'),
  passwordLoginDisabled: () => keyError(E.SCRIPT_FAILED, 'AUTH_PASSWORD_LOGIN_DISABLED', 'Password sign-in is disabled'),
  passwordRateLimited: () => keyError(429, 'AUTH_PASSWORD_LOGIN_RATE_LIMITED', 'Too many requests. Too many failed password attempts, try again later.'),
  sessionRequired: () => new E(E.INVALID_SESSION_TOKEN, 'Invalid session token'),
};

function requirePhone(raw) {
  if (isBlank(raw)) throw err.missing('Phone number is required');
  const phone = normalizePhone(raw);
  if (!phone) throw err.invalidPhone();
  return phone;
}

function randomDigits(n) {
  let s = '';
  for (let i = 0; i < n; i++) s += String(crypto.randomInt(0, 10));
  return s;
}

// ------------------------------------------------------------------------------ codes (OtpCode)

function otpRowId(purpose, key) {
  return derivedId('OtpCode', purpose, 'code', key);
}

/** Makes a new code for purpose/key (replacing the previous one), within the request limit. */
async function issueCode(purpose, key, length, ttlMs, extra) {
  const id = otpRowId(purpose, key);
  const row = await findById('OtpCode', id);
  const now = new Date();
  let windowStart = row && row.get('windowStart');
  let windowCount = (row && row.get('windowCount')) || 0;
  if (!(windowStart instanceof Date) || now - windowStart > REQUEST_WINDOW_MS) {
    windowStart = now;
    windowCount = 0;
  }
  if (windowCount >= MAX_REQUESTS_PER_WINDOW) throw err.rateLimited('Too many requests. Please try again later.');
  const code = randomDigits(length);
  const expiresAt = new Date(now.getTime() + ttlMs);
  await saveRow(
    'OtpCode',
    id,
    Object.assign(
      { phone: key, purpose, code, issuedAt: now, expiresAt, attempts: 0, used: false, usedAt: null, windowStart, windowCount: windowCount + 1 },
      extra || {}
    ),
    { acl: new Parse.ACL() }
  );
  return { code, expiresAt };
}

// ------------------------------------------------------------------------------ users and sessions

async function findUserByPhone(phone) {
  return new Parse.Query(Parse.User).equalTo('username', phone).first(MASTER);
}

/** A users row with moderation_status "blocked" and last_moderation_action "deactivate". */
async function isDeactivated(uid) {
  const profile = await findById('users', uid);
  return !!profile && profile.get('moderation_status') === 'blocked' && profile.get('last_moderation_action') === 'deactivate';
}

/**
 * Signs the phone's user in, creating the _User on first sign-in (username = phone, a random
 * password nobody knows, isNewUser = true, loginPasswordSet = false). The session is made by
 * Parse Server itself (sign-up, or POST /loginAs with the master key) for the caller's
 * installation. Returns {sessionToken, userId, isNewUser}.
 */
async function signInPhone(phone, installationId, via) {
  const opts = Object.assign({ useMasterKey: true }, installationId ? { installationId } : {});
  let user = await findUserByPhone(phone);
  if (!user) {
    try {
      const res = await rest(
        'POST',
        'users',
        {
          objectId: newObjectId(),
          username: phone,
          password: crypto.randomBytes(24).toString('hex'),
          phone,
          isNewUser: true,
          loginPasswordSet: false,
        },
        opts
      );
      log(`[auth] new _User ${res.objectId} for ${phone} (${via})`);
      // A sign-up made with the master key gets no session unless the caller names an installation.
      const token = res.sessionToken || (await rest('POST', 'loginAs', { userId: res.objectId }, opts)).sessionToken;
      return { sessionToken: token, userId: res.objectId, isNewUser: true };
    } catch (e) {
      if (!(e && e.code === E.USERNAME_TAKEN)) throw e;
      user = await findUserByPhone(phone); // created by a concurrent sign-in
      if (!user) throw e;
    }
  }
  if (await isDeactivated(user.id)) throw err.deactivated();
  const res = await rest('POST', 'loginAs', { userId: user.id }, opts);
  log(`[auth] _User ${user.id} (${phone}) signed in (${via})`);
  return { sessionToken: res.sessionToken, userId: user.id, isNewUser: user.get('isNewUser') === true };
}

// ------------------------------------------------------------------------------ OTP

/**
 * requestOTP {phoneNumber}: makes a 4-digit code for the number (5 minutes). An e-mail address
 * in phoneNumber (account-deletion code, notes/backend.md §3.10) gets a code the same way.
 * Result: {success: true, expiresAt: Date, codeLength: 4}
 */
async function requestOTP(request) {
  const raw = request.params.phoneNumber;
  if (isBlank(raw)) throw err.missing('Phone number is required');
  if (String(raw).includes('@')) {
    const email = normalizeEmail(raw);
    if (!email) throw keyError(E.VALIDATION_ERROR, 'AUTH_INVALID_PHONE', 'Invalid email address');
    const { code, expiresAt } = await issueCode('email', email, CODE_LENGTH, OTP_TTL_MS, {
      requestedBy: request.user ? request.user.id : null,
    });
    log(`[OTP] email code for ${email}: ${code} (valid until ${expiresAt.toISOString()})`);
    return { success: true, expiresAt, codeLength: CODE_LENGTH };
  }
  const phone = requirePhone(raw);
  const user = await findUserByPhone(phone);
  if (user && (await isDeactivated(user.id))) throw err.deactivated();
  const { code, expiresAt } = await issueCode('login', phone, CODE_LENGTH, OTP_TTL_MS);
  log(`[OTP] login code for ${phone}: ${code} (valid until ${expiresAt.toISOString()})`);
  return { success: true, expiresAt, codeLength: CODE_LENGTH };
}

/**
 * verifyOTP {phoneNumber, code}: checks the last code made for the number, then signs in.
 * Result: {sessionToken: String, isNewUser: Boolean, userId: String}
 */
async function verifyOTP(request) {
  const { phoneNumber, code } = request.params;
  if (isBlank(phoneNumber) || isBlank(code)) throw err.missing();
  const phone = normalizePhone(String(phoneNumber));
  if (!phone) throw err.invalidPhone();
  const given = asciiDigits(String(code)).trim();
  if (!new RegExp(`^\\d{${CODE_LENGTH}}$`).test(given)) throw err.otpLength();

  const row = await findById('OtpCode', otpRowId('login', phone));
  if (!row || row.get('used') === true || isBlank(row.get('code'))) throw err.noOtp();
  if ((row.get('attempts') || 0) >= MAX_VERIFY_ATTEMPTS) throw err.rateLimited('Too many verification attempts. Request a new code.');
  if (!(row.get('expiresAt') > new Date())) throw err.otpExpired();
  if (given !== row.get('code')) {
    row.increment('attempts');
    await row.save(null, MASTER);
    throw err.invalidOtp();
  }
  row.set('used', true);
  row.set('usedAt', new Date());
  await row.save(null, MASTER);

  const s = await signInPhone(phone, request.installationId, 'otp');
  return { sessionToken: s.sessionToken, isNewUser: s.isNewUser, userId: s.userId };
}

// ------------------------------------------------------------------------------ SMS fallback

/**
 * requestFallbackCode {phoneNumber}: a code the user texts from that phone to the number in
 * config fallback_phone_number. Needs that config key (and fallback_auth_enabled not false).
 * Result: {code: String, fallbackPhoneNumber: String, expiresAt: Date}
 */
async function requestFallbackCode(request) {
  const phone = requirePhone(request.params.phoneNumber);
  const config = await getConfig();
  const to = config.get('fallback_phone_number');
  if (config.get('fallback_auth_enabled') === false || isBlank(to)) throw err.fallbackDisabled();
  const user = await findUserByPhone(phone);
  if (user && (await isDeactivated(user.id))) throw err.deactivated();
  const { code, expiresAt } = await issueCode('fallback', phone, FALLBACK_CODE_LENGTH, FALLBACK_TTL_MS);
  log(`[OTP] fallback code for ${phone}: ${code} (to be texted to ${to}; valid until ${expiresAt.toISOString()})`);
  return { code, fallbackPhoneNumber: String(to), expiresAt };
}

/**
 * verifyFallbackSent {phoneNumber, code}: signs in once an InboundSms from that phone containing
 * the code arrived after the code was made.
 * Result: {sessionToken: String, isNewUser: Boolean, userId: String}
 */
async function verifyFallbackSent(request) {
  const { phoneNumber, code } = request.params;
  if (isBlank(phoneNumber) || isBlank(code)) throw err.missing();
  const phone = normalizePhone(String(phoneNumber));
  if (!phone) throw err.invalidPhone();
  const given = asciiDigits(String(code)).trim();
  const row = await findById('OtpCode', otpRowId('fallback', phone));
  if (!row || row.get('used') === true || given !== row.get('code')) throw err.fallbackInvalid();
  if (!(row.get('expiresAt') > new Date())) throw err.fallbackInvalid('Fallback code has expired');

  const smsList = await new Parse.Query('InboundSms')
    .greaterThanOrEqualTo('createdAt', row.get('issuedAt'))
    .descending('createdAt')
    .limit(1000)
    .find(MASTER);
  const sms = smsList.find(m => normalizePhone(String(m.get('from') || '')) === phone && asciiDigits(String(m.get('body') || '')).includes(given));
  if (!sms) throw err.fallbackNotReceived();
  row.set('used', true);
  row.set('usedAt', new Date());
  await row.save(null, MASTER);
  sms.set('consumed', true);
  await sms.save(null, MASTER);

  const s = await signInPhone(phone, request.installationId, 'fallback');
  return { sessionToken: s.sessionToken, isNewUser: s.isNewUser, userId: s.userId };
}

/**
 * receiveInboundSms {from, body, to?} (master key only): what the SMS gateway would report for
 * an SMS the server's number received. Result: {success: true, objectId}
 */
async function receiveInboundSms(request) {
  if (!request.master) throw new E(E.OPERATION_FORBIDDEN, 'master key required');
  const { from, body, to } = request.params;
  if (isBlank(from) || typeof body !== 'string') throw new E(E.VALIDATION_ERROR, 'validation: from and body are required');
  const id = crypto.randomUUID();
  await saveRow('InboundSms', id, { from: String(from), body, to: isBlank(to) ? null : String(to), receivedAt: new Date() }, { acl: new Parse.ACL() });
  return { success: true, objectId: id };
}

// ------------------------------------------------------------------------------ passwords

/**
 * checkPasswordLogin {phoneNumber}
 * Result: {hasPassword: Boolean (a login password was set for this number), available: Boolean
 * (OTP sign-in is available; always true here)}
 */
async function checkPasswordLogin(request) {
  const phone = requirePhone(request.params.phoneNumber);
  const config = await getConfig();
  const user = await findUserByPhone(phone);
  const hasPassword = config.get('password_login_enabled') !== false && !!user && user.get('loginPasswordSet') === true;
  return { hasPassword, available: true };
}

const passwordFails = new Map(); // phone -> {count, since}

function passwordFailCount(phone) {
  const f = passwordFails.get(phone);
  if (!f || Date.now() - f.since > PASSWORD_FAIL_WINDOW_MS) return 0;
  return f.count;
}

function notePasswordFail(phone) {
  const n = passwordFailCount(phone);
  passwordFails.set(phone, { count: n + 1, since: n === 0 ? Date.now() : passwordFails.get(phone).since });
}

/**
 * loginWithPassword {phoneNumber, password}: Parse Server's own login (POST /login).
 * Result: {sessionToken: String, userId: String}
 */
async function loginWithPassword(request) {
  const { phoneNumber, password } = request.params;
  if (isBlank(phoneNumber) || isBlank(password)) throw err.missing('Phone number and password are required');
  const config = await getConfig();
  if (config.get('password_login_enabled') === false) throw err.passwordLoginDisabled();
  const phone = normalizePhone(String(phoneNumber));
  if (!phone) throw err.invalidPhone();
  if (passwordFailCount(phone) >= MAX_PASSWORD_FAILS) throw err.passwordRateLimited();

  const user = await findUserByPhone(phone);
  if (!user || user.get('loginPasswordSet') !== true) {
    notePasswordFail(phone);
    throw err.wrongPassword();
  }
  if (await isDeactivated(user.id)) throw err.deactivated();
  let res;
  try {
    res = await rest('POST', 'login', { username: phone, password: String(password) }, request.installationId ? { installationId: request.installationId } : {});
  } catch (e) {
    if (e && e.code === E.OBJECT_NOT_FOUND) {
      notePasswordFail(phone);
      throw err.wrongPassword();
    }
    throw e;
  }
  passwordFails.delete(phone);
  log(`[auth] _User ${res.objectId} (${phone}) signed in (password)`);
  return { sessionToken: res.sessionToken, userId: res.objectId };
}

async function setPasswordFor(request, password) {
  if (!request.user) throw err.sessionRequired();
  if (typeof password !== 'string' || password.length < PASSWORD_MIN || password.length > PASSWORD_MAX) throw err.passwordLength();
  const user = await new Parse.Query(Parse.User).equalTo('objectId', request.user.id).first(MASTER);
  if (!user) throw err.sessionRequired();
  user.setPassword(password);
  user.set('loginPasswordSet', true);
  await user.save(null, MASTER); // with the master key the caller's sessions stay valid
  log(`[auth] _User ${user.id} set a login password`);
  return { success: true };
}

/** setLoginPassword {password} (signed in). Result: {success: true} */
async function setLoginPassword(request) {
  return setPasswordFor(request, request.params.password);
}

/** assignPassword {newPassword} (signed in). Result: {success: true} */
async function assignPassword(request) {
  return setPasswordFor(request, request.params.newPassword);
}

// ------------------------------------------------------------------------------ protection

function registerTriggers() {
  // The code stores are readable and writable with the master key only.
  for (const cls of ['OtpCode', 'InboundSms']) {
    const masterOnly = req => {
      if (!req.master) throw new E(E.OPERATION_FORBIDDEN, 'Permission denied');
    };
    Parse.Cloud.beforeFind(cls, masterOnly);
    Parse.Cloud.beforeSave(cls, masterOnly);
    Parse.Cloud.beforeDelete(cls, masterOnly);
  }
  // A user may not change the fields this server keeps on _User; a password the user sets
  // through the SDK counts as a login password.
  Parse.Cloud.beforeSave(Parse.User, req => {
    if (req.master || !req.original) return;
    const u = req.object;
    for (const k of ['username', 'phone', 'isNewUser', 'loginPasswordSet']) {
      if (u.dirtyKeys().includes(k)) u.revert(k);
    }
    if (u.dirtyKeys().includes('password')) u.set('loginPasswordSet', true);
  });
}

module.exports = {
  requestOTP,
  verifyOTP,
  requestFallbackCode,
  verifyFallbackSent,
  receiveInboundSms,
  checkPasswordLogin,
  loginWithPassword,
  setLoginPassword,
  assignPassword,
  registerTriggers,
};
