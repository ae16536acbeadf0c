/*
 * Static helpers that show or hide the on-screen keyboard for a given view through the
 * InputMethodManager system service.
 */
package com.brarorex.android.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboard
{
// --------------------------- CONSTRUCTORS ---------------------------

    private SoftKeyboard()
    {
    }

// -------------------------- STATIC METHODS --------------------------

    public static void hide(Context context, View editText)
    {
        // A null view does nothing; hiding works through the view's window token rather than the
        // view itself.
        if (editText != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
            {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    public static void show(Context context, View editText)
    {
        if (editText != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
            {
                // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than forcing
                // it open.
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
}
