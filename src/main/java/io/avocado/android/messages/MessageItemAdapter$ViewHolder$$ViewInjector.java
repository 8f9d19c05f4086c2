/*
 * Binds each view field of a MessageItemAdapter.ViewHolder to the view with the matching id inside
 * one inflated message row, and can clear those fields again. inject looks up each id through the
 * ButterKnife.Finder in source and casts the found view to the field's declared type. reset sets
 * every one of the 28 fields back to null. ViewHolder's constructor calls ButterKnife.inject(this,
 * v), which uses this class by its name, so the row layout must contain every id listed here.
 */
package io.avocado.android.messages;

import android.view.View;

import butterknife.ButterKnife;

import io.avocado.android.R;
import io.avocado.android.ui.LoadingIndicatorView;

/**
 * Lookup order in inject and in reset follows the field order of ViewHolder, but no step depends
 * on another, so entries can be added or reordered freely as long as both methods stay in step
 * with the annotated fields.
 */
public class MessageItemAdapter$ViewHolder$$ViewInjector {
  /**
   * Every lookup uses findRequiredView, so a layout lacking any of these ids fails here with the
   * quoted description naming the field, rather than leaving a null for bindView to trip over
   * later.
   */
  public static void inject(final ButterKnife.Finder finder, final MessageItemAdapter.ViewHolder target, Object source) {
    View view;
    // The single view local is reused for each lookup; each cast must match the real view class in
    // the layout, or a ClassCastException is thrown before the remaining fields are filled.
    view = finder.findRequiredView(source, R.id.message_layout, "field 'wrapper'");
    target.wrapper = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.message_avatar, "field 'avatar'");
    target.avatar = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_text_wrapper, "field 'textWrapper'");
    target.textWrapper = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.message_text, "field 'text'");
    target.text = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message_timestamp, "field 'subtext'");
    target.subtext = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message_upsell, "field 'upsell'");
    target.upsell = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message_photo_uploading_text, "field 'uploadingText'");
    target.uploadingText = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.imagewrapper_lower, "field 'imageWrapperLower'");
    target.imageWrapperLower = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.videowrapper, "field 'videoWrapper'");
    target.videoWrapper = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.message_video_thumbnail, "field 'videoThumbnail'");
    target.videoThumbnail = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_video_thumbnail_play, "field 'videoPlayButton'");
    target.videoPlayButton = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_video_loading, "field 'videoLoadingIndicator'");
    // The three loading indicators are cast to the app's own LoadingIndicatorView, so those ids
    // must point at that class in the layout, not at a plain View or ProgressBar.
    target.videoLoadingIndicator = (LoadingIndicatorView) view;
    view = finder.findRequiredView(source, R.id.message_image_loading_lower, "field 'imageLoadingIndicatorLower'");
    target.imageLoadingIndicatorLower = (LoadingIndicatorView) view;
    view = finder.findRequiredView(source, R.id.message_photo_image_lower, "field 'imageLower'");
    target.imageLower = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_photo_image_upper, "field 'imageUpper'");
    target.imageUpper = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.hugkiss_button, "field 'hugKissButton'");
    target.hugKissButton = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.message_read_checkmark, "field 'readCheckmark'");
    target.readCheckmark = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_retry, "field 'retryIcon'");
    target.retryIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_bookmarked, "field 'bookmarkIcon'");
    target.bookmarkIcon = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_layout_inner, "field 'cardWrapper'");
    target.cardWrapper = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.imagewrapper_upper, "field 'imageWrapperUpper'");
    target.imageWrapperUpper = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.message_text_wrapper_upper, "field 'textWrapperUpper'");
    target.textWrapperUpper = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.message_timestamp_upper, "field 'subtextUpper'");
    target.subtextUpper = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message_read_checkmark_upper, "field 'readCheckmarkUpper'");
    target.readCheckmarkUpper = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.image_overlay_text, "field 'imageOverlayTextView'");
    target.imageOverlayTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message_image_loading_upper, "field 'imageLoadingIndicatorUpper'");
    target.imageLoadingIndicatorUpper = (LoadingIndicatorView) view;
    view = finder.findRequiredView(source, R.id.message_bookmarked_upper, "field 'bookmarkIconUpper'");
    target.bookmarkIconUpper = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_milestone_text, "field 'milestoneText'");
    target.milestoneText = (android.widget.TextView) view;
  }

  /**
   * Nulls every field that inject filled, in the same order; after this the holder holds no views
   * and must be injected again before any bind uses it.
   */
  public static void reset(MessageItemAdapter.ViewHolder target) {
    target.wrapper = null;
    target.avatar = null;
    target.textWrapper = null;
    target.text = null;
    target.subtext = null;
    target.upsell = null;
    target.uploadingText = null;
    target.imageWrapperLower = null;
    target.videoWrapper = null;
    target.videoThumbnail = null;
    target.videoPlayButton = null;
    target.videoLoadingIndicator = null;
    target.imageLoadingIndicatorLower = null;
    target.imageLower = null;
    target.imageUpper = null;
    target.hugKissButton = null;
    target.readCheckmark = null;
    target.retryIcon = null;
    target.bookmarkIcon = null;
    target.cardWrapper = null;
    target.imageWrapperUpper = null;
    target.textWrapperUpper = null;
    target.subtextUpper = null;
    target.readCheckmarkUpper = null;
    target.imageOverlayTextView = null;
    target.imageLoadingIndicatorUpper = null;
    target.bookmarkIconUpper = null;
    target.milestoneText = null;
  }
}
