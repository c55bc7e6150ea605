// Stands in for the app's server side, which is not in this tree (see notes/backend.md §3.9, §4.7).
// App update check (Update/UpdateRepository): the releases are rows of class AppVersion, written
// by the operator (master key): {flavor, versionCode, versionName, apk (File) or apkUrl, storeUrl,
// forceUpdate, forceDirect, title, releaseNotes (Array of String)}. The APK can be uploaded to
// this server as a ParseFile (POST /parse/files/<name>) and set in `apk`; its URL is served.
'use strict';

const MASTER = { useMasterKey: true };

/**
 * checkAppUpdate {flavor, versionCode} → {updateAvailable: false} when no release of that flavor
 * has a higher versionCode; else the newest such release: {updateAvailable: true, versionCode,
 * versionName, apkUrl, storeUrl, forceUpdate, forceDirect, title, releaseNotes}. forceUpdate is
 * true when any release newer than the caller's is forced (the caller may not skip it).
 */
/** A file's public URL. A query in cloud code leaves the mount out ("undefined/files/..."). */
function fileUrl(file) {
  return `${Parse.serverURL}/files/${Parse.applicationId}/${encodeURIComponent(file.name())}`;
}

async function checkAppUpdate(req) {
  const current = Number(req.params.versionCode) || 0;
  const q = new Parse.Query('AppVersion');
  q.equalTo('flavor', String(req.params.flavor || ''));
  q.greaterThan('versionCode', current);
  q.descending('versionCode');
  q.limit(1000);
  const newer = await q.find(MASTER);
  if (newer.length === 0) return { updateAvailable: false };

  const latest = newer[0];
  const apk = latest.get('apk');
  return {
    updateAvailable: true,
    versionCode: latest.get('versionCode'),
    versionName: latest.get('versionName') || '',
    apkUrl: apk ? fileUrl(apk) : latest.get('apkUrl') || '',
    storeUrl: latest.get('storeUrl') || '',
    forceUpdate: newer.some(v => v.get('forceUpdate') === true),
    forceDirect: latest.get('forceDirect') === true,
    title: latest.get('title') || '',
    releaseNotes: latest.get('releaseNotes') || [],
  };
}

module.exports = { checkAppUpdate };
