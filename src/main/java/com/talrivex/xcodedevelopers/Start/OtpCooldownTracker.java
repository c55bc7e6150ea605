package com.talrivex.xcodedevelopers.Start;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks OTP-send cooldowns. Two modes:
 *  - Global mode: {@link #noteSendAttempt(long)} / {@link #isCoolingDown(long)}
 *    gate every phone identically.
 *  - Per-phone mode: {@link #noteSendAttempt(String, long)} / {@link #isCoolingDown(String, long)}
 *    keep an independent cooldown per number.
 *
 * Noting a per-phone send attempt also updates the global cooldown.
 */
public class OtpCooldownTracker {

    /**
     * One minute.
     */
    public static final long DEFAULT_COOLDOWN_MS = 60_000L;

    private final long cooldownMs;

    // Global state.
    private long coolingUntilMs = Long.MIN_VALUE;

    // Per-phone scheduled resend times; never read by the global methods.
    private final Map<String, Long> phoneCooldowns = new HashMap<>();

    public OtpCooldownTracker() {
        this(DEFAULT_COOLDOWN_MS);
    }

    public OtpCooldownTracker(long cooldownMs) {
        this.cooldownMs = cooldownMs;
    }

    // ── Global mode ────────────────────────────────────────────────────────

    public void noteSendAttempt(long nowMs) {
        // Example: a send at 1_000 with the default cooldown makes the global cooldown last until
        // 61_000.
        coolingUntilMs = nowMs + cooldownMs;
    }

    public boolean isCoolingDown(long nowMs) {
        return coolingUntilMs != Long.MIN_VALUE && nowMs < coolingUntilMs;
    }

    /**
     * Never negative: 0 before any send and after the cooldown ends. Example: at 31_000, 30_000
     * remains after a send at 1_000.
     */
    public long remainingMs(long nowMs) {
        if (coolingUntilMs == Long.MIN_VALUE) return 0;
        long remaining = coolingUntilMs - nowMs;
        return remaining > 0 ? remaining : 0;
    }

    // ── Per-phone mode ────────────────────────────────────────────────────

    public void noteSendAttempt(String phone, long nowMs) {
        // The global cooldown moves even for per-phone sends.
        noteSendAttempt(nowMs);
        // A null or empty number updates only the global cooldown.
        if (phone != null && !phone.isEmpty()) {
            phoneCooldowns.put(phone, nowMs + cooldownMs);
        }
    }

    public boolean isCoolingDown(String phone, long nowMs) {
        // A null or empty number falls back to the global cooldown; any other number ignores it,
        // so a send to one number does not block another.
        if (phone == null || phone.isEmpty()) return isCoolingDown(nowMs);
        Long until = phoneCooldowns.get(phone);
        return until != null && nowMs < until;
    }

    public long remainingMs(String phone, long nowMs) {
        if (phone == null || phone.isEmpty()) return remainingMs(nowMs);
        Long until = phoneCooldowns.get(phone);
        if (until == null) return 0;
        long remaining = until - nowMs;
        return remaining > 0 ? remaining : 0;
    }
}
