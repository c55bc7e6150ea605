/*
 * Registers a broadcast receiver, choosing the three-argument overload only when zan.zaa() returns
 * true.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import unnamed.ContextUtils;

public final class zao extends ContextUtils {
    @ResultIgnorabilityUnspecified
    @Deprecated
    public static Intent zaa(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // zan.zaa() is evaluated twice here; the flags argument is 2 if the second call also
        // returns true, otherwise 0.
        return zan.zaa() ? context.registerReceiver(broadcastReceiver, intentFilter, true != zan.zaa() ? 0 : 2) : context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
