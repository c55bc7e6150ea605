// Cloud code of the local Parse Server. It stands in for the app's server side, which is not in
// this tree: one Parse.Cloud.define per function the client calls (names, parameters, result keys
// and error keys from notes/backend.md and the client code), doing plain work on the database.
//
//   writes.js  upsertObject, deleteObject (the generic write API) and the rows the server derives
//   auth.js    requestOTP, verifyOTP, requestFallbackCode, verifyFallbackSent, checkPasswordLogin,
//              loginWithPassword, setLoginPassword, assignPassword (+ receiveInboundSms, master only)
//   chat.js    deleteMessageForMe, requestConversationDelete, sendTyping, checkTyping,
//              getVoiceQuotaStatus, getSystemBotId
//   coins.js   sendCoinEnvelope, claimCoinEnvelope, requestCoins, payCoinRequest
//   billing.js requestDirectPayment, verifyDirectPayment, verifyPendingDirectPayments, applyPurchase,
//              reportBillingIssue, getActiveBoost, claimDailyCoin, claimRatingReward, getCoinTransactions
//   referral.js applyReferral, getMyReferralStats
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
const billing = require('./billing');
const referral = require('./referral');
const chat = require('./chat');
const coins = require('./coins');
const discover = require('./discover');
const update = require('./update');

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
Parse.Cloud.define('deleteMessageForMe', chat.deleteMessageForMe);
Parse.Cloud.define('requestConversationDelete', chat.requestConversationDelete);
Parse.Cloud.define('sendTyping', chat.sendTyping);
Parse.Cloud.define('checkTyping', chat.checkTyping);
Parse.Cloud.define('getVoiceQuotaStatus', chat.getVoiceQuotaStatus);
Parse.Cloud.define('getSystemBotId', chat.getSystemBotId);
Parse.Cloud.define('requestDirectPayment', billing.requestDirectPayment);
Parse.Cloud.define('verifyDirectPayment', billing.verifyDirectPayment);
Parse.Cloud.define('verifyPendingDirectPayments', billing.verifyPendingDirectPayments);
Parse.Cloud.define('applyPurchase', billing.applyPurchase);
Parse.Cloud.define('reportBillingIssue', billing.reportBillingIssue);
Parse.Cloud.define('getActiveBoost', billing.getActiveBoost);
Parse.Cloud.define('claimDailyCoin', billing.claimDailyCoin);
Parse.Cloud.define('claimRatingReward', billing.claimRatingReward);
Parse.Cloud.define('getCoinTransactions', billing.getCoinTransactions);
Parse.Cloud.define('applyReferral', referral.applyReferral);
Parse.Cloud.define('getMyReferralStats', referral.getMyReferralStats);
Parse.Cloud.define('sendCoinEnvelope', coins.sendCoinEnvelope);
Parse.Cloud.define('claimCoinEnvelope', coins.claimCoinEnvelope);
Parse.Cloud.define('requestCoins', coins.requestCoins);
Parse.Cloud.define('payCoinRequest', coins.payCoinRequest);
Parse.Cloud.define('discoverUsers', discover.discoverUsers);
Parse.Cloud.define('reportUser', discover.reportUser);
Parse.Cloud.define('getBoostQuote', discover.getBoostQuote);
Parse.Cloud.define('activateProfileBoost', discover.activateProfileBoost);
Parse.Cloud.define('checkAppUpdate', update.checkAppUpdate);

Parse.Cloud.define('updateUserLocation', account.updateUserLocation);
Parse.Cloud.define('requestAccountDeletion', account.requestAccountDeletion);
Parse.Cloud.define('cancelAccountDeletion', account.cancelAccountDeletion);
Parse.Cloud.define('confirmAccountDeletion', account.confirmAccountDeletion);
Parse.Cloud.define('getOnlineUsers', account.getOnlineUsers);

auth.registerTriggers();
require('./background').registerTriggers();
