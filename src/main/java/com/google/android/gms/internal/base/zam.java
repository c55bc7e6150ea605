/*
 * Fixes the BoundedStore constructor argument at 10 for every instance.
 */
package com.google.android.gms.internal.base;

import unnamed.BoundedStore;

public final class zam extends BoundedStore {
    public zam() {
        super(10);
    }
}
