/*
 * Binds the disconnect screen's title, meta text, description and button to the fields of a
 * CalendarSyncDisconnectActivity, casting each required view found in source to its field type.
 * reset nulls the same four fields. The ids and field names match the @InjectView annotations in
 * the activity.
 */
package io.avocado.android.events;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.avocado.android.R;

public class CalendarSyncDisconnectActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, CalendarSyncDisconnectActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.calendar_disconnect_intro_title, "field 'introTitleText'");
    target.introTitleText = (TextView) view;
    view = finder.findRequiredView(source, R.id.calendar_disconnect_intro_title_meta, "field 'introTitleMetaText'");
    target.introTitleMetaText = (TextView) view;
    view = finder.findRequiredView(source, R.id.calendar_disconnect_intro_description, "field 'introDescriptionText'");
    target.introDescriptionText = (TextView) view;
    view = finder.findRequiredView(source, R.id.calendar_disconnect_disconnect_button, "field 'disconnectButton'");
    target.disconnectButton = (Button) view;
  }

  public static void reset(CalendarSyncDisconnectActivity target) {
    target.introTitleText = null;
    target.introTitleMetaText = null;
    target.introDescriptionText = null;
    target.disconnectButton = null;
  }
}
