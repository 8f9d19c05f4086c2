/*
 * Lets the user connect their Google calendar. An intro panel with a continue button comes first,
 * then a WebView with JavaScript on loads the API's connect page, carrying the app's stored auth
 * cookies. The WebView client watches navigation on the connect page's host. An access-denied
 * callback closes the activity. Reaching the sync-on page marks the local user as calendar-synced,
 * starts a couple update and closes.
 */
package io.avocado.android.events;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;

import java.util.Map;

public class CalendarSyncAuthActivity extends TitleBarActivity {
	private static final String TAG = CalendarSyncAuthActivity.class.getSimpleName();

	private static final String CONNECT_PATH = "google/calendar/connect";

	@InjectView(R.id.calendar_auth_intro)
	View introView;

	@InjectView(R.id.calendar_auth_webview)
	WebView webView;

	@InjectView(R.id.calendar_auth_intro_title)
	TextView introTitleText;

	@InjectView(R.id.calendar_auth_intro_title_meta)
	TextView introTitleMetaText;

	@InjectView(R.id.calendar_auth_intro_description)
	TextView introDescriptionText;

	@InjectView(R.id.calendar_auth_continue_button)
	Button continueButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_sync_auth);
		// Injection has to follow setContentView, because the views are found in the inflated
		// layout, and it has to come before the setup calls, which read those fields.
		ButterKnife.inject(this);

		// onSaveClicked does nothing on this screen, so the save action is hidden and only cancel,
		// which finishes, remains.
		setSaveButtonHidden(true);

		setupIntroView();
		// The connect page starts loading at once while the WebView is still hidden behind the
		// intro. The continue button only swaps visibility.
		setupWebView();
	}

	@Override
	protected void onCancelClicked() {
		finish();
	}

	@Override
	protected void onSaveClicked() {
	}

	private void setupIntroView() {
		Typefaces.setAppThinTypeface(getAvocadoApp(), introTitleText);
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), introTitleMetaText);
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), introDescriptionText);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), continueButton);

		introTitleText.setText(getString(R.string.calendar_sync_connect_title));
		introTitleMetaText.setText(getString(R.string.calendar_sync_connect_title_meta));

		setDescriptionText();

		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				introView.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setDescriptionText() {
		final String fullString = getString(R.string.calendar_sync_connect_description);
		final String stringToBold = getString(R.string.calendar_sync_connect_description_bold);
		final Editable descriptionEditable = new SpannableStringBuilder(fullString);
		// Precondition: the bold phrase must occur in the full description. indexOf finds it for
		// both ends of the range, so only its first occurrence is replaced with a bold span built
		// from HTML, and the rest keeps plain styling.
		descriptionEditable.replace(fullString.indexOf(stringToBold),
				fullString.indexOf(stringToBold) + stringToBold.length(), Html.fromHtml("<b>" + stringToBold + "</b>"));
		introDescriptionText.setText(descriptionEditable);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		setupCookies();

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
				final Uri uri = Uri.parse(urlString);
				// A host counts as ours when it is the host of the connect page.
				if (uri.getHost() != null && uri.getHost().equals(Uri.parse(connectUrl()).getHost())) {
					// This matches only when the query is exactly error=access_denied. The
					// activity finishes, but the method goes on and returns false, so the WebView
					// still loads that URL.
					if ("/api/google/calendar/oauth2callback".equals(uri.getPath())
							&& "error=access_denied".equals(uri.getQuery())) {
						Log.i(TAG, "Access denied.");
						CalendarSyncAuthActivity.this.finish();
					}
					// The sync-on page marks success. Returning true keeps the WebView from
					// loading it, since the activity finishes instead.
					if ("/=/calendar/google-sync/on".equals(uri.getPath())) {
						finishAndUpdateCouple();
						return true;
					}
				}
				// Every other URL, including those on other hosts, is left to the WebView to load.
				return false;
			}
		});

		loadAuthPage();
	}

	private void setupCookies() {
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Existing cookies are cleared first, so only the currently stored auth cookies are
		// present. Each key/value pair is then set as one cookie for the connect URL.
		cookieManager.removeAllCookie();
		final Map<String, String> authCookies = getAvocadoApp().getPrefs().getAuthCookies();
		for (final String key : authCookies.keySet()) {
			cookieManager.setCookie(connectUrl(), key + "=" + authCookies.get(key));
		}
	}

	private void loadAuthPage() {
		webView.loadUrl(connectUrl());
	}

	/**
	 * The connect page on the API domain setting.
	 */
	private String connectUrl() {
		return getAvocadoApp().getApiBaseUri() + CONNECT_PATH;
	}

	private void finishAndUpdateCouple() {
		// The local user is flagged as synced before the asynchronous couple update starts, and
		// the activity finishes without waiting for that update.
		getAvocadoApp().getApiClient().getLocalCurrentUser().setCalendarSynced(true);
		getAvocadoApp().getApiClient().updateCoupleAsync();
		finish();
	}
}
