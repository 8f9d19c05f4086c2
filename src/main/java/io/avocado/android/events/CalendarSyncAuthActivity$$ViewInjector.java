/*
 * Binds the six views of the calendar auth screen to the fields of a CalendarSyncAuthActivity and
 * clears them again. inject looks each id up in source through the finder as a required view and
 * casts it to the field's type, with the quoted field name used to describe the lookup. reset
 * nulls the same six fields. inject has to run after the layout is in place.
 */
package io.avocado.android.events;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.avocado.android.R;

public class CalendarSyncAuthActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, CalendarSyncAuthActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.calendar_auth_intro, "field 'introView'");
    // introView is a plain View, so unlike the others it needs no cast.
    target.introView = view;
    view = finder.findRequiredView(source, R.id.calendar_auth_webview, "field 'webView'");
    target.webView = (WebView) view;
    view = finder.findRequiredView(source, R.id.calendar_auth_intro_title, "field 'introTitleText'");
    target.introTitleText = (TextView) view;
    view = finder.findRequiredView(source, R.id.calendar_auth_intro_title_meta, "field 'introTitleMetaText'");
    target.introTitleMetaText = (TextView) view;
    view = finder.findRequiredView(source, R.id.calendar_auth_intro_description, "field 'introDescriptionText'");
    target.introDescriptionText = (TextView) view;
    view = finder.findRequiredView(source, R.id.calendar_auth_continue_button, "field 'continueButton'");
    target.continueButton = (Button) view;
  }

  public static void reset(CalendarSyncAuthActivity target) {
    target.introView = null;
    target.webView = null;
    target.introTitleText = null;
    target.introTitleMetaText = null;
    target.introDescriptionText = null;
    target.continueButton = null;
  }
}
