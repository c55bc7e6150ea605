// Cloud code of the local Parse Server. It stands in for the app's server side, which is not in
// this tree: one Parse.Cloud.define per function the client calls (names, parameters, result keys
// and error keys from notes/backend.md and the client code), doing plain work on the database.
//
//   writes.js  upsertObject, deleteObject (the generic write API) and the rows the server derives
//   auth.js    requestOTP, verifyOTP, requestFallbackCode, verifyFallbackSent, checkPasswordLogin,
//              loginWithPassword, setLoginPassword, assignPassword (+ receiveInboundSms, master only)
//   store.js, util.js  helpers
//
// Errors: new Parse.Error(code, '{"key":"SOME_KEY","error":"English text", ...}') as
// Extra/ErrorHelper.java reads them.
'use strict';

// The client picks objectIds; with this set, the SDK creates a new object that has an id by POST.
Parse.allowCustomObjectId = true;

const writes = require('./writes');
const auth = require('./auth');
const geo = require('./geo');
const account = require('./account');

Parse.Cloud.define('upsertObject', writes.upsertObject);
Parse.Cloud.define('deleteObject', writes.deleteObject);

Parse.Cloud.define('requestOTP', auth.requestOTP);
Parse.Cloud.define('verifyOTP', auth.verifyOTP);
Parse.Cloud.define('requestFallbackCode', auth.requestFallbackCode);
Parse.Cloud.define('verifyFallbackSent', auth.verifyFallbackSent);
Parse.Cloud.define('receiveInboundSms', auth.receiveInboundSms);
Parse.Cloud.define('checkPasswordLogin', auth.checkPasswordLogin);
Parse.Cloud.define('loginWithPassword', auth.loginWithPassword);
Parse.Cloud.define('setLoginPassword', auth.setLoginPassword);
Parse.Cloud.define('assignPassword', auth.assignPassword);

Parse.Cloud.define('reverseGeocode', geo.reverseGeocode);
Parse.Cloud.define('forwardGeocode', geo.forwardGeocode);

Parse.Cloud.define('updateUserLocation', account.updateUserLocation);
Parse.Cloud.define('requestAccountDeletion', account.requestAccountDeletion);
Parse.Cloud.define('cancelAccountDeletion', account.cancelAccountDeletion);
Parse.Cloud.define('confirmAccountDeletion', account.confirmAccountDeletion);
Parse.Cloud.define('getOnlineUsers', account.getOnlineUsers);

auth.registerTriggers();
require('./background').registerTriggers();
