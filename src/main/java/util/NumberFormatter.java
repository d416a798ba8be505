package util;

import android.content.Context;

import app.storage.ImageUtils;

/** Helper of the cart's free-print event arithmetic. */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * The event's extra grown by the list price of the prints it could not cover:
     * extra + unit price of the size index times count (e.g. 2 prints at 300 on 100 give 700).
     */
    public static int calculateExtra(Context context, int sizeIndex, int count, int extra) {
        return extra + ImageUtils.getPrintUnitPrice(context, sizeIndex) * count;
    }
}
