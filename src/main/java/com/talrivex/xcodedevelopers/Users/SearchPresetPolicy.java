package com.talrivex.xcodedevelopers.Users;

/**
 * Resolves a search preset into the full query filter it implies.
 *
 * <ul>
 *   <li>{@link Preset#ONLINE}: widest window ({@code 16}-{@code 100}), no location,
 *       {@code sort_by=online}.</li>
 *   <li>{@link Preset#NEW}: widest window, no location, {@code sort_by=recent}.</li>
 *   <li>{@link Preset#SAME_AGE}: {@code testerAge -2..+2} (minimum clamped to {@code 16}),
 *       no location, {@code sort_by=recent}. A negative age returns {@code null}.</li>
 *   <li>{@link Preset#SAME_PROVINCE}: the tester's city, widest age window,
 *       {@code sort_by=recent}. A blank city returns {@code null}.</li>
 * </ul>
 */
public final class SearchPresetPolicy {

    public enum Preset {
        ONLINE,
        NEW,
        SAME_AGE,
        SAME_PROVINCE
    }

    public static final class PresetFilter {
        public final String minAge;
        public final String maxAge;
        public final String location;
        public final String sortBy;

        public PresetFilter(String minAge, String maxAge, String location, String sortBy) {
            this.minAge = minAge;
            this.maxAge = maxAge;
            this.location = location;
            this.sortBy = sortBy;
        }
    }

    private SearchPresetPolicy() {
    }

    /**
     * Returns the full query filter a preset implies, or {@code null} when the preset is
     * {@code null} or cannot produce a query from the given age or city.
     */
    public static PresetFilter resolve(Preset preset, int testerAge, String testerCity) {
        if (preset == null) {
            return null;
        }
        // The age bounds "16" and "100" match SearchFilterDerivation's defaults. An empty location
        // means no location filter.
        switch (preset) {
            case ONLINE:
                return new PresetFilter("16", "100", "", "online");
            case NEW:
                return new PresetFilter("16", "100", "", "recent");
            case SAME_AGE: {
                if (testerAge < 0) {
                    return null;
                }
                // Age 30 gives 28-32, and age 17 gives 16-19. The max is not raised, so age 10
                // gives 16-12.
                int min = Math.max(16, testerAge - 2);
                int max = testerAge + 2;
                return new PresetFilter(String.valueOf(min), String.valueOf(max), "", "recent");
            }
            case SAME_PROVINCE: {
                if (testerCity == null || testerCity.trim().isEmpty()) {
                    return null;
                }
                // The city is trimmed, so "  Rome " is sent as "Rome".
                return new PresetFilter("16", "100", testerCity.trim(), "recent");
            }
            // No enum value reaches this branch. It yields null like the other no-query cases.
            default:
                return null;
        }
    }
}
