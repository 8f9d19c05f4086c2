/*
 * Turns rows of a message cursor into list items for a two-person conversation feed. newView
 * inflates one layout per row and tags it with a ViewHolder; bindView resets the recycled row,
 * reads fixed column indexes and picks a rendering path by the type column, then falls back to a
 * circular avatar from the couple's profile. Photo, video and kiss rows size their media from the
 * list size and controls height that the fragment must pass in first, caching sizes by URL. Each
 * bind also attaches a long-press listener that rebuilds an AvocadoActivity for an actions dialog,
 * and failed sends get a retry dialog.
 */
package io.avocado.android.messages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.bookmarks.DeleteBookmarkTask;
import io.avocado.android.emoji.EmojiUtils;
import io.avocado.android.hug.HugActivity;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.android.kiss.KissActivity;
import io.avocado.android.kiss.RotatedImageView;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.textutils.AvocadoTextUtils;
import io.avocado.android.ui.LoadingIndicatorView;
import io.avocado.android.util.CalendarUtils;
import io.avocado.android.video.VideoUtils;
import io.avocado.apiclient.AvocadoAPIRequest;
import io.avocado.apiclient.AvocadoActivity;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UnknownFormatConversionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cursor columns are read by position throughout: 1 id, 2 action, 3 creation time, 4 type, 5 user
 * id, 6 bookmarked flag, 7 text or caption, 8 thumbnail or avatar URL, 9 and 10 linked id and
 * name, 11 to 14 tiny to large image URLs, 15 and 16 width and height, 17 kisses JSON, 18 video
 * URL, 19 subscription add behavior, 20 status type, 21 to 24 location address, name, latitude and
 * longitude, 25 send state, 26 local media URI. Changing the query's column order breaks every
 * method here.
 */
public class MessageItemAdapter extends CursorAdapter {

    /**
     * Travels with its row through recycling, so every field changed while binding one row must be
     * put back in resetRowForReuse before the next bind.
     */
    public static class ViewHolder {
        @InjectView(R.id.message_layout) ViewGroup wrapper;
        @InjectView(R.id.message_avatar) ImageView avatar;
        @InjectView(R.id.message_text_wrapper) ViewGroup textWrapper;
        @InjectView(R.id.message_text) TextView text;
        @InjectView(R.id.message_timestamp) TextView subtext;
        @InjectView(R.id.message_upsell) TextView upsell;
        @InjectView(R.id.message_photo_uploading_text) TextView uploadingText;
        @InjectView(R.id.imagewrapper_lower) RelativeLayout imageWrapperLower;
        @InjectView(R.id.videowrapper) ViewGroup videoWrapper;
        @InjectView(R.id.message_video_thumbnail) ImageView videoThumbnail;
        @InjectView(R.id.message_video_thumbnail_play) ImageView videoPlayButton;
        @InjectView(R.id.message_video_loading) LoadingIndicatorView videoLoadingIndicator;
        @InjectView(R.id.message_image_loading_lower) LoadingIndicatorView imageLoadingIndicatorLower;
        @InjectView(R.id.message_photo_image_lower) ImageView imageLower;
        @InjectView(R.id.message_photo_image_upper) ImageView imageUpper;
        @InjectView(R.id.hugkiss_button) Button hugKissButton;
        @InjectView(R.id.message_read_checkmark) ImageView readCheckmark;
        @InjectView(R.id.message_retry) ImageView retryIcon;
        @InjectView(R.id.message_bookmarked) ImageView bookmarkIcon;
        @InjectView(R.id.message_layout_inner) ViewGroup cardWrapper;
        @InjectView(R.id.imagewrapper_upper) RelativeLayout imageWrapperUpper;
        @InjectView(R.id.message_text_wrapper_upper) ViewGroup textWrapperUpper;
        @InjectView(R.id.message_timestamp_upper) TextView subtextUpper;
        @InjectView(R.id.message_read_checkmark_upper) ImageView readCheckmarkUpper;
        @InjectView(R.id.image_overlay_text) TextView imageOverlayTextView;
        @InjectView(R.id.message_image_loading_upper) LoadingIndicatorView imageLoadingIndicatorUpper;
        @InjectView(R.id.message_bookmarked_upper) ImageView bookmarkIconUpper;
        @InjectView(R.id.message_milestone_text) TextView milestoneText;

        /**
         * Both stay at the sentinel unless bindView finds a successfully sent row with two nonzero
         * coordinates; message rows test them to decide whether tapping opens a map.
         */
        private double lat = INVALID_LAT_LNG;
        private double lng = INVALID_LAT_LNG;
        /**
         * Read once per kiss bind and compared with STATE_KISS_TOUCH_TO_ACTIVATE; the only
         * assignment in this class is STATE_RESET in resetRowForReuse.
         */
        private int state;

        public ViewHolder(View v) {
            // Fills every @InjectView field from v, failing at once if the inflated layout lacks
            // one of the ids.
            ButterKnife.inject(this, v);
        }
    }

    /**
     * Built anew on each bind with the row's position and main text view, and attached to every
     * view inside the row wrapper so a long press anywhere on the row opens the actions dialog.
     */
    private class ViewLongClickListener implements View.OnLongClickListener {
        private final CursorAdapter adapter;
        private final int cursorPosition;
        private final TextView textViewToCopy;


        public ViewLongClickListener(CursorAdapter adapter, int cursorPosition, TextView textViewToCopy) {
            this.adapter = adapter;
            this.cursorPosition = cursorPosition;
            this.textViewToCopy = textViewToCopy;
        }

