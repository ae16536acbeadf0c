/*
 * Recolours the page shown in a WebView: it builds a CSS body rule from the app's dialog
 * background and text colours and injects it as a style element through JavaScript. On API 19 and
 * later the script runs through evaluateJavascript. On older versions it is loaded as a
 * javascript: URL instead, and a second rule that centres the page's top-level div is appended
 * first.
 */
package com.brarorex.android.release.pmitc;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;

import com.brarorex.android.R;

class ReleaseDialogCustomCss {

    private ReleaseDialogCustomCss() {
    }

    /**
     * This is called from the page-finished callback set up in ReleaseDialogWebView, so the
     * document head already exists when the style element is appended to it.
     */
    static void apply(WebView webView) {
        StringBuilder customCSS = new StringBuilder();

        //inject css code to change background color + text color
        customCSS.append("body {");

        String bodyBackgroundColorCSS = bodyBackgroundColorCss(webView);
        customCSS.append(bodyBackgroundColorCSS);

        String textColorCSS = textColorCss(webView);
        customCSS.append(textColorCSS);

        // The !important flags on both colours let them override colours set by the page itself.
        customCSS.append("margin: 0;");

        customCSS.append("}");

        //android 4.4+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webView.evaluateJavascript(getJavascriptToInsertCss(customCSS.toString()), null);
        }else{
            //before android 4.4, you have to do the css injection to center the div vertically
            customCSS.append("body > div { text-align: center; height: unset !important; width: 100%;position: absolute; left: 50%; top: 50%; -webkit-transform: translate(-50%, -50%);}");
            final String jsToInject = getJavascriptToInsertCss(customCSS.toString());
            webView.loadUrl(jsToInject);
        }
    }

    /**
     * The CSS is placed as-is between single quotes inside the script, so it must contain no
     * single quote or line break for the script to parse.
     */
    private static String getJavascriptToInsertCss(String css){
        // wraps the css in a script that appends a style element to the page head
        return "javascript:(function() {var style = document.createElement('style');style.type = 'text/css';style.innerHTML = '"+css+"';document.getElementsByTagName('head').item(0).appendChild(style);})()";
    }

    private static String bodyBackgroundColorCss(View view) {
        return "background-color:" + getRgb(view, R.color.pmitcAlertDialogBackground) + " !important;";
    }

    private static String textColorCss(View view) {
        return "color:" + getRgb(view, R.color.pmitcTextColor) + " !important;";
    }

    /**
     * The colour is resolved through the view's context, so the current theme's resources apply.
     */
    private static String getRgb(View view, int colorId) {
        int color = ContextCompat.getColor(view.getContext(), colorId);

        // The alpha channel is dropped. For example, 0xFF336699 becomes "rgb(51,102, 153)".
        return "rgb(" + Color.red(color) + "," + Color.green(color) + ", " + Color.blue(color) + ")";
    }
}
