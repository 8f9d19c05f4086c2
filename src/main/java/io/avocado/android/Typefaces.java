/*
 * Lazily loads the app's Roboto fonts from assets and caches each one in a static field, so later
 * requests return the same Typeface object. The default, list and button typefaces are all the
 * light font, loaded once through getAppLightTypeface. The setters apply a typeface in normal
 * style and do nothing when either the application or the view is null.
 */
package io.avocado.android;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class Typefaces {

	private static Typeface thinTypeface;
	private static Typeface lightTypeface;
	private static Typeface boldTypeface;
	/**
	 * defaultTypeface, listTypeface and buttonTypeface all end up referring to the light font's
	 * object, not to separate loads.
	 */
	private static Typeface defaultTypeface;
	private static Typeface listTypeface;
	private static Typeface buttonTypeface;
	
	
	public static Typeface getAppThinTypeface(Application application) {
		if (thinTypeface == null) {
			// Each font is loaded on first use rather than at class load. The Application supplies
			// the AssetManager, and the path is relative to the assets folder.
			thinTypeface = Typeface.createFromAsset(application.getAssets(), "fonts/Roboto-Thin.ttf");
		}
		return thinTypeface;
	}
	
	public static Typeface getAppLightTypeface(Application application) {
		if (lightTypeface == null) {
			lightTypeface = Typeface.createFromAsset(application.getAssets(), "fonts/Roboto-Light.ttf");
		}
		return lightTypeface;
	}

	public static Typeface getAppBoldTypeface(Application application) {
		if (boldTypeface == null) {
			boldTypeface = Typeface.createFromAsset(application.getAssets(), "fonts/Roboto-Bold.ttf");
		}
		return boldTypeface;
	}
	
	public static Typeface getAppDefaultTypeface(Application application) {
		if (defaultTypeface == null) {
			// Goes through getAppLightTypeface, so calling this first still loads the light font
			// only once and fills lightTypeface too.
			defaultTypeface = getAppLightTypeface(application);
		}
		return defaultTypeface;
	}
	
	public static Typeface getAppListTypeface(Application application) {
		if (listTypeface == null) {
			listTypeface = getAppLightTypeface(application);
		}
		return listTypeface;
	}
	
	public static Typeface getAppButtonTypeface(Application application) {
		if (buttonTypeface == null) {
			buttonTypeface = getAppLightTypeface(application);
		}
		return buttonTypeface;
	}
	
	public static void setAppThinTypeface(Application application, TextView textView) {
		if (application != null && textView != null) {
			textView.setTypeface(getAppThinTypeface(application), Typeface.NORMAL);
		}
	}

    public static void setAppLightTypeface(Application application, TextView textView) {
        if (application != null && textView != null) {
            textView.setTypeface(getAppLightTypeface(application), Typeface.NORMAL);
        }
    }

	public static void setAppBoldTypeface(Application application, TextView textView) {
		if (application != null && textView != null) {
			textView.setTypeface(getAppBoldTypeface(application), Typeface.NORMAL);
		}
	}

	public static void setAppDefaultTypeface(Application application, TextView textView) {
		if (application != null && textView != null) {
			textView.setTypeface(getAppDefaultTypeface(application), Typeface.NORMAL);
		}
	}

	public static void setAppListTypeface(Application application, TextView textView) {
		if (application != null && textView != null) {
			textView.setTypeface(getAppListTypeface(application), Typeface.NORMAL);
		}
	}

	/**
	 * Accepts a Button and applies getAppLightTypeface directly, which returns the same object
	 * that getAppButtonTypeface returns.
	 */
	public static void setAppButtonTypeface(Application application, Button button) {
		if (application != null && button != null) {
			button.setTypeface(getAppLightTypeface(application), Typeface.NORMAL);
		}
	}
	
}
