/*
 * Binds the messages screen's views onto a MessagesFragment by looking each one up by resource id
 * in the given source and casting it to the fragment field's type, and clears those same fields
 * again. inject must run after the layout that holds these ids exists, and reset is its
 * counterpart, leaving every field it set back at null. Views are looked up one at a time, and
 * each lookup's result is cast before the next lookup starts.
 */
package io.avocado.android.messages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.avocado.android.AvocadoEditText;
import io.avocado.android.R;

public class MessagesFragment$$ViewInjector {
  /**
   * Fills 22 fields: 17 through required lookups and 5 drawer buttons through optional ones. The
   * Finder decides how source is searched, so the same method can serve a view or another
   * container. A wrong view type at any id ends with a ClassCastException at that cast, and any
   * fields assigned before it keep their values.
   */
  public static void inject(ButterKnife.Finder finder, final MessagesFragment target, Object source) {
    View view;
    // A required lookup fails when the id is absent, and the quoted text names the field in that
    // error. A layout missing any of these ids therefore stops the whole injection at that point.
    view = finder.findRequiredView(source, R.id.messages_messageField, "field 'messagesField'");
    target.messagesField = (AvocadoEditText) view;
    view = finder.findRequiredView(source, R.id.messages_controlsContainer, "field 'messagesControlsContainer'");
    target.messagesControlsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.messages_listView, "field 'listView'");
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, R.id.messages_ligntningboltButton, "field 'lightningBoltButton'");
    target.lightningBoltButton = (LinearLayout) view;
    // The send control is kept as a plain View, so any view type at this id is accepted.
    view = finder.findRequiredView(source, R.id.messages_sendLayout, "field 'sendButton'");
    target.sendButton = view;
    view = finder.findRequiredView(source, R.id.messages_typingIndicatorLabel, "field 'typingIndicatorLabel'");
    target.typingIndicatorLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.input_controls_container, "field 'inputControlsContainer'");
    target.inputControlsContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.input_camera, "field 'cameraButton'");
    target.cameraButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.input_sketch, "field 'sketchButton'");
    target.sketchButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.input_photocon, "field 'photoconButton'");
    target.photoconButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.input_quicknotes, "field 'quicknotesButton'");
    target.quicknotesButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.input_hugkiss, "field 'hugkissButton'");
    target.hugkissButton = (ImageView) view;
    // Optional lookups may yield null, so the five drawer button fields can stay null when the
    // layout has no drawer. Code that uses them has to check for null first.
    view = finder.findOptionalView(source, R.id.drawer_camera);
    target.cameraDrawerButton = (ImageView) view;
    view = finder.findOptionalView(source, R.id.drawer_sketch);
    target.sketchDrawerButton = (ImageView) view;
    view = finder.findOptionalView(source, R.id.drawer_photocon);
    target.photoconDrawerButton = (ImageView) view;
    view = finder.findOptionalView(source, R.id.drawer_quicknotes);
    target.quicknotesDrawerButton = (ImageView) view;
    view = finder.findOptionalView(source, R.id.drawer_hugkiss);
    target.hugkissDrawerButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.emoji_button, "field 'emojiButton'");
    target.emojiButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.nag_bar, "field 'nagBar'");
    target.nagBar = view;
    view = finder.findRequiredView(source, R.id.nag_text, "field 'nagTextView'");
    target.nagTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.nag_cancel, "field 'nagCancelButton'");
    target.nagCancelButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.messages_loading_layout, "field 'loadingIndicatorLayout'");
    target.loadingIndicatorLayout = (LinearLayout) view;
  }

  /**
   * Nulls every field that inject assigns, so the fragment holds no references to the old views
   * once they are gone. A later inject call fills them again from a fresh source.
   */
  public static void reset(MessagesFragment target) {
    target.messagesField = null;
    target.messagesControlsContainer = null;
    target.listView = null;
    target.lightningBoltButton = null;
    target.sendButton = null;
    target.typingIndicatorLabel = null;
    target.inputControlsContainer = null;
    target.cameraButton = null;
    target.sketchButton = null;
    target.photoconButton = null;
    target.quicknotesButton = null;
    target.hugkissButton = null;
    target.cameraDrawerButton = null;
    target.sketchDrawerButton = null;
    target.photoconDrawerButton = null;
    target.quicknotesDrawerButton = null;
    target.hugkissDrawerButton = null;
    target.emojiButton = null;
    target.nagBar = null;
    target.nagTextView = null;
    target.nagCancelButton = null;
    target.loadingIndicatorLayout = null;
  }
}
