/*
 * Plugs ParseCrashSender into ACRA: the factory always reports itself enabled and builds a fresh
 * sender on each create call, ignoring the configuration.
 */
package com.talrivex.xcodedevelopers.Crash;

import android.content.Context;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class ParseCrashSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        return new ParseCrashSender();
    }

    @Override
    public boolean enabled(CoreConfiguration config) {
        return true;
    }
}
