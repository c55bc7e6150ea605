// Stands in for the app's server side, which is not in this tree (see notes/backend.md §4.2).
// Geocoding for sign-up (Start/RegisterActivity): a small table of Iranian province capitals
// shipped here, no network. Result keys as RegisterActivity reads them:
// {city, province, country, lat, lon}. No match: LOCATION_GEOCODE_FAILED.
'use strict';

const { keyError, isBlank } = require('./util');

const COUNTRY = 'Iran';
// [city, province, lat, lon]
const PLACES = [
  ['Tehran', 'Tehran', 35.6892, 51.389],
  ['Mashhad', 'Razavi Khorasan', 36.2605, 59.6168],
  ['Isfahan', 'Isfahan', 32.6546, 51.668],
  ['Karaj', 'Alborz', 35.8327, 50.9915],
  ['Shiraz', 'Fars', 29.5918, 52.5837],
  ['Tabriz', 'East Azerbaijan', 38.0962, 46.2738],
  ['Qom', 'Qom', 34.6416, 50.8746],
  ['Ahvaz', 'Khuzestan', 31.3183, 48.6706],
  ['Kermanshah', 'Kermanshah', 34.3142, 47.065],
  ['Urmia', 'West Azerbaijan', 37.5527, 45.0761],
  ['Rasht', 'Gilan', 37.2808, 49.5832],
  ['Zahedan', 'Sistan and Baluchestan', 29.4963, 60.8629],
  ['Kerman', 'Kerman', 30.2839, 57.0834],
  ['Hamadan', 'Hamadan', 34.7992, 48.5146],
  ['Yazd', 'Yazd', 31.8974, 54.3569],
  ['Ardabil', 'Ardabil', 38.2498, 48.2933],
  ['Bandar Abbas', 'Hormozgan', 27.1832, 56.2666],
  ['Arak', 'Markazi', 34.0917, 49.6892],
  ['Zanjan', 'Zanjan', 36.6736, 48.4787],
  ['Sanandaj', 'Kurdistan', 35.3219, 46.9862],
  ['Qazvin', 'Qazvin', 36.2688, 50.0041],
  ['Khorramabad', 'Lorestan', 33.4878, 48.3558],
  ['Gorgan', 'Golestan', 36.8427, 54.4439],
  ['Sari', 'Mazandaran', 36.5633, 53.0601],
  ['Bushehr', 'Bushehr', 28.9234, 50.8203],
  ['Birjand', 'South Khorasan', 32.8663, 59.2211],
  ['Bojnord', 'North Khorasan', 37.4747, 57.329],
  ['Ilam', 'Ilam', 33.6374, 46.4227],
  ['Shahrekord', 'Chaharmahal and Bakhtiari', 32.3256, 50.8644],
  ['Yasuj', 'Kohgiluyeh and Boyer-Ahmad', 30.6682, 51.588],
  ['Semnan', 'Semnan', 35.5769, 53.3921],
];
const MAX_DISTANCE_KM = 150;

const geocodeFailed = () => keyError(Parse.Error.SCRIPT_FAILED, 'LOCATION_GEOCODE_FAILED', 'Could not find this location');
const same = (a, b) => String(a).trim().toLowerCase() === String(b).trim().toLowerCase();
const place = p => ({ city: p[0], province: p[1], country: COUNTRY, lat: p[2], lon: p[3] });

function distanceKm(lat1, lon1, lat2, lon2) {
  const rad = d => (d * Math.PI) / 180;
  const a = Math.sin(rad(lat2 - lat1) / 2) ** 2 + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(rad(lon2 - lon1) / 2) ** 2;
  return 6371 * 2 * Math.asin(Math.sqrt(a));
}

/** reverseGeocode {lat, lon}: the nearest place within MAX_DISTANCE_KM. */
async function reverseGeocode(request) {
  const lat = Number(request.params.lat);
  const lon = Number(request.params.lon);
  if (!Number.isFinite(lat) || !Number.isFinite(lon)) throw geocodeFailed();
  let best = null;
  let bestKm = Infinity;
  for (const p of PLACES) {
    const km = distanceKm(lat, lon, p[2], p[3]);
    if (km < bestKm) [best, bestKm] = [p, km];
  }
  if (bestKm > MAX_DISTANCE_KM) throw geocodeFailed();
  return place(best);
}

/** forwardGeocode {address, city, province}: the city by name (in the province, when given). */
async function forwardGeocode(request) {
  const { city, province, address } = request.params;
  const name = !isBlank(city) ? city : String(address || '').split(',')[0];
  if (isBlank(name)) throw geocodeFailed();
  const p = PLACES.find(x => same(x[0], name) && (isBlank(province) || same(x[1], province)))
    || PLACES.find(x => same(x[0], name));
  if (!p) throw geocodeFailed();
  return place(p);
}

module.exports = { reverseGeocode, forwardGeocode };
