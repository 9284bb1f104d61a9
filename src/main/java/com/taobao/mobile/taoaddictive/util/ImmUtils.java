/*
 * Static helpers that hide or show the soft keyboard for a given view through InputMethodManager.
 */
package com.taobao.mobile.taoaddictive.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ImmUtils {
    /**
     * Uses the view's window token, which is null while the view is not attached to a window.
     */
    public static void hideSoftInputFrromWindow(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
    }
    
    public static void showSoftInputFrromWindow(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 make a plain request; the view normally needs focus for the keyboard to
        // appear.
        imm.showSoftInput(view, 0);
    }
}
