/*
 * Applies typefaces loaded from the app's bundled font assets to widgets, reading the font file
 * again on every call.
 */
package com.android.camera;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class Typefaces {

	public static void setAppLightTypeface(Application app, TextView v) {
    	Typeface roboto = Typeface.createFromAsset(app.getAssets(), "fonts/Roboto-Light.ttf");
        v.setTypeface(roboto);
    }
    
    /**
     * Buttons get the medium weight, while text views get the light weight.
     */
    public static void setAppButtonTypeface(Application app, Button btn) {
    	Typeface robotoMedium = Typeface.createFromAsset(app.getAssets(), "fonts/Roboto-Medium.ttf");    	
    	btn.setTypeface(robotoMedium);
    }	
}