        @Override
        public boolean onLongClick(View viewForLongpress) {
            // getItem moves the adapter's cursor to cursorPosition at press time, so the reads
            // below see what is at that position now, not what was bound earlier.
            Cursor cursor = (Cursor) adapter.getItem(cursorPosition);

            // Perform haptic feedback
            viewForLongpress.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // Create actions dialog
            MessageActionsDialog messageActionsDialog = new MessageActionsDialog();

            Bundle args = new Bundle();

            // A null type makes getAvocadoActivityFromCursor return null, so the type.equals calls
            // below are never reached with null.
            String type = cursor.getString(4);

            // Retrieve avocado activity from cursor
            AvocadoActivity avoActivity = getAvocadoActivityFromCursor(cursor);

            // When the activity cannot be rebuilt no dialog opens, but the press is still consumed
            // by returning true.
            if (avoActivity != null) {
                args.putSerializable(MessageActionsDialog.ARGUMENTS.AVOCADO_ACTIVITY.name(), avoActivity);

                // Copy is always available
                args.putBoolean(MessageActionsDialog.ARGUMENTS.COPY.name(), true);

                String listText;
                // Message rows copy the raw text column, before emoji replacement and linkifying;
                // every other type copies whatever the row's text view shows, such as the
                // formatted hug or list sentence.
                if( type.equals("message")) {
                    listText = cursor.getString(7);
                } else {
                    listText = textViewToCopy.getText().toString();
                }

                args.putString(MessageActionsDialog.ARGUMENTS.LIST_TEXT.name(), listText);

                // The Pears share flag comes from the local account of the API client, so the app,
                // client and account must all be available at press time.
                args.putBoolean(MessageActionsDialog.ARGUMENTS.PEARS_SHARE.name(), messagesFragment.getAvocadoApp().getApiClient().getLocalPearsAccount().hasPearsProfile());

                // Per-type actions
                if( type.equals("message")) {
                    // Flags not set here are simply absent from the bundle: every listed type gets
                    // DELETE, only photo gets SHARE, photo and video get SAVE, and only message
                    // gets ADD_TO_LIST. A type not listed gets only COPY.
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.ADD_TO_LIST.name(), true);
                } else if (type.equals("list")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("photo")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.SAVE.name(), true);
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.SHARE.name(), true);
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("kiss")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("hug")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("event")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("subscription")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("video")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.SAVE.name(), true);
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("status")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("user")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                } else if (type.equals("couple")) {
                    args.putBoolean(MessageActionsDialog.ARGUMENTS.DELETE.name(), true);
                }

                // The dialog is shown on the fragment's hosting activity, so the fragment must
                // still be attached when the press happens.
                messageActionsDialog.setArguments(args);
                messageActionsDialog.showDialog(messagesFragment.getSherlockActivity());
            }


            return true;
        }

        /**
         * Rebuilds the JSON shape that AvocadoActivity.fromJSON reads, using the same column
         * layout as bindView. Returns null when the type column is null or when anything throws,
         * including a malformed kisses array or a fromJSON failure.
         */
        private AvocadoActivity getAvocadoActivityFromCursor(Cursor cursor) {
            AvocadoActivity avoActivity;

            JSONObject jsonActivity = new JSONObject();
            JSONObject jsonData = new JSONObject();

            try {
                String type = cursor.getString(4);

                if (type != null) {
                    // put returns the same object, so the chain fills one map. Every value is read
                    // as a string, so bookmarked is the stored text, for example "true", not a
                    // boolean.
                    jsonActivity.put("id", cursor.getString(1))
                            .put("timeCreated", cursor.getString(3))
                            .put("type", type)
                            .put("userId", cursor.getString(5))
                            .put("bookmarked", cursor.getString(6))
                            .put("sendState", cursor.getString(25));

                    // JSONObject.NULL keeps the key present with a null value; putting a Java null
                    // would drop the key from the map instead.
                    if (cursor.getString(2) != null) {
                        jsonActivity.put("action", cursor.getString(2));
                    } else {
                        jsonActivity.put("action", JSONObject.NULL);
                    }

                    if (type.equals("message")) {
                        jsonData.put("text", cursor.getString(7));
                    } else if (type.equals("list")) {
                        jsonData.put("id", cursor.getString(9)).put("name", cursor.getString(10));
                    } else if (type.equals("photo")) {
                        // Photo and video captions fall back to an empty string, not JSON null,
                        // unlike the other optional photo fields.
                        if (cursor.getString(7) != null) {
                            jsonData.put("caption", cursor.getString(7));
                        } else {
                            jsonData.put("caption", "");
                        }

                        if (cursor.getString(9) != null) {
                            jsonData.put("id", cursor.getString(9));
                        } else {
                            jsonData.put("id", JSONObject.NULL);
                        }

                        if (cursor.getString(8) != null) {
                            jsonData.put("thumbnailUrl", cursor.getString(8));
                        } else {
                            jsonData.put("thumbnailUrl", JSONObject.NULL);
                        }

                        // The column is tested with getString because getInt cannot report a
                        // missing value; only when the column has a value is it stored as an int.
                        if (cursor.getString(15) != null) {
                            jsonData.put("imageWidth", cursor.getInt(15));
                        } else {
                            jsonData.put("imageWidth", JSONObject.NULL);
                        }

                        if (cursor.getString(16) != null) {
                            jsonData.put("imageHeight", cursor.getInt(16));
                        } else {
                            jsonData.put("imageHeight", JSONObject.NULL);
                        }

                        JSONObject jsonImageURLs = new JSONObject();

                        if (cursor.getString(11) != null) {
                            jsonImageURLs.put("tiny", cursor.getString(11));
                        } else {
                            jsonImageURLs.put("tiny", JSONObject.NULL);
                        }

                        if (cursor.getString(12) != null) {
                            jsonImageURLs.put("small", cursor.getString(12));
                        } else {
                            jsonImageURLs.put("small", JSONObject.NULL);
                        }

                        if (cursor.getString(13) != null) {
                            jsonImageURLs.put("medium", cursor.getString(13));
                        } else {
                            jsonImageURLs.put("medium", JSONObject.NULL);
                        }

                        if (cursor.getString(14) != null) {
                            jsonImageURLs.put("large", cursor.getString(14));
                        } else {
                            jsonImageURLs.put("large", JSONObject.NULL);
                        }

                        jsonData.put("imageUrls", jsonImageURLs);

                        // Unlike imageWidth and imageHeight above, info always gets width and
                        // height straight from getInt, with no null check.
                        JSONObject info = new JSONObject();

                        // Build the info JSON
                        info.put("width", cursor.getInt(15));
                        info.put("height", cursor.getInt(16));

                        jsonData.put("info", info);
                    } else if (type.equals("hug")) {

                    } else if (type.equals("kiss")) {
                        // Kisses are parsed from their stored JSON text; a parse failure goes to
                        // the catch and the method returns null.
                        if (cursor.getString(17) != null) {
                            jsonData.put("kisses", new JSONArray(cursor.getString(17)));
                        } else {
                            jsonData.put("kisses", JSONObject.NULL);
                        }

                        JSONObject jsonImageURLs = new JSONObject();

                        if (cursor.getString(13) != null) {
                            jsonImageURLs.put("medium", cursor.getString(13));
                        } else {
                            jsonImageURLs.put("medium", JSONObject.NULL);
                        }

                        jsonData.put("imageUrls", jsonImageURLs);
                    } else if (type.equals("event")) {
                        jsonData.put("id", cursor.getString(9)).put("name", cursor.getString(10));
                    } else if (type.equals("subscription")) {
                        // Subscription rows carry only the add behavior, which bindView also reads
                        // to choose the renewed or added wording.
                        jsonData.put("addBehavior", cursor.getString(19));
                    } else if (type.equals("video")) {
                        if (cursor.getString(7) != null) {
                            jsonData.put("caption", cursor.getString(7));
                        } else {
                            jsonData.put("caption", "");
                        }

                        if (cursor.getString(9) != null) {
                            jsonData.put("id", cursor.getString(9));
                        } else {
                            jsonData.put("id", JSONObject.NULL);
                        }

                        // The same video URL is stored under both videoUrl and url.
                        if (cursor.getString(18) != null) {
                            jsonData.put("videoUrl", cursor.getString(18));
                            jsonData.put("url", cursor.getString(18));
                        } else {
                            jsonData.put("videoUrl", JSONObject.NULL);
                            jsonData.put("url", JSONObject.NULL);
                        }

                        if (cursor.getString(8) != null) {
                            jsonData.put("thumbnailUrl", cursor.getString(8));
                        } else {
                            jsonData.put("thumbnailUrl", JSONObject.NULL);
                        }

                        // Videos get an empty imageUrls object so the key exists even though no
                        // image sizes are stored.
                        JSONObject jsonImageURLs = new JSONObject();
                        jsonData.put("imageUrls", jsonImageURLs);

                        JSONObject info = new JSONObject();
                        // The video size goes under info, video, resolution as w and h, filled
                        // from the width and height columns.
                        JSONObject video = new JSONObject();
                        JSONObject resolution = new JSONObject();

                        info.put("info", info);
                        info.put("video", video);
                        video.put("resolution", resolution);

                        // Populate resolution from cursor
                        resolution.put("w", cursor.getInt(15));
                        resolution.put("h", cursor.getInt(16));

                        jsonData.put("info", info);
                    } else if (type.equals("status")) {
                        // Status rows pass the text column as message and column 20 as statusType.
                        jsonData.put("message", cursor.getString(7)).put("statusType", cursor.getString(20));
                    } else if (type.equals("user")) {

                    } else if (type.equals("couple")) {

                    }

                    // Hug, user and couple rows reach this point with an empty data object.
                    jsonActivity.put("data", jsonData);

                    avoActivity = AvocadoActivity.fromJSON(jsonActivity);
                } else {
                    return null;
                }
            } catch (Exception e) {
                // Every failure, JSON or otherwise, is printed and reported as null, which the
                // caller treats as nothing to show.
                e.printStackTrace();
                return null;
            }

            return avoActivity;
        }
    }

    /**
     * No real latitude or longitude reaches -200, so this value marks a row with no usable
     * coordinates.
     */
    public static final int INVALID_LAT_LNG = -200;
    /**
     * Supplies resources, the app object, the host activity and callbacks for list, event, photo,
     * upload and anniversary events; the adapter never outlives or replaces it.
     */
    private final MessagesFragment messagesFragment;
    private static final String LOG_TAG = "AvocadoApp";
    /**
     * Pixel size from a dimension resource, later applied with COMPLEX_UNIT_PX to the kiss
     * touch-to-view label so it matches body text.
     */
    private float bodyTextSize;
    private int avocadoColor;

    private final int STATE_RESET = 0;
    /**
     * Has the same value 0 as STATE_RESET, so a row whose state was just reset counts as waiting
     * for the touch-to-view tap.
     */
    private final int STATE_KISS_TOUCH_TO_ACTIVATE = 0;
    /**
     * One listener instance of each kind is shared by all rows; they only start the hug or kiss
     * screen and hold no row data.
     */
    private final View.OnClickListener hugButtonListener;
    private final View.OnClickListener kissButtonListener;

    /**
     * Stays null until the first non-null setOtherUserLastReadTime call; while null no read
     * checkmark is ever shown.
     */
    private Date otherUserLastReadTime = null;

    /**
     * Loaded from resources on the first row that shows a location and reused afterwards.
     */
    private String timeFromLocationString = null;
    /**
     * Applied to a kiss photo until the user taps it, then cleared.
     */
    private ColorFilter kissImageFilter;

    /**
     * Null until setListViewSize is called; photo, video and kiss rendering return early while it
     * is null.
     */
    private Point listViewSize;

    /**
     * Maps an image or thumbnail URL to its computed display size; entries are never removed, so a
     * later change of list size does not resize URLs already measured.
     */
    private HashMap<String, Point> savedImageSizeMap;
    /**
     * Zero means not yet computed; the first kiss row computes it and all later kiss rows reuse
     * it.
     */
    private int savedKissWidth;
    /**
     * Maps a message id to the uploading label of the row that showed it, so the fragment can
     * write progress into it.
     */
    private HashMap<String, TextView> uploadTextViewMap;
    /**
     * Avatar side in pixels, used for Picasso resizing and to restore the avatar size after a
     * status card switched it to wrap_content.
     */
    private int avatarSize;
    /**
     * Height subtracted from the list height when computing space for media; zero until the
     * fragment sets it.
     */
    private int messagesControlsContainerHeight;
    /**
     * -1 means the anniversary date is not yet known.
     */
    private long anniversaryTime = -1;

    public MessageItemAdapter(MessagesFragment messagesFragment) {
        // Starts with no cursor and with auto-requery off, so rows appear only once a cursor is
        // given to the adapter.
        super(messagesFragment.getActivity(), null, false);

        this.messagesFragment = messagesFragment;
        bodyTextSize = messagesFragment.getResources().getDimension(R.dimen.body_text);
        avocadoColor = messagesFragment.getResources().getColor(R.color.avocado);

        // Both listeners capture the constructor parameter and start their activity through the
        // fragment.
        hugButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent hugIntent = new Intent(messagesFragment.getActivity(), HugActivity.class);
                messagesFragment.startActivity(hugIntent);
            }
        };

        kissButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent kissIntent = new Intent(messagesFragment.getActivity(), KissActivity.class);
                messagesFragment.startActivity(kissIntent);
            }
        };

        // Multiplies each pixel's color channels by the given color and adds nothing, used as the
        // dimming filter on unviewed kiss photos.
        kissImageFilter = new LightingColorFilter(0xFF777777, 0);
        savedImageSizeMap = new HashMap<>();
        savedKissWidth = 0;
        uploadTextViewMap = new HashMap<>();
        // 50 dp is converted once here, so a density change would need a new adapter.
        avatarSize = messagesFragment.getAvocadoApp().convertDpToPixels(50);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = messagesFragment.getActivity().getLayoutInflater();
        // Inflating against parent without attaching gives the row the parent's layout params
        // while leaving attachment to the list.
        View v = inflater.inflate(R.layout.message, parent, false);

        ViewHolder viewHolder = new ViewHolder(v); //hold pointers to our views so we don't have to re-find them

        // Typefaces are set once per inflated row rather than on every bind, since recycling keeps
        // them.
        Typefaces.setAppThinTypeface(messagesFragment.getAvocadoApp(), viewHolder.milestoneText);
        Typefaces.setAppDefaultTypeface(messagesFragment.getAvocadoApp(), viewHolder.text);
        Typefaces.setAppDefaultTypeface(messagesFragment.getAvocadoApp(), viewHolder.subtext);
        Typefaces.setAppDefaultTypeface(messagesFragment.getAvocadoApp(), viewHolder.hugKissButton);
        Typefaces.setAppDefaultTypeface(messagesFragment.getAvocadoApp(), viewHolder.subtextUpper);
        Typefaces.setAppDefaultTypeface(messagesFragment.getAvocadoApp(), viewHolder.imageOverlayTextView);

        // bindView and resetRowForReuse find the holder through this tag and do nothing useful
        // without it.
        v.setTag(viewHolder); //associate the holder with the view for later lookup

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // A row with no cursor or no tagged holder is left as it is.
        if (cursor == null) return;

        ViewHolder vh = (ViewHolder) v.getTag();
        if (vh == null) return;

        String sid = cursor.getString(1);
        String action = cursor.getString(2);
        long timeCreated = cursor.getLong(3);
        String type = cursor.getString(4);
        String userId = cursor.getString(5);
        // Boolean.valueOf yields true only for the text "true" in any case; null or any other text
        // gives false.
        boolean isBookmarked = Boolean.valueOf(cursor.getString(6));
        String locationAddress = cursor.getString(21);
        String locationName = cursor.getString(22);
        // A coordinate of exactly 0 is treated below as absent, which also covers a null column.
        double locationLat = cursor.getDouble(23);
        double locationLng = cursor.getDouble(24);
        String sendState = cursor.getString(25);

        // reset view to vanilla state if it's being reused
        resetRowForReuse(v, cursor.getPosition(), vh.wrapper, vh.text);

        // After the reset, every bind starts from the text layout with media wrappers and the hug
        // or kiss button hidden; each type branch then turns on only what it needs.
        vh.textWrapper.setVisibility(View.VISIBLE);
        vh.subtext.setVisibility(View.VISIBLE);
        vh.uploadingText.setVisibility(View.GONE);
        vh.imageWrapperLower.setVisibility(View.GONE);
        vh.imageWrapperUpper.setVisibility(View.GONE);
        vh.textWrapperUpper.setVisibility(View.GONE);
        vh.videoWrapper.setVisibility(View.GONE);
        vh.hugKissButton.setVisibility(View.GONE);

        // Rows by the current user get a tinted background and others stay transparent, so
        // recycled rows never keep the wrong background.
        boolean messageIsFromUs = isWrittenByCurrentUser(userId);
        if (messageIsFromUs)
            vh.wrapper.setBackgroundColor(0xfff3f3f3);
        else
            vh.wrapper.setBackgroundColor(0x00000000); // transparent

        vh.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Shows both checkmarks only for our own sent message that the other user has read.
        // Example: created at 10:00 with send state "success" and a last read time of 10:05 shows
        // them; created at 10:06, still uploading, or with time 0 hides them.
        if (messageIsFromUs && otherUserLastReadTime != null && timeCreated != 0 &&
                timeCreated <= otherUserLastReadTime.getTime() &&
                sendState != null && !sendState.equals("uploading") && !sendState.equals("error") && !sendState.equals("waiting")
                ) {
            vh.readCheckmark.setVisibility(View.VISIBLE);
            vh.readCheckmarkUpper.setVisibility(View.VISIBLE);
        } else {
            vh.readCheckmark.setVisibility(View.GONE);
            vh.readCheckmarkUpper.setVisibility(View.GONE);

        }

        // set the timestamp to an initial value; can be overridden below if necessary
        String initialRelativeTimeCreated = getRelativeTimeCreated(timeCreated);
        // getRelativeTimeCreated returns null for time 0, for anything under one second old and on
        // a format error; all three show the just-now text.
        if (TextUtils.isEmpty(initialRelativeTimeCreated)) {
            initialRelativeTimeCreated = messagesFragment.getString(R.string.messages_just_now_text);
        }

        String locationText = null;
        // Location is added only to rows whose send state is exactly "success" and that have a
        // name, an address or two nonzero coordinates.
        if ("success".equals(sendState) && (locationAddress != null || locationName != null || (locationLat != 0 && locationLng != 0))) {
            // A place name wins over an address when both are present.
            if (locationName != null)
                locationText = locationName;
            else if (locationAddress != null)
                locationText = locationAddress;
            // Coordinates are kept only when both are nonzero, so a point with exactly 0 for one
            // axis gets no map link.
            if (locationLat != 0 && locationLng != 0) {
                vh.lat = locationLat;
                vh.lng = locationLng;
            }

            if (timeFromLocationString == null)
                timeFromLocationString = messagesFragment.getResources().getString(R.string.time_from_location);
            // A row with coordinates but neither name nor address shows the unknown-location text.
            if (locationText == null)
                locationText = messagesFragment.getResources().getString(R.string.unknown_location);

            // The format string receives the relative time first and the location second, for
            // example "5 minutes ago" and "Cafe".
            if (locationText != null)
                initialRelativeTimeCreated = String.format(timeFromLocationString, initialRelativeTimeCreated, locationText);
        }

        // Both subtexts get the same text because only one of the lower and upper layouts is
        // visible at a time.
        vh.subtext.setText(initialRelativeTimeCreated);
        vh.subtextUpper.setText(initialRelativeTimeCreated);

        // Tapping the icon starts a task to delete the bookmark on the server and hides the icon
        // at once, without waiting for the result.
        if (isBookmarked) {
            vh.bookmarkIcon.setVisibility(View.VISIBLE);
            vh.bookmarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DeleteBookmarkTask(sid, messagesFragment.getAvocadoApp().getApiClient()).execute(null, null);
                    vh.bookmarkIcon.setVisibility(View.GONE);
                }
            });
        }

        if (type != null) {
            // Branches that draw their own avatar set this, so the couple-profile avatar at the
            // end is skipped for them.
            boolean avatarSet = false; // handle avatars on a per-action basis, but make hard-coded avatar the default

            if (type.equals("message")) {
                // Message rows use column 8 as the sender's avatar URL; the placeholder side
                // follows the author.
                if (cursor.getString(8) != null) {
                    Picasso.with(context).load(cursor.getString(8)).placeholder(messageIsFromUs ? R.drawable.default_avatar_left : R.drawable.default_avatar_right).resize(avatarSize, avatarSize).centerCrop().transform(new CropCircleTransformation()).noFade().into(vh.avatar);
                    avatarSet = true;
                }

                // Pending and failed sends overwrite the subtext set above with a sending or
                // not-sent label.
                if (sendState != null) {
                    if (sendState.equals("uploading") || sendState.equals("waiting")) {
                        setUploadingMessage(type, vh, sid);
                    } else if (sendState.equals("error")) {
                        setErrorMessage(type, vh, this, cursor.getPosition());
                    }
                }

                String text = cursor.getString(7);
                // Emoji are swapped first, then Linkify adds link spans to the text already set,
                // and stripUnderlines runs last so it sees those links.
                Spanned transformedText = EmojiUtils.replaceAllUnicodeEmojiWithCustomEmoji(context, text);

                vh.text.setText(transformedText);
                Linkify.addLinks(vh.text, Linkify.ALL);
                AvocadoTextUtils.stripUnderlines(vh.text);
                // Only message rows with recorded coordinates become tappable to open a map.
                if (vh.lat != INVALID_LAT_LNG && vh.lng != INVALID_LAT_LNG) {
                    final double lat = vh.lat;
                    final double lng = vh.lng;
                    final String locName = locationName;
                    View.OnClickListener locationClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Locale.ENGLISH keeps a dot as decimal separator inside the geo URI;
                            // latitude 52.5 becomes 52.500000 whatever the device locale.
                            String url = String.format(Locale.ENGLISH, "geo:%f,%f?z=18&q=%f,%f (%s)", lat, lng, lat, lng, locName);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            messagesFragment.getActivity().startActivity(intent);
                        }
                    };

                    vh.text.setOnClickListener(locationClickListener);
                    vh.subtext.setOnClickListener(locationClickListener);

                    // Colors the subtext from the first occurrence of the location text to its
                    // end.
                    String originalSubtextString = vh.subtext.getText().toString();
                    if (!TextUtils.isEmpty(originalSubtextString) && !TextUtils.isEmpty(locationText)) {

                        SpannableString subtextWithLocationColor = new SpannableString(originalSubtextString);

                        // For a subtext such as "5 minutes ago from Cafe" with location "Cafe",
                        // the span runs from index 19 to 23.
                        int startIndex = originalSubtextString.indexOf(locationText);
                        int endIndex = originalSubtextString.length();

                        subtextWithLocationColor.setSpan(
                                new ForegroundColorSpan(avocadoColor),
                                startIndex,
                                endIndex,
                                0);

                        vh.subtext.setText(subtextWithLocationColor, TextView.BufferType.SPANNABLE);
                    }
                }
            } else if (type.equals("list")) {
                // List rows link to the list with id from column 9, whose name in column 10 fills
                // the sentence.
                final String listId = cursor.getString(9);
                final String listName = cursor.getString(10);

                vh.text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messagesFragment.onListActivityClicked(listId);
                    }
                });

                boolean linkify = true;
                // Null or unknown actions use the unhandled text; delete shows plain text because
                // the list no longer exists to open.
                int stringID = R.string.lists_item_unhandled;
                if (action != null) {
                    if (action.equals("add")) {
                        stringID = R.string.lists_item_created;
                    } else if (action.equals("edit")) {
                        stringID = R.string.lists_item_edited;
                    } else if (action.equals("delete")) {
                        stringID = R.string.lists_item_deleted;
                        linkify = false;
                    }
                }

                String rawString = messagesFragment.getString(stringID, listName);

                if (linkify) {
                    SpannableString stringWithListColor = new SpannableString(rawString);

                    // Locates the name right after an opening quote and colors only the name. For
                    // a string containing "Groceries", the span starts one past the quote and
                    // spans 9 characters.
                    int firstQuoteIndex = rawString.indexOf("\"" + listName);
                    if (firstQuoteIndex > -1 && listName != null) {
                        int listIDStartIndex = firstQuoteIndex + 1;
                        int listIDEndIndex = listIDStartIndex + listName.length();

                        stringWithListColor.setSpan(
                                new ForegroundColorSpan(avocadoColor),
                                listIDStartIndex,
                                listIDEndIndex,
                                0);

                        vh.text.setText(stringWithListColor, TextView.BufferType.SPANNABLE);
                    }
                } else {
                    vh.text.setText(rawString);
                }

                AvocadoTextUtils.stripUnderlines(vh.text);
            } else if (type.equals("photo")) {
                String photoCaption = cursor.getString(7);
                // Marks that the caption shown is a placeholder, so the upper layout hides its
                // caption overlay.
                boolean captionEmptyForReal = false;
                // A photo row with no send state shows nothing beyond the reset text.
                if (sendState != null) {
                    if (TextUtils.isEmpty(photoCaption)) {
                        captionEmptyForReal = true;
                        photoCaption = getCaptionForEmpty(type, sendState);
                    }

                    vh.text.setText(photoCaption);
                    if (sendState.equals("uploading") || sendState.equals("waiting")) {
                        setUploadingMessage(type, vh, sid);
                    } else if (sendState.equals("error")) {
                        setErrorMessage(type, vh, this, cursor.getPosition());
                    } else {
                        // Prefers the large URL, then the medium one, and turns an empty medium
                        // URL into null.
                        String imageURL = cursor.getString(14); // use large first
                        if (TextUtils.isEmpty(imageURL)) {
                            imageURL = cursor.getString(13); // try medium if large isn't available
                            if (imageURL != null && imageURL.equals("")) // treat an empty medium url as missing
                                imageURL = null;
                        }
                        int imageWidth = cursor.getInt(15);
                        int imageHeight = cursor.getInt(16);

                        // The position is passed along, but the sizing and loading rest on the
                        // URL, size, holder and caption.
                        setPhotoMessage(sid, imageURL, imageWidth, imageHeight, vh, photoCaption, captionEmptyForReal, isBookmarked, cursor.getPosition());
                    }
                }
            } else if (type.equals("hug")) {
                // Hug rows without a user id keep the empty text from the reset.
                if (userId != null) {
                    setHugMessage(vh, userId);
                }
            } else if (type.equals("kiss")) {
                // A malformed kisses value is caught here and the row keeps only the reset text
                // and default avatar.
                try {
                    String imageURL = cursor.getString(13);
                    JSONArray kissesArray = new JSONArray(cursor.getString(17));
                    setKissMessage(vh, userId, imageURL, kissesArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type.equals("event")) {
                final String eventId = cursor.getString(9);
                final String eventName = cursor.getString(10);
                // Stays null for a missing or unknown action, which leaves the row text empty.
                String event_text = null;

                if (action != null) {
                    if (action.equals("add")) {
                        event_text = messagesFragment.getString(R.string.event_message_created_new_event) + " ";
                    } else if (action.equals("edit")) {
                        event_text = messagesFragment.getString(R.string.event_message_edited_event) + " ";
                    } else if (action.equals("delete")) {
                        event_text = messagesFragment.getString(R.string.event_message_deleted_event) + " ";
                    }
                }

                // The event name is appended in quotes, so the sentence ends with the quoted name.
                if (event_text != null && eventName != null) {
                    event_text = event_text + "\"" + eventName + "\"";

                    // Deleted events are plain text and not tappable; other actions open the event
                    // through the fragment.
                    if (action.equals("delete")) {
                        vh.text.setText(event_text);
                    } else {

                        vh.text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messagesFragment.onEventActivityClicked(eventId);
                            }
                        });

                        SpannableString stringWithEventColor = new SpannableString(event_text);

                        // The span starts one past the opening quote and covers exactly the event
                        // name.
                        int firstQuoteIndex = event_text.indexOf("\"" + eventName);
                        if (firstQuoteIndex > -1) {
                            int eventIDStartIndex = firstQuoteIndex + 1;
                            int eventIDEndIndex = eventIDStartIndex + eventName.length();

                            stringWithEventColor.setSpan(
                                    new ForegroundColorSpan(avocadoColor),
                                    eventIDStartIndex,
                                    eventIDEndIndex,
                                    0);

                            vh.text.setText(stringWithEventColor, TextView.BufferType.SPANNABLE);
                        }
                    }
                }
            } else if (type.equals("subscription")) {
                String addBehavior = cursor.getString(19);

                // Only the value "replace_existing" gives the renewed wording; null or anything
                // else gives the added wording.
                if (addBehavior != null && addBehavior.equals("replace_existing")) {
                    vh.text.setText("Renewed your Avocado Unlimited subscription");
                } else {
                    vh.text.setText("Added an Avocado Unlimited subscription");
                }
            } else if (type.equals("video")) {
                String videoCaption = cursor.getString(7);
                if (sendState != null) {
                    // An empty or null caption is swapped for the placeholder that matches the
                    // send state.
                    vh.text.setText(TextUtils.isEmpty(videoCaption) ? getCaptionForEmpty(type, sendState) : videoCaption);
                    if (sendState.equals("uploading") || sendState.equals("waiting")) {
                        setUploadingMessage(type, vh, sid);
                    } else if (sendState.equals("error")) {
                        setErrorMessage(type, vh, this, cursor.getPosition());
                    } else {
                        // Only sent videos reach setVideoMessage; pending or failed ones show
                        // labels and no player.
                        int videoWidth = cursor.getInt(15);
                        int videoHeight = cursor.getInt(16);
                        String videoURL = cursor.getString(18);
                        String thumbnailUrl = cursor.getString(8);

                        setVideoMessage(videoURL, thumbnailUrl, vh, videoWidth, videoHeight);
                    }
                }
            } else if (type.equals("status")) {

                String message = cursor.getString(7);
                // Status rows with a null or empty message show nothing beyond the reset text and
                // default avatar.
                if (message != null && !TextUtils.isEmpty(message)) {
                    String statusType = cursor.getString(20);
                    AvocadoUser boo = messagesFragment.getAvocadoApp().getCouple().getOtherUser();
                    AvocadoUser user = messagesFragment.getAvocadoApp().getCouple().getCurrentUser();

                    if (!TextUtils.isEmpty(statusType)) {
                        // The date uses the device's default locale for month names and the
                        // unadjusted creation time.
                        if (statusType.equals("joined")) {
                            String pattern = "MMMM d, yyyy";
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                            String result = simpleDateFormat.format(timeCreated);

                            vh.milestoneText.setText(result);
                            vh.milestoneText.setVisibility(View.VISIBLE);
                            // The joined card takes the other user's first name, then the current
                            // user's.
                            String card_joined = String.format(context.getResources().getString(R.string.card_joined), boo.getFirstName(), user.getFirstName());
                            vh.text.setText(card_joined);
                            vh.subtext.setVisibility(View.GONE);

                            vh.avatar.setImageResource(R.drawable.robot_love);
                            // The card image shows at its own size; resetRowForReuse restores
                            // avatarSize on the next bind.
                            vh.avatar.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            vh.avatar.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            avatarSet = true;
                            vh.readCheckmark.setVisibility(View.GONE);
                        } else if (statusType.equals("cleaning-on") || statusType.equals("cleaning-off") || statusType.equals("cleaning-now") || statusType.equals("user-deleted")) {
                            vh.text.setText(message);
                            vh.avatar.setImageResource(R.drawable.warning);
                            vh.readCheckmark.setVisibility(View.GONE);
                            avatarSet = true;
                        } else if (statusType.equals("battery")) {
                            // Names whoever wrote the status: the other user if the id matches,
                            // otherwise the current user.
                            String whose = null;
                            if (userId.equals(boo.getId())) {
                                whose = boo.getFirstName();
                            } else {
                                whose = user.getFirstName();
                            }

                            // Example: "0,15" becomes "0.15", which parses to 0.15 and displays as
                            // 15%.
                            message = message.replace(",", "."); // handle locales with , as decimal separator

                            // Stays 100 when parsing fails, so the percentage below is computed
                            // from that fallback.
                            float percentFloat = 100;
                            try {
                                percentFloat = Float.valueOf(message);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The cast truncates toward zero, so 0.157 shows as 15%, not 16%.
                            int percentage = (int) (100 * percentFloat);

                            String statusMessageString = messagesFragment.getResources().getString(R.string.low_battery_message, whose, String.valueOf(percentage) + "%");
                            vh.text.setText(statusMessageString);
                            vh.avatar.setImageResource(R.drawable.low_battery);
                            avatarSet = true;
                        } else if (statusType.equals("birthday")) {
                            // Name and age both come from the author of the row, current user or
                            // other user.
                            int age;
                            vh.milestoneText.setText(messagesFragment.getString(R.string.milestone_card_birthday_title));
                            vh.milestoneText.setVisibility(View.VISIBLE);

                            String name;
                            if (isWrittenByCurrentUser(userId)) {
                                name = getCouple().getCurrentUser().getFirstName();
                            } else {
                                name = getCouple().getOtherUser().getFirstName();
                            }
                            vh.text.setText(String.format(messagesFragment.getString(R.string.milestone_card_birthday_text), name));

                            if (isWrittenByCurrentUser(userId)) {
                                age = getCouple().getCurrentUser().getAge();
                            } else {
                                age = getCouple().getOtherUser().getAge();
                            }

                            // The subtext format gets the age and the age minus one; an unknown
                            // age shows a fixed compliment instead.
                            if (age != AvocadoUser.UNKNOWN_AGE) {
                                vh.subtext.setText(String.format(messagesFragment.getString(R.string.milestone_card_birthday_subtext), age, age - 1));
                            } else {
                                vh.subtext.setText(messagesFragment.getResources().getString(R.string.avatar_chooser_compliment_3));
                            }

                            vh.avatar.setImageResource(R.drawable.card_birthday_monkey);
                            vh.avatar.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            vh.avatar.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            avatarSet = true;
                            vh.readCheckmark.setVisibility(View.GONE);

                        } else if (statusType.equals("anniversary")) {
                            vh.milestoneText.setText(messagesFragment.getString(R.string.anniversary_is_today_first_one));
                            vh.milestoneText.setVisibility(View.VISIBLE);
                            String card_anniversary = messagesFragment.getString(R.string.anniversary_compliment);
                            // With a known date, the years count prefixes the compliment, singular
                            // wording for 0 or 1 and plural above 1. Without it, the fragment is
                            // asked for the date and only the compliment shows until the row is
                            // bound again.
                            if (anniversaryTime != -1) {
                                int years = CalendarUtils.getAnniversaryYears(anniversaryTime);
                                String timePeriod = years > 1 ? messagesFragment.getString(R.string.anniversary_year_plural) : messagesFragment.getString(R.string.anniversary_year);
                                vh.text.setText(years + " " + timePeriod + ". " + card_anniversary);
                            } else {
                                messagesFragment.onAnniversaryTimeRequested();
                                vh.text.setText(card_anniversary);
                            }
                            vh.subtext.setVisibility(View.GONE);

                            vh.avatar.setImageResource(R.drawable.card_anniversary_hedge);
                            vh.avatar.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            vh.avatar.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            avatarSet = true;
                            vh.readCheckmark.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (type.equals("couple")) {
                // Couple rows show text only for the add action; the wording depends on whether
                // the current user wrote it.
                if ("add".equals(action)) {
                    AvocadoUser boo = messagesFragment.getAvocadoApp().getCouple().getOtherUser();
                    String tempId = messagesFragment.getAvocadoApp().getCouple().getCurrentUser().getId();
                    if (userId.equals(tempId)) {
                        Resources res = messagesFragment.getResources();
                        String card_you_invited_boo = String.format(res.getString(R.string.card_you_invited_boo), boo.getFirstName());
                        vh.text.setText(card_you_invited_boo);
                    } else {
                        Resources res = messagesFragment.getResources();
                        String card_boo_invited_you = String.format(res.getString(R.string.card_boo_invited_you), boo.getFirstName());
                        vh.text.setText(card_boo_invited_you);
                    }
                }
            } else if (type.equals("user")) {
                if ("add".equals(action)) {
                    AvocadoUser boo = messagesFragment.getAvocadoApp().getCouple().getOtherUser();
                    AvocadoUser user = messagesFragment.getAvocadoApp().getCouple().getCurrentUser();
                    String firstUser;
                    String lastUser;
                    Resources res = messagesFragment.getResources();

                    // The row's author is named first and the other person second.
                    if (user.getId().equals(userId)) {
                        firstUser = user.getFirstName();
                        lastUser = boo.getFirstName();
                    } else {
                        firstUser = boo.getFirstName();
                        lastUser = user.getFirstName();
                    }
                    String card_invited_accepted = String.format(res.getString(R.string.card_invited_accepted), firstUser, lastUser);
                    vh.text.setText(card_invited_accepted);
                }
            }


            // Every type that did not set its own avatar gets the author's profile avatar, or the
            // placeholder on that side when there is no URL.
            if (!avatarSet) {
                int defaultAvatarResourceID;
                String url = null;
                if (messageIsFromUs) {
                    defaultAvatarResourceID = R.drawable.default_avatar_left;
                    URL myAvatarURL = messagesFragment.getAvocadoApp().getCouple().getCurrentUser().getAvatarUrl();
                    if (myAvatarURL != null)
                        url = myAvatarURL.toString();
                } else {
                    defaultAvatarResourceID = R.drawable.default_avatar_right;
                    URL theirAvatarURL = messagesFragment.getAvocadoApp().getCouple().getOtherUser().getAvatarUrl();
                    if (theirAvatarURL != null)
                        url = theirAvatarURL.toString();
                }

                // Avatars are resized to avatarSize, center-cropped, cut to a circle and shown
                // without fade.
                Picasso.with(context).load(url).placeholder(defaultAvatarResourceID).resize(avatarSize, avatarSize).centerCrop().transform(new CropCircleTransformation()).noFade().into(vh.avatar);
            }
        }
    }

    /**
     * Author checks go through the couple held by the app object, so that couple must be loaded
     * before any bind.
     */
    private boolean isWrittenByCurrentUser(String userId) {
        return getCouple().isCurrentUserId(userId);
    }

    private AvocadoCouple getCouple() {
        return messagesFragment.getAvocadoApp().getCouple();
    }


    /**
     * Returns text such as "30 seconds ago" measured against the device clock, or null when there
     * is nothing useful to show.
     */
    private String getRelativeTimeCreated(long timeCreatedMs) {

        if (timeCreatedMs == 0) {
            return null;
        }

        // Shifts the server timestamp by the drift from AvocadoAPIRequest so it compares fairly
        // with the device clock.
        timeCreatedMs = timeCreatedMs - AvocadoAPIRequest.getServerTimeDrift();

        long currentTimeMs = System.currentTimeMillis();
        long diff = currentTimeMs - timeCreatedMs;

        // created just now; don't display time
        final long ONE_SECOND_MS = 1000;
        // Anything under one second old, including times that land in the future after the drift,
        // reports no time.
        if (diff < ONE_SECOND_MS) {
            return null;
        }

        try {
            return DateUtils.getRelativeTimeSpanString(timeCreatedMs, currentTimeMs, DateUtils.SECOND_IN_MILLIS).toString();
        } catch (UnknownFormatConversionException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Sizes the video area from the thumbnail's cached or computed size, loads the thumbnail, then
     * fetches the video file; the play controls appear only after the file is ready.
     */
    private void setVideoMessage(String videoURL, String thumbnailUrl, ViewHolder vh, int videoWidth, int videoHeight) {
        if (listViewSize == null)
            return;

        boolean upperImage = false; // videos always use lower image
        // The size is cached under the thumbnail URL, so all rows sharing a thumbnail share one
        // size.
        Point newVideoSize = getNewImageSize(videoWidth, videoHeight, upperImage, thumbnailUrl, vh);

        final int newVideoWidth = newVideoSize.x;
        final int newVideoHeight = newVideoSize.y;

        // Video player views
        final ViewGroup videoWrapper = vh.videoWrapper;
        final ImageView videoPlayButton = vh.videoPlayButton;
        final LoadingIndicatorView videoLoadingIndicator = vh.videoLoadingIndicator;
        final ImageView videoThumbnail = vh.videoThumbnail;

        ViewGroup.LayoutParams imageParams = videoThumbnail.getLayoutParams();
        ViewGroup.LayoutParams videoWrapperParams = videoWrapper.getLayoutParams();

        // Without layout params there is nothing to size, so the row keeps the wrapper hidden from
        // the bind defaults.
        if (imageParams == null || videoWrapperParams == null) {
            return;
        }

        imageParams.width = newVideoWidth;
        imageParams.height = newVideoHeight;

        videoWrapperParams.width = newVideoWidth;
        videoWrapperParams.height = newVideoHeight;

        // The spinner runs while the thumbnail and play button stay hidden until the video file
        // arrives.
        videoLoadingIndicator.setVisibility(View.VISIBLE);
        videoLoadingIndicator.start();

        videoWrapper.setVisibility(View.VISIBLE);
        videoThumbnail.setVisibility(View.GONE);
        videoPlayButton.setVisibility(View.GONE);

        // The thumbnail loads into a hidden view; only its success starts the video download.
        Picasso.with(messagesFragment.getActivity()).load(thumbnailUrl).resize(newVideoWidth, newVideoHeight).into(videoThumbnail, new Callback() {

            @Override
            public void onSuccess() {
                // Passes the video URL to UrlImageViewHelper; its listener receives the local file
                // path used to play the video.
                UrlImageViewHelper.getInstance().downloadUrlToExternalCachedFile(messagesFragment.getActivity(), videoURL, videoThumbnail, new UrlImageViewHelper.FileDownloadedListener() {

                    @Override
                    public void onFileDownloaded(String url, final String filePath) {
                        // The thumbnail is only shown once the video is downloaded
                        videoLoadingIndicator.stop();
                        videoLoadingIndicator.setVisibility(View.GONE);
                        videoThumbnail.setVisibility(View.VISIBLE);
                        videoPlayButton.setVisibility(View.VISIBLE);

                        // Play the video!
                        View.OnClickListener playVideoListener = new View.OnClickListener() {

                            // The player is opened on the downloaded local file, prefixed with the
                            // file scheme.
                            public void onClick(View v) {
                                // Launch external app to play the video from the external storage file
                                VideoUtils.launchExternalVideoPlayer(messagesFragment.getActivity(), "file://" + filePath);

                            }
                        };

                        videoThumbnail.setOnClickListener(playVideoListener);
                        videoPlayButton.setOnClickListener(playVideoListener);

                    }
                });
            }

            // On a thumbnail failure only the spinner is removed; thumbnail and play button stay
            // hidden and no download starts.
            @Override
            public void onError() {
                videoLoadingIndicator.stop();
                videoLoadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Picks a placeholder caption from type and send state; any type other than photo or video
     * gets null.
     */
    private String getCaptionForEmpty(String type, String sendState) {
        String caption = null;
        if (type.equals("photo")) {
            if (sendState.equals("uploading") || sendState.equals("waiting")) {
                caption = messagesFragment.getResources().getString(R.string.message_photo_upload_caption);
            } else if (sendState.equals("error")) {
                caption = messagesFragment.getResources().getString(R.string.upload_failed);
            } else {
                caption = messagesFragment.getResources().getString(R.string.message_photo_empty_caption);
            }
        } else if (type.equals("video")) {
            if (sendState.equals("uploading") || sendState.equals("waiting")) {
                caption = messagesFragment.getResources().getString(R.string.message_video_upload_caption);
            } else if (sendState.equals("error")) {
                caption = messagesFragment.getResources().getString(R.string.upload_failed);
            } else {
                caption = messagesFragment.getResources().getString(R.string.message_video_empty_caption);
            }
        }

        return caption;
    }

    /**
     * Chooses upper or lower layout by orientation, sizes the image to the space left, then hands
     * everything to loadImage.
     */
    private void setPhotoMessage(final String sid, String imageURL, int imageWidth, int imageHeight, final ViewHolder vh, String photoCaption,
                                 boolean captionEmptyForReal, boolean isBookmarked, int position) {
        // Without a list size nothing is drawn; the row keeps the caption text only.
        if (listViewSize == null)
            return;

        // We want to display images as large as possible in the available space

        final boolean upperImage = imageHeight > imageWidth;

        // Example: 600 wide and 800 tall goes to the upper layout; square or landscape images go
        // to the lower one.
        Point newImageSize = getNewImageSize(imageWidth, imageHeight, upperImage, imageURL, vh);

        loadImage(sid, imageURL, vh, newImageSize.x, newImageSize.y, upperImage, photoCaption, captionEmptyForReal, isBookmarked, position);
    }

    /**
     * Returns the size cached for the URL or computes one from the free space for the chosen
     * layout and caches it; a URL first seen in one layout keeps that size.
     */
    private Point getNewImageSize(int imageWidth, int imageHeight, boolean upperImage, String imageURL, ViewHolder vh) {
        Point newImageSize;
        if (savedImageSizeMap.containsKey(imageURL)) {
            newImageSize = savedImageSizeMap.get(imageURL);
        } else {
            Point availableSize;
            if (upperImage) {
                availableSize = getAvailableSizeUpper(vh);

            } else {
                availableSize = getAvailableSizeLower(vh);
            }

            // The result is stored under the URL even when the free area was the (0, 0) fallback.
            newImageSize = BitmapUtils.getMaxSizeInAvailableArea(imageWidth, imageHeight, availableSize.x, availableSize.y);

            savedImageSizeMap.put(imageURL, newImageSize);
        }

        return newImageSize;
    }

    /**
     * Upper layout space is the list width minus wrapper padding, avatar width and image margin,
     * and the list height minus the controls, wrapper padding and the upper text strip.
     */
    private Point getAvailableSizeUpper(ViewHolder vh) {
        RelativeLayout.LayoutParams imagewrapperParamsUpper = (RelativeLayout.LayoutParams) vh.imageWrapperUpper.getLayoutParams();
        RelativeLayout.LayoutParams textWrapperParamsUpper = (RelativeLayout.LayoutParams) vh.textWrapperUpper.getLayoutParams();

        RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) vh.avatar.getLayoutParams();

        Point availableSizeUpper;
        if (imagewrapperParamsUpper != null && textWrapperParamsUpper != null && avatarParams != null) {

            // Example: list width 1080 with paddings 16 and 16, avatar 150 and margin 20 leaves
            // 878 pixels.
            int widthBeyondScreen = (vh.wrapper.getPaddingLeft() + avatarParams.width + imagewrapperParamsUpper.leftMargin + vh.wrapper.getPaddingRight());
            int availableWidthUpper = listViewSize.x - widthBeyondScreen;

            int height = listViewSize.y;
            int heightBeyondScreen = messagesControlsContainerHeight + (vh.wrapper.getPaddingTop() + textWrapperParamsUpper.height + vh.wrapper.getPaddingBottom());
            int availableHeightUpper = height - heightBeyondScreen;

            availableSizeUpper = new Point(availableWidthUpper, availableHeightUpper);
        } else {
            // Missing layout params give (0, 0), which the caller passes on unchanged.
            availableSizeUpper = new Point(0, 0);
        }
        return availableSizeUpper;
    }

    /**
     * Lower layout space spans the full width inside wrapper padding, and the height left after
     * controls, padding, the avatar row and the image wrapper's top margin.
     */
    private Point getAvailableSizeLower(ViewHolder vh) {
        LinearLayout.LayoutParams imagewrapperParamsLower = (LinearLayout.LayoutParams) vh.imageWrapperLower.getLayoutParams();
        RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) vh.avatar.getLayoutParams();

        if (imagewrapperParamsLower != null && avatarParams != null) {
            int availableWidthLower = listViewSize.x - (vh.wrapper.getPaddingLeft() + vh.wrapper.getPaddingRight());
            int availableHeightLower = listViewSize.y - messagesControlsContainerHeight - (vh.wrapper.getPaddingTop() + avatarParams.height + imagewrapperParamsLower.topMargin + vh.wrapper.getPaddingBottom());

            return new Point(availableWidthLower, availableHeightLower);
        } else {
            return new Point(0, 0);
        }
    }

    /**
     * Shows the right image wrapper with a spinner, sizes it, makes the image open the photo
     * screen, and loads the URL with Picasso at the given size.
     */
    private void loadImage(final String sid, String imageURL, final ViewHolder vh, int newImageWidth, int newImageHeight, final boolean upperImage,
                           String photoCaption, boolean captionEmptyForReal, boolean isBookmarked, int position) {
        ImageView imageToLoad;
        // The upper layout hides the normal text block and carries its caption on the image
        // overlay instead.
        if (upperImage) {
            vh.imageLoadingIndicatorUpper.setVisibility(View.VISIBLE);
            vh.imageLoadingIndicatorUpper.start();
            imageToLoad = vh.imageUpper;

            vh.imageWrapperUpper.setVisibility(View.VISIBLE);
            vh.textWrapperUpper.setVisibility(View.VISIBLE);
            vh.textWrapper.setVisibility(View.GONE);
            vh.imageOverlayTextView.setText(photoCaption);
            // Placeholder captions are hidden on the overlay, so an uncaptioned photo shows a bare
            // image.
            vh.imageOverlayTextView.setVisibility(captionEmptyForReal ? View.GONE : View.VISIBLE);

            // The wrapper gets the same size as the image so the overlay and spinner line up with
            // it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.imageWrapperUpper.getLayoutParams();
            if (lp != null) {
                lp.width = newImageWidth;
                lp.height = newImageHeight;
            }

            // For upper images the bookmark moves to the upper icon, and the lower icon and its
            // listener are cleared so only one remains tappable.
            if (isBookmarked) {
                vh.bookmarkIcon.setVisibility(View.GONE);
                vh.bookmarkIcon.setOnClickListener(null);
                vh.bookmarkIcon.setClickable(false);

                vh.bookmarkIconUpper.setVisibility(View.VISIBLE);
                vh.bookmarkIconUpper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DeleteBookmarkTask(sid, messagesFragment.getAvocadoApp().getApiClient()).execute(null, null);
                        vh.bookmarkIconUpper.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            vh.imageLoadingIndicatorLower.setVisibility(View.VISIBLE);
            vh.imageLoadingIndicatorLower.start();
            imageToLoad = vh.imageLower;

            vh.imageWrapperLower.setVisibility(View.VISIBLE);
            // Lower images keep the caption in the main text view.
            vh.text.setText(photoCaption);
        }

        imageToLoad.setVisibility(View.VISIBLE);
        // Tapping the image hands the message id to the fragment.
        imageToLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messagesFragment.onPhotoThumbnailClicked(sid);
            }
        });

        ViewGroup.LayoutParams imageParams = imageToLoad.getLayoutParams();

        if (imageParams != null) {
            imageParams.width = newImageWidth;
            imageParams.height = newImageHeight;
        }

        // Success and failure both only stop and hide the spinner; a failed load leaves an empty
        // sized image.
        Picasso.with(messagesFragment.getActivity()).load(imageURL).resize(newImageWidth, newImageHeight).into(imageToLoad, new Callback() {
            @Override
            public void onSuccess() {
                if (upperImage) {
                    vh.imageLoadingIndicatorUpper.stop();
                    vh.imageLoadingIndicatorUpper.setVisibility(View.GONE);
                } else {
                    vh.imageLoadingIndicatorLower.stop();
                    vh.imageLoadingIndicatorLower.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                if (upperImage) {
                    vh.imageLoadingIndicatorUpper.stop();
                    vh.imageLoadingIndicatorUpper.setVisibility(View.GONE);
                } else {
                    vh.imageLoadingIndicatorLower.stop();
                    vh.imageLoadingIndicatorLower.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setHugMessage(ViewHolder vh, String userId) {
        AvocadoCouple couple = messagesFragment.getAvocadoApp().getCouple();
        String hugString;
        // The current user's hug reads as a sentence naming the other user; a received hug names
        // the other user first and shows the hug-back button.
        if (userId.equals(couple.getCurrentUser().getId())) {
            hugString = String.format("%s %s!", messagesFragment.getString(R.string.hug_I_hugged_text), couple.getOtherUser().getFirstName());
        } else {
            hugString = String.format("%s %s", messagesFragment.getAvocadoApp().getCouple().getOtherUser().getFirstName(), messagesFragment.getString(R.string.hug_I_got_hugged_text));
            vh.hugKissButton.setVisibility(View.VISIBLE);
            vh.hugKissButton.setText(messagesFragment.getText(R.string.hug_back_text));
            vh.hugKissButton.setOnClickListener(hugButtonListener);
        }

        vh.text.setText(hugString);
    }

    /**
     * Names the kisser, shows the kiss photo square, and on load dims it with a touch-to-view
     * label; tapping plays each kiss as an animated icon over the photo.
     */
    private void setKissMessage(ViewHolder vh, String userId, String mediumURL, final JSONArray kisses) {
        // Without a list size the whole kiss row, text included, is skipped.
        if (listViewSize == null)
            return;

        AvocadoCouple couple = getCouple();
        final boolean wasKissed;
        String kissString;
        // The row counts as received when the author is the other user; otherwise it is treated as
        // sent by us.
        if (userId.equals(couple.getOtherUser().getId())) {
            wasKissed = true;
            kissString = String.format("%s %s", couple.getOtherUser().getFirstName(), messagesFragment.getString(R.string.kiss_got_kissed));
        } else {
            wasKissed = false;
            kissString = String.format("%s %s!", messagesFragment.getString(R.string.kiss_kissed), couple.getOtherUser().getFirstName());
        }

        vh.text.setText(kissString);

        // Without a medium URL only the sentence shows, with no photo and no kiss-back button.
        if (mediumURL != null) {
            vh.imageWrapperLower.setVisibility(View.VISIBLE);
            vh.imageLower.setVisibility(View.VISIBLE);

            final ViewGroup imageWrapper = vh.imageWrapperLower;
            final ImageView imageView = vh.imageLower;
            final Button kissButton = vh.hugKissButton;
            // The state is captured at bind time, so the load callback checks the value the row
            // had then.
            final int kissState = vh.state;

            if (wasKissed) {
                kissButton.setVisibility(View.VISIBLE);
                kissButton.setText(messagesFragment.getText(R.string.kiss_back));
                kissButton.setOnClickListener(kissButtonListener);
            } else {
                kissButton.setVisibility(View.GONE);
            }

            // The same width is used for both sides, so kiss photos are always square.
            int imageWidth = getKissImageWidth(vh);

            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            if (imageParams != null) {
                imageParams.width = imageWidth;
                imageParams.height = imageWidth;
            }

            Callback kissImageCallback = new Callback() {
                @Override
                public void onSuccess() {
                    // A load finishing after the fragment left its activity does nothing, since
                    // the views below need that activity.
                    if (!messagesFragment.isAdded())
                        return;

                    if (kissState == STATE_KISS_TOUCH_TO_ACTIVATE) {
                        // A fresh label is added on every successful load; it sits past the first
                        // two children of the wrapper, so removeKissesFroimage clears it with the
                        // kiss icons.
                        final TextView touchToViewText = new TextView(messagesFragment.getActivity());
                        final View.OnClickListener o = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // clear kisses left from an earlier run
                                removeKissesFroimage(imageWrapper);

                                // The tap removes earlier kiss icons, hides the label, removes the
                                // dim and detaches the listener so replays cannot overlap.
                                touchToViewText.setVisibility(View.GONE);
                                imageView.clearColorFilter();
                                imageView.setOnClickListener(null);
                                imageWrapper.setMinimumHeight(0);
                                imageWrapper.setMinimumWidth(0);

                                // Each kiss starts 250 ms after the previous one: three kisses
                                // start at 0, 250 and 500 ms.
                                int animationDelay = 0;
                                for (int i = 0; i < kisses.length(); i++) {
                                    Animation.AnimationListener animListener = null;
                                    if (i == kisses.length() - 1) {
                                        // Only the last kiss gets a listener; when its animation
                                        // ends the image becomes tappable again with this same
                                        // listener, allowing a replay.
                                        final View.OnClickListener o = this;
                                        animListener = new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                imageView.setOnClickListener(o);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                        };
                                    }

                                    // A malformed kiss entry is skipped after printing, but the
                                    // delay still grows so later kisses keep their timing.
                                    try {
                                        setKiss(imageWrapper, imageView, animationDelay, kisses.getJSONObject(i), animListener);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    animationDelay += 250;
                                }
                            }
                        };
                        imageView.setColorFilter(kissImageFilter);
                        imageView.invalidate();
                        // The label is centered over the wrapper's content.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        touchToViewText.setLayoutParams(lp);
                        touchToViewText.setText(messagesFragment.getText(R.string.kiss_touch_to_view));

                        touchToViewText.setOnClickListener(o);
                        imageView.setOnClickListener(o);

                        touchToViewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
                        Typefaces.setAppDefaultTypeface(messagesFragment.getAvocadoApp(), touchToViewText);
                        touchToViewText.setTextColor(Color.WHITE);
                        // The label joins the wrapper after the layout's own children, behind any
                        // kiss icons added later.
                        imageWrapper.addView(touchToViewText);
                    }
                }

                @Override
                public void onError() {
                }
            };

            Picasso.with(messagesFragment.getActivity()).load(mediumURL).into(imageView, kissImageCallback);
        }
    }

    /**
     * A 1 by 1 aspect fitted into the lower free area gives the largest square; its width is
     * cached once nonzero and reused for all kiss rows.
     */
    private int getKissImageWidth(ViewHolder vh) {
        int imageWidth;
        if (savedKissWidth != 0) {
            imageWidth = savedKissWidth;
        } else {
            Point availableSize = getAvailableSizeLower(vh);

            Point newImageSize = BitmapUtils.getMaxSizeInAvailableArea(1, 1, availableSize.x, availableSize.y);

            imageWidth = newImageSize.x;
            savedKissWidth = newImageSize.x;
        }
        return imageWidth;
    }

    /**
     * Places one kiss icon over the photo at its stored fractional position and rotation, then
     * queues its entrance animation.
     */
    private void setKiss(ViewGroup kissWrapper, ImageView image, int animationDelay, JSONObject kiss, Animation.AnimationListener animationListener) {
        RotatedImageView kissIcon = new RotatedImageView(messagesFragment.getActivity());
        kissIcon.setImageResource(R.drawable.kiss_icon);
        RelativeLayout.LayoutParams kissParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Measured sizes are used, so the photo must already be laid out; a tap after display
        // meets that.
        int imageViewWidth = image.getMeasuredWidth();
        int imageViewHeight = image.getMeasuredHeight();

        int drawableIntrinsicWidth = image.getDrawable().getIntrinsicWidth();
        int drawableIntrinsicHeight = image.getDrawable().getIntrinsicHeight();

        // Width over height of the loaded picture, used to find the part of the view it fills.
        double drawableIntrinsicAspectRatio = (double) drawableIntrinsicWidth / (double) drawableIntrinsicHeight;

        // Determine the adjusted width and height of the drawable based of if it is landscape or portrait
        int drawableAdjustedWidth;
        int drawableAdjustedHeight;
        // Example: an 800 by 600 picture in a 400 by 400 view is landscape, so it fills 400 by
        // 300, leaving a vertical margin of 50 and no horizontal margin.
        if (drawableIntrinsicHeight > drawableIntrinsicWidth) {
            // Portrait, adjust width to the view height
            drawableAdjustedHeight = imageViewHeight;
            drawableAdjustedWidth = (int) (drawableAdjustedHeight * drawableIntrinsicAspectRatio);

        } else if (drawableIntrinsicHeight < drawableIntrinsicWidth) {
            // Landscape, adjust height to the view width
            drawableAdjustedWidth = imageViewWidth;
            drawableAdjustedHeight = (int) (drawableAdjustedWidth / drawableIntrinsicAspectRatio);
        } else {
            drawableAdjustedWidth = imageViewWidth;
            drawableAdjustedHeight = imageViewHeight;
        }

        // Calculate the empty margins on the left right or top bottom of the image view
        int emptyHorizontalMargin = (int) ((imageViewWidth - drawableAdjustedWidth) / 2.0);
        // Half the unfilled space on each axis, added so positions land on the picture, not the
        // blank bands.
        int emptyVerticalMargin = (int) ((imageViewHeight - drawableAdjustedHeight) / 2.0);

        float xPerc = 0;
        float yPerc = 0;
        double clockwiseRotationInRadians = 0;
        try {
            // x and y are fractions of the picture's size and rotation is in radians; a missing
            // key stops reading there, leaving later values at 0.
            xPerc = (float) kiss.getDouble("x");
            yPerc = (float) kiss.getDouble("y");
            clockwiseRotationInRadians = kiss.getDouble("rotation");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bitmap kissIconBitmap = BitmapFactory.decodeResource(messagesFragment.getResources(), R.drawable.kiss_icon);

        // Half the icon bitmap's size is subtracted so the stored point sits near the icon's
        // middle.
        final int ANDROID_IMAGE_HEIGHT_EXTRA = kissIconBitmap.getWidth() / 2;
        final int ANDROID_IMAGE_MIDDLE_X = kissIconBitmap.getHeight() / 2;
        // Example: x 0.5 on a 400 wide picture with no margin and a 40 pixel icon gives 200 - 20 =
        // 180.
        kissParams.leftMargin = (int) (drawableAdjustedWidth * xPerc) + emptyHorizontalMargin - ANDROID_IMAGE_MIDDLE_X;
        kissParams.topMargin = (int) (drawableAdjustedHeight * yPerc) + emptyVerticalMargin - ANDROID_IMAGE_HEIGHT_EXTRA;
        kissIcon.setRotationZDegrees((float) Math.toDegrees(clockwiseRotationInRadians));
        kissIcon.setLayoutParams(kissParams);
        kissWrapper.addView(kissIcon);

        // Each icon animates for 1000 ms after its delay; fill before and after keep it at the
        // start pose while waiting and at the end pose once done.
        Animation kissAnim = AnimationUtils.loadAnimation(messagesFragment.getActivity(), R.anim.kiss_incoming);
        if (kissAnim != null) {
            kissAnim.setFillBefore(true);
            kissAnim.setFillAfter(true);
            kissAnim.setDuration(1000);
            kissAnim.setStartOffset(animationDelay);
            kissAnim.setAnimationListener(animationListener);
            kissIcon.setAnimation(kissAnim);
        }
    }

    /**
     * Keeps the wrapper's first two children and removes all later ones by deleting at index 2
     * until they are gone. Example: 5 children means three removals at index 2.
     */
    private void removeKissesFroimage(ViewGroup imageWrapper) {
        int childCount = imageWrapper.getChildCount();
        if (childCount <= 2) return;

        for (int i = 2; i < childCount; i++) {
            imageWrapper.removeViewAt(2);
        }
    }

    /**
     * Stores a newer read time and refreshes the list only when it moved forward; a null argument
     * keeps the stored time and triggers nothing.
     */
    public void setOtherUserLastReadTime(Date lastReadTime) {
        long oldReadTime = otherUserLastReadTime != null ? otherUserLastReadTime.getTime() : 0L;
        long newReadTime = lastReadTime != null ? lastReadTime.getTime() : 0L;

        if (lastReadTime != null)
            otherUserLastReadTime = lastReadTime;

        // Example: stored 10:00 and new 10:05 refreshes the list; the same 10:00 again does
        // nothing.
        if (oldReadTime < newReadTime) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a recycled row to its neutral state: clears listeners, icons, filters, overlays,
     * kiss icons and coordinates, restores sizes, and attaches a fresh long-press listener for
     * this position.
     */
    private void resetRowForReuse(View listRow, int position, View wrapper, View defaultLongClickView) {
        ViewHolder vh = (ViewHolder) listRow.getTag();

        // Remove any kiss overlapping the lower image
        removeKissesFroimage(vh.imageWrapperLower);

        // Resetting the state here is what puts every kiss row back into touch-to-view mode.
        vh.state = STATE_RESET;
        vh.imageUpper.clearColorFilter();
        vh.imageLower.clearColorFilter();

        vh.text.setText("");
        vh.upsell.setVisibility(View.GONE);
        vh.hugKissButton.setOnClickListener(null);
        vh.hugKissButton.setClickable(false);
        vh.readCheckmarkUpper.setVisibility(View.GONE);
        vh.readCheckmark.setVisibility(View.GONE);

        vh.imageUpper.setOnClickListener(null);
        vh.imageUpper.setClickable(false);
        vh.imageLower.setOnClickListener(null);
        vh.imageLower.setClickable(false);

        // Status cards may have set the avatar to wrap_content, so its fixed size is restored
        // here.
        vh.avatar.setImageBitmap(null);
        vh.avatar.getLayoutParams().width = avatarSize;
        vh.avatar.getLayoutParams().height = avatarSize;


        vh.retryIcon.setOnClickListener(null);
        vh.retryIcon.setClickable(false);
        vh.retryIcon.setVisibility(View.GONE);

        // A spinner from an earlier video on this row is stopped so it does not keep animating.
        vh.videoLoadingIndicator.stop();
        vh.videoLoadingIndicator.setVisibility(View.GONE);
        vh.videoThumbnail.setOnClickListener(null);
        vh.videoThumbnail.setClickable(false);

        vh.bookmarkIcon.setVisibility(View.GONE);
        vh.bookmarkIcon.setOnClickListener(null);
        vh.bookmarkIcon.setClickable(false);

        vh.milestoneText.setVisibility(View.GONE);

        vh.text.setOnClickListener(null);
        vh.text.setClickable(false);

        vh.subtext.setOnClickListener(null);
        vh.subtext.setClickable(false);
        vh.subtext.setVisibility(View.VISIBLE);

        vh.subtextUpper.setOnClickListener(null);
        vh.subtextUpper.setClickable(false);

        vh.imageOverlayTextView.setText(null);

        vh.bookmarkIconUpper.setVisibility(View.GONE);
        vh.bookmarkIconUpper.setOnClickListener(null);
        vh.bookmarkIconUpper.setClickable(false);

        // Clearing coordinates keeps an earlier row's map link off a row without location.
        vh.lat = INVALID_LAT_LNG;
        vh.lng = INVALID_LAT_LNG;

        // Rows go back to wrap_content height so a fixed height from earlier content does not
        // carry over.
        if (listRow.getLayoutParams() != null) {
            listRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Bound before the type branches run, so listeners they set later on child views keep
        // their click handling alongside the long press.
        hookupEventHandler(wrapper, new ViewLongClickListener(this, position, (TextView) defaultLongClickView));
    }

    /**
     * Sets the listener on the view and, recursively, on every descendant, so any child under the
     * wrapper starts the actions dialog.
     */
    private void hookupEventHandler(View view, ViewLongClickListener eventHandler) {
        view.setOnLongClickListener(eventHandler);

        if (view instanceof ViewGroup) {
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
                hookupEventHandler(((ViewGroup) view).getChildAt(idx), eventHandler);
            }
        }
    }

    /**
     * Shows the sending label and, for photos and videos, registers the uploading label by message
     * id and tells the fragment whether it is a photo.
     */
    private void setUploadingMessage(String type, ViewHolder vh, String id) {
        vh.subtext.setText(messagesFragment.getString(R.string.messages_sending_text));

        if (type.equals("photo") || type.equals("video")) {

            vh.uploadingText.setVisibility(View.VISIBLE);
            // A later bind with the same id replaces the stored view; removeUploadingTextView
            // drops it.
            uploadTextViewMap.put(id, vh.uploadingText); // save ref for adding progress later
            messagesFragment.onUploadTextViewAdded(id, type.equals("photo"));
        }
    }

    /**
     * Shows the retry icon and the not-sent label; tapping reads the row at its position again and
     * opens a dialog with what it needs to resend.
     */
    private void setErrorMessage(final String type, ViewHolder vh, final CursorAdapter adapter, final int cursorPosition) {
        vh.retryIcon.setVisibility(View.VISIBLE);
        vh.retryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Retrieve data from cursor to rebuild upload object
                Cursor c = (Cursor) adapter.getItem(cursorPosition);

                // Column 7 holds the message text or the photo or video caption, whichever the
                // type uses.
                String sid = c.getString(1);
                String textOrCaption = c.getString(7); // messages, photo, video caption

                String mediaId = null;
                String mediaUri = null;
                String videoUrl = null;

                // only for photo/video
                if (type.equals("photo") || type.equals("video")) {
                    // Media id and local URI apply only to photo and video rows; the video URL
                    // only to video rows; the rest stay null in the bundle.
                    mediaId = c.getString(9);
                    mediaUri = c.getString(26);

                    // only for video
                    if (type.equals("video")) {
                        videoUrl = c.getString(18);
                    }
                }

                MessageFailedDialog messageFailedDialog = new MessageFailedDialog();

                Bundle args = new Bundle();
                args.putSerializable(MessageFailedDialog.ARGUMENTS.SID.name(), sid);
                args.putSerializable(MessageFailedDialog.ARGUMENTS.URI.name(), mediaUri);
                args.putSerializable(MessageFailedDialog.ARGUMENTS.TEXT_OR_CAPTION.name(), textOrCaption);
                args.putSerializable(MessageFailedDialog.ARGUMENTS.TYPE.name(), type);
                args.putSerializable(MessageFailedDialog.ARGUMENTS.MEDIA_ID.name(), mediaId);
                args.putSerializable(MessageFailedDialog.ARGUMENTS.VIDEO_URL.name(), videoUrl);
                messageFailedDialog.setArguments(args);
                messageFailedDialog.showDialog(messagesFragment.getSherlockActivity());
            }
        });
        // Set after the listener so the not-sent label replaces the time text from the bind.
        vh.subtext.setText(messagesFragment.getString(R.string.messages_not_sent_text));
    }

    /**
     * Must be set before media rows are bound, since sizes computed with the old value stay
     * cached.
     */
    public void setMessagesControlsContainerHeight(int messagesControlsContainerHeight) {
        this.messagesControlsContainerHeight = messagesControlsContainerHeight;
    }

    public int getMessagesControlsContainerHeight() {
        return messagesControlsContainerHeight;
    }

    /**
     * Photo, video and kiss rows render nothing until this is called, and sizes cached earlier are
     * not recomputed.
     */
    public void setListViewSize(Point messageListSize) {
        this.listViewSize = messageListSize;
    }

    public Point getListViewSize() {
        return listViewSize;
    }

    /**
     * Returns null when no uploading label was registered for the id.
     */
    public TextView getUploadingTextView(String id) {
        return uploadTextViewMap.get(id);
    }

    public void removeUploadingTextView(String id) {
        uploadTextViewMap.remove(id);
    }

    /**
     * Stores the date without refreshing rows, so anniversary cards show the year count on their
     * next bind.
     */
    public void setAnniversaryTime(long anniversaryTime) {
        this.anniversaryTime = anniversaryTime;
    }
}
