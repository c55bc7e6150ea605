package com.talrivex.xcodedevelopers.Main;

import unnamed.BarInsets;

/**
 * Both paddings come only from the navigation bar's bottom inset.
 */
public final class BottomBarInsets {
    private BottomBarInsets() {}

    public static int barBottomPadding(BarInsets navBarInsets) {
        return navBarInsets.bottom;
    }

    public static int rootBottomPadding(BarInsets rootInsets, BarInsets navBarInsets) {
        return navBarInsets.bottom;
    }
}
