/*
 * Contract for a single lookup of install referrer details, delivered through a callback either as
 * a Data result or as an unavailable signal.
 */
package com.talrivex.xcodedevelopers.Extra;

import android.content.Context;

public interface ReferrerReader {

    final class Data {
        public final String referrer;
        public final long clickTimestampMs;
        public final long installBeginTimestampMs;
        public final String appVersion;

        public Data(String referrer, long clickTimestampMs, long installBeginTimestampMs, String appVersion) {
            // Null strings become empty, so hasReferrer only needs to test for emptiness and
            // callers never see null string fields.
            this.referrer = referrer == null ? "" : referrer;
            this.clickTimestampMs = clickTimestampMs;
            this.installBeginTimestampMs = installBeginTimestampMs;
            this.appVersion = appVersion == null ? "" : appVersion;
        }

        public boolean hasReferrer() {
            return referrer != null && !referrer.isEmpty();
        }
    }

    interface Callback {
        void onResult(Data data);
        void onUnavailable();
    }

    void fetchOnce(Context context, Callback callback);
}
