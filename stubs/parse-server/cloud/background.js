// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.11, §8).
// Background parts: crash reports arrive as a plain REST POST of CrashReport (Crash/ParseCrashSender,
// no session); a new report is readable with the master key only, like the other write-only classes.
'use strict';

function registerTriggers() {
  Parse.Cloud.beforeSave('CrashReport', req => {
    if (!req.original) req.object.setACL(new Parse.ACL());
  });
}

module.exports = { registerTriggers };
