/*
 * Snapshots the inputs of a search as an immutable Identity made of eleven string fields and
 * decides whether results must be reloaded. shouldReload reloads when forced, when the chips were
 * reset, or when the last loaded Identity no longer equals the current one. withCoords turns
 * numeric coordinates into text, and withPreset overlays a preset's ages, location and sort onto
 * an existing snapshot. describeDifference and toString render snapshots as text.
 */
package com.talrivex.xcodedevelopers.Users;

import java.util.Objects;

/**
 * Decides whether the search results must be reloaded, by comparing the identity of the
 * last loaded search with the current one.
 */
public final class SearchReloadGate {

    /**
     * Holds only static members and the nested Identity type, so it is never instantiated.
     */
    private SearchReloadGate() {
    }

    /**
     * Immutable snapshot of the inputs that decide which users a search returns.
     */
    public static final class Identity {
        /**
         * Any field may be null, and Objects.equals treats two nulls as equal.
         */
        public final String gender;
        public final String agesMin;
        public final String agesMax;
        public final String location;
        public final String marital;
        public final String sexual;
        public final String seeking;
        public final String hasPhoto;
        public final String sortBy;
        /** Stringified coordinates, or null. */
        public final String lat;
        /**
         * Stringified like lat, or null.
         */
        public final String lng;

        public Identity(String gender, String agesMin, String agesMax, String location,
                        String marital, String sexual, String seeking, String hasPhoto,
                        String sortBy, String lat, String lng) {
            this.gender = gender;
            this.agesMin = agesMin;
            this.agesMax = agesMax;
            this.location = location;
            this.marital = marital;
            this.sexual = sexual;
            this.seeking = seeking;
            this.hasPhoto = hasPhoto;
            this.sortBy = sortBy;
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * Coordinates are compared as text produced by String.valueOf(Double); for example, 52.37
         * becomes "52.37". Any change in the printed digits, however small, counts as a different
         * identity and causes a reload.
         */
        public static Identity withCoords(String gender, String agesMin, String agesMax,
                                          String location, String marital, String sexual,
                                          String seeking, String hasPhoto, String sortBy,
                                          Double lat, Double lng) {
            return new Identity(gender, agesMin, agesMax, location, marital, sexual, seeking,
                    hasPhoto, sortBy, lat == null ? null : String.valueOf(lat),
                    lng == null ? null : String.valueOf(lng));
        }

        /** Copy with the preset's ages, location and sort; a null preset returns this. */
        public Identity withPreset(SearchPresetPolicy.PresetFilter preset) {
            if (preset == null) {
                return this;
            }
            // Keeps gender, marital, sexual, seeking, hasPhoto and the coordinates, and replaces
            // only the ages, location and sort.
            return new Identity(gender, preset.minAge, preset.maxAge, preset.location, marital,
                    sexual, seeking, hasPhoto, preset.sortBy, lat, lng);
        }

        /**
         * Unchanged fields add nothing, and a comma separates each changed field from the previous
         * one. For example, ageMin going from "16" to "18" appends ageMin:[16]->[18].
         */
        private static void appendLeg(StringBuilder sb, String name, String from, String to) {
            if (Objects.equals(from, to)) {
                return;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(name).append(":[").append(from).append("]->[").append(to).append(']');
        }

        /** One-line from->to diff of the changed fields, or "none". */
        public String describeDifference(Identity from) {
            // With no earlier snapshot there is nothing to compare, so "none" is returned.
            if (from == null) {
                return "none";
            }
            StringBuilder sb = new StringBuilder();
            appendLeg(sb, "gender", from.gender, gender);
            appendLeg(sb, "ageMin", from.agesMin, agesMin);
            appendLeg(sb, "ageMax", from.agesMax, agesMax);
            appendLeg(sb, "location", from.location, location);
            appendLeg(sb, "marital", from.marital, marital);
            appendLeg(sb, "sexual", from.sexual, sexual);
            appendLeg(sb, "seeking", from.seeking, seeking);
            appendLeg(sb, "photo", from.hasPhoto, hasPhoto);
            appendLeg(sb, "sort", from.sortBy, sortBy);
            appendLeg(sb, "lat", from.lat, lat);
            appendLeg(sb, "lng", from.lng, lng);
            // For example, a change from 16 to 18 in ageMin and from recent to online in sort
            // gives ageMin:[16]->[18],sort:[recent]->[online].
            return sb.length() == 0 ? "none" : sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Identity)) {
                return false;
            }
            Identity other = (Identity) o;
            // Compares all eleven fields. A new field must be added here, in hashCode,
            // describeDifference, toString and the constructors, or changes to it will not trigger
            // a reload.
            return Objects.equals(gender, other.gender)
                    && Objects.equals(agesMin, other.agesMin)
                    && Objects.equals(agesMax, other.agesMax)
                    && Objects.equals(location, other.location)
                    && Objects.equals(marital, other.marital)
                    && Objects.equals(sexual, other.sexual)
                    && Objects.equals(seeking, other.seeking)
                    && Objects.equals(hasPhoto, other.hasPhoto)
                    && Objects.equals(sortBy, other.sortBy)
                    && Objects.equals(lat, other.lat)
                    && Objects.equals(lng, other.lng);
        }

        @Override
        public int hashCode() {
            // Hashes the same eleven fields used by equals, so equal identities have equal hashes.
            return Objects.hash(gender, agesMin, agesMax, location, marital, sexual, seeking,
                    hasPhoto, sortBy, lat, lng);
        }

        /** Human-readable dump. */
        @Override
        public String toString() {
            return "gender=" + gender
                    + " ages=" + agesMin + "-" + agesMax
                    + " loc=" + location
                    + " marital=" + marital
                    + " sexual=" + sexual
                    + " seeking=" + seeking
                    + " photo=" + hasPhoto
                    + " sort=" + sortBy
                    + " geo=" + lat + "," + lng;
        }
    }

    /**
     * Reload when forced, when the chip selection was reset, or when the identity changed.
     */
    public static boolean shouldReload(Identity lastLoaded, Identity current,
                                       boolean forced, boolean chipReset) {
        // Either flag skips the comparison entirely.
        if (forced || chipReset) {
            return true;
        }
        // Two null snapshots count as equal and do not reload. A null last snapshot against a
        // non-null current one, as on a first load, does reload.
        return !Objects.equals(lastLoaded, current);
    }
}
