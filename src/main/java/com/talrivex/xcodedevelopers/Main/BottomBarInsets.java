/*
 * Derives bottom padding from window insets; both helpers return the navigation bar's bottom
 * inset, in pixels.
 */
package com.talrivex.xcodedevelopers.Main;

import androidx.core.graphics.Insets;

public final class BottomBarInsets {
    private BottomBarInsets() {}

    public static int barBottomPadding(Insets navBarInsets) {
        return navBarInsets.bottom;
    }

    public static int rootBottomPadding(Insets rootInsets, Insets navBarInsets) {
        return navBarInsets.bottom;
    }
}
