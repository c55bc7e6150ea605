package com.talrivex.xcodedevelopers.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrivex.xcodedevelopers.Start.SignupRoutingPolicy.SplashDecision;

import org.junit.Test;

/** The routing and cooldown rules the splash and the sign-in screens decide by. */
public class SignInRulesTest {

    @Test
    public void splashDecisions() {
        assertEquals(SplashDecision.LOGOUT_TO_START, SignupRoutingPolicy.decideSplash(false, true, false, false, null));
        assertEquals(SplashDecision.SHOW_RETRY, SignupRoutingPolicy.decideSplash(false, false, true, true, "A"));
        assertEquals(SplashDecision.GO_MAIN, SignupRoutingPolicy.decideSplash(true, false, false, true, null));
        assertEquals(SplashDecision.GO_REGISTER, SignupRoutingPolicy.decideSplash(true, false, true, false, "A"));
        assertEquals(SplashDecision.GO_REGISTER, SignupRoutingPolicy.decideSplash(true, false, true, true, "  "));
        assertEquals(SplashDecision.GO_MAIN, SignupRoutingPolicy.decideSplash(true, false, true, true, "A"));
        // Continue offline only for a user known not to be new.
        assertTrue(SignupRoutingPolicy.shouldOfferOfflineContinue(false, true));
        assertFalse(SignupRoutingPolicy.shouldOfferOfflineContinue(false, false));
        // Sign-up keeps a profile that already has a name.
        assertTrue(SignupRoutingPolicy.shouldBlockOverwrite(true, "A"));
        assertFalse(SignupRoutingPolicy.shouldBlockOverwrite(true, " "));
    }

    @Test
    public void resendCooldownIsPerNumber() {
        OtpCooldownTracker tracker = new OtpCooldownTracker();
        tracker.noteSendAttempt("09120000001", 0);
        assertTrue(tracker.isCoolingDown("09120000001", 59_999));
        assertEquals(30_000, tracker.remainingMs("09120000001", 30_000));
        assertFalse(tracker.isCoolingDown("09120000001", 60_000));
        assertFalse(tracker.isCoolingDown("09120000002", 1_000));
    }
}
