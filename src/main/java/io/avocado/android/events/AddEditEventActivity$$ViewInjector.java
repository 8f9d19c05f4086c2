/*
 * Binds the views of the event form layout to the fields of an AddEditEventActivity, and releases
 * them again. inject looks up each view id in source through the ButterKnife finder, casts the
 * view to the field's type and stores it on target. reset sets each of those fields back to null.
 * The activity reaches inject through ButterKnife.inject(this) in onCreate, so every field is
 * filled before any setup method reads it.
 */
package io.avocado.android.events;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.avocado.android.R;
import io.avocado.android.ui.LoadingIndicatorView;

public class AddEditEventActivity$$ViewInjector {
  /**
   * Looks up and assigns the views in one fixed order. findRequiredView fails instead of returning
   * null when an id is absent from source, and the description string passed with each id names
   * the field in that failure. A view whose layout type differs from the cast throws a
   * ClassCastException at that step, so the layout and the field types here must change together.
   */
  public static void inject(ButterKnife.Finder finder, final AddEditEventActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.event_alertme_text, "field 'alertMeText'");
    target.alertMeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_alertother_text, "field 'alertOtherText'");
    target.alertOtherText = (TextView) view;
    view = finder.findRequiredView(source, R.id.add_alert_for_me_button, "field 'addAlertMeButton'");
    target.addAlertMeButton = (Button) view;
    view = finder.findRequiredView(source, R.id.add_alert_for_other_button, "field 'addAlertOtherButton'");
    target.addAlertOtherButton = (Button) view;
    view = finder.findRequiredView(source, R.id.alert_me_items, "field 'alertMeItems'");
    target.alertMeItems = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.alert_other_items, "field 'alertOtherItems'");
    target.alertOtherItems = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.event_starts_time, "field 'startTimeTextView'");
    target.startTimeTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_starts_date, "field 'startDateTextView'");
    target.startDateTextView = (TextView) view;
    // Wrapper views such as this one are stored as plain View, so no cast is applied and any view
    // type in the layout is accepted.
    view = finder.findRequiredView(source, R.id.event_time_wrapper, "field 'eventTimeWrapper'");
    target.eventTimeWrapper = view;
    view = finder.findRequiredView(source, R.id.event_ends_time, "field 'endTimeTextView'");
    target.endTimeTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_ends_date, "field 'endDateTextView'");
    target.endDateTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_starts_text, "field 'eventStartsText'");
    target.eventStartsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_ends_text, "field 'eventEndsText'");
    target.eventEndsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_add_title, "field 'eventTitleText'");
    target.eventTitleText = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_add_title_input, "field 'eventTitle'");
    target.eventTitle = (TextView) view;
    // One lookup feeds two fields, so eventLocation and locationField hold the same TextView.
    // setupUIFromEditEvent writes through eventLocation, and doSave reads the same text back
    // through locationField.
    view = finder.findRequiredView(source, R.id.event_add_location_input, "field 'eventLocation' and field 'locationField'");
    target.eventLocation = (TextView) view;
    target.locationField = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_add_my_avatar, "field 'myAvatar'");
    target.myAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.event_add_other_avatar, "field 'otherAvatar'");
    target.otherAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.event_add_notes, "field 'notesField'");
    target.notesField = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_add_no_boo_text, "field 'noBooText'");
    target.noBooText = (TextView) view;
    view = finder.findRequiredView(source, R.id.delete_event_button, "field 'deleteEventButton'");
    target.deleteEventButton = (Button) view;
    view = finder.findRequiredView(source, R.id.all_day_check_box, "field 'allDayCheckBox'");
    target.allDayCheckBox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.event_add_content, "field 'mainContent'");
    target.mainContent = view;
    view = finder.findRequiredView(source, R.id.event_alertme_wrapper, "field 'alertMeWrapper'");
    target.alertMeWrapper = view;
    view = finder.findRequiredView(source, R.id.event_alertother_wrapper, "field 'alertOtherWrapper'");
    target.alertOtherWrapper = view;
    view = finder.findRequiredView(source, R.id.event_add_loading_indicator, "field 'loadingIndicatorView'");
    // The loading indicator is cast to the app's own LoadingIndicatorView, so the layout must
    // declare that class for this id.
    target.loadingIndicatorView = (LoadingIndicatorView) view;
    view = finder.findRequiredView(source, R.id.event_add_loading_indicator_wrapper, "field 'loadingIndicatorWrapper'");
    target.loadingIndicatorWrapper = view;
    view = finder.findRequiredView(source, R.id.reminder_only_value, "field 'reminderSpinner'");
    target.reminderSpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.event_repeats_value, "field 'repeatsSpinner'");
    target.repeatsSpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.event_repeats_text, "field 'eventRepeatsText'");
    target.eventRepeatsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.reminder_only_text, "field 'reminderOnlyText'");
    target.reminderOnlyText = (TextView) view;
    view = finder.findRequiredView(source, R.id.event_tap_to_invite_text, "field 'tapToInviteText'");
    target.tapToInviteText = (TextView) view;
  }

  /**
   * Clears the same fields inject fills, including both names of the shared location view, so the
   * activity keeps no references to the views of a discarded layout. Any field access after this
   * and before the next inject sees null.
   */
  public static void reset(AddEditEventActivity target) {
    target.alertMeText = null;
    target.alertOtherText = null;
    target.addAlertMeButton = null;
    target.addAlertOtherButton = null;
    target.alertMeItems = null;
    target.alertOtherItems = null;
    target.startTimeTextView = null;
    target.startDateTextView = null;
    target.eventTimeWrapper = null;
    target.endTimeTextView = null;
    target.endDateTextView = null;
    target.eventStartsText = null;
    target.eventEndsText = null;
    target.eventTitleText = null;
    target.eventTitle = null;
    target.eventLocation = null;
    target.locationField = null;
    target.myAvatar = null;
    target.otherAvatar = null;
    target.notesField = null;
    target.noBooText = null;
    target.deleteEventButton = null;
    target.allDayCheckBox = null;
    target.mainContent = null;
    target.alertMeWrapper = null;
    target.alertOtherWrapper = null;
    target.loadingIndicatorView = null;
    target.loadingIndicatorWrapper = null;
    target.reminderSpinner = null;
    target.repeatsSpinner = null;
    target.eventRepeatsText = null;
    target.reminderOnlyText = null;
    target.tapToInviteText = null;
  }
}
