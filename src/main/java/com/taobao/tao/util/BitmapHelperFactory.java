/*
 * Decodes image bytes with the first registered helper whose isSupport accepts the buffer and key,
 * falling back to BitmapHelper; registration and both lookups lock the same static list.
 */
package com.taobao.tao.util;

import android.graphics.Bitmap;
import android.taobao.util.BitmapHelper;

import java.util.ArrayList;

public class BitmapHelperFactory {

    static ArrayList helpers = new ArrayList();

    public static Bitmap Bytes2Bimap(byte[] buffer, String key) {
        synchronized (helpers) {
            for (int i = 0; i < helpers.size(); i++) {
                IBitmapHelper helper = (IBitmapHelper) helpers.get(i);
                // Helpers are checked in registration order, so an earlier helper shadows later
                // ones for the same input.
                if (helper.isSupport(buffer, key)) {
                    return helper.Bytes2Bimap(buffer, key);
                }
            }
        }

        // Reached when no helper accepts the input, including when none are registered.
        return BitmapHelper.Bytes2Bimap(buffer);
    }

    public static boolean isSupport(byte[] buffer, String key) {
        synchronized (helpers) {
            for (int i = 0; i < helpers.size(); i++) {
                IBitmapHelper helper = (IBitmapHelper) helpers.get(i);
                if (helper.isSupport(buffer, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void registerHelper(IBitmapHelper helper) {
        synchronized (helpers) {
            // An equal helper that is already present is not added again, so it keeps its first
            // position.
            if (!helpers.contains(helper))
                helpers.add(helper);
        }
    }

}
