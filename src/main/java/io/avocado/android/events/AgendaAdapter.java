/*
 * Backs an agenda list with two kinds of rows: section headers (today, tomorrow, a little after
 * that, or one long-dated day) and event rows. getView inflates a layout by row type, or reuses a
 * recycled one through its ViewHolder tag. It clears the reused widgets in resetRow, then fills
 * them in. An event row's time text depends on its section: in single-day mode the section is
 * always TODAY; otherwise it is found by comparing the row's position with the boundaries set
 * through setHeaderIndices. Clicks open the series list, the edit screen or the fragment callback,
 * and long clicks open the delete dialog. All of these read listItems, which setListItems
 * replaces.
 */
package io.avocado.android.events;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.util.CalendarUtils;
import io.avocado.apiclient.AvocadoCouple;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The ListView asks for one of two view types, so it only hands a recycled view back to a row of
 * the same type, and the tag cast in getView always finds a holder of the matching layout.
 */
public class AgendaAdapter extends BaseAdapter {

    /**
     * Supplies every occurrence of a recurring event when a collapsed "a little after that" row is
     * tapped; may be null, in which case taps fall through to editing.
     */
    public static interface SeriesForEvent {
        List<AgendaEventItem> getSeriesForEvent(AgendaEventItem baseEvent);
    }

    /**
     * These values double as view-type ids, so they must stay within 0..getViewTypeCount()-1.
     */
    final int HEADER_TYPE = 0;
    final int ITEM_TYPE = 1;

    SherlockFragmentActivity activity;
    AvocadoApplication app;

    SeriesForEvent seriesForEvent;
    EventsFragment eventsFragment;

    List<AgendaEventItem> listItems;

    boolean eventsLongClickable = false;

    /**
     * Avatar edge in pixels, converted from 50dp once so every Picasso request resizes to the same
     * square.
     */
    int avatarSize;

    /**
     * Looked up once from resources in the constructor, except nextEventString, which arrives
     * later through setNextEventView and feeds only the today header.
     */
    String nowString, untilString, nextEventString, allDayString;

    boolean singleDayOnly;
    /**
     * Replaces the current time as the reference date in setTimeText while singleDayOnly is set.
     */
    Date singleDayDate;

    /**
     * When displaying the agenda in full (not just the current day) we
     * need to know where the sections begin.
     * [0...till=begin tomorrow...till=beginInTheFuture...end]
     */
    int[] headerIndices = new int[]{0, 0, 0};

    /**
     * eventsFragment may be null (clicks then start the edit activity directly), and so may se
     * (series rows then open the edit path too).
     */
    public AgendaAdapter(SherlockFragmentActivity activity, AvocadoApplication app, EventsFragment eventsFragment,
                         SeriesForEvent se, List<AgendaEventItem> listItems, boolean eventsLongClickable,
                         boolean singleDayOnly, Date singleDayDate) {
        this.activity = activity;
        this.app = app;
        this.seriesForEvent = se;
        this.eventsFragment = eventsFragment;
        this.listItems = listItems;
        this.eventsLongClickable = eventsLongClickable;
        this.singleDayOnly = singleDayOnly;
        this.singleDayDate = singleDayDate;

        avatarSize = app.convertDpToPixels(50);
        nowString = activity.getString(R.string.agenda_event_now);
        untilString = activity.getString(R.string.agenda_event_until);
        allDayString = activity.getString(R.string.agenda_event_all_day);
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two row types; the list uses it to keep separate recycle pools for header
        // and item layouts.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        AgendaEventItem event = listItems.get(position);
        // Any of the four header flags makes the row a header; everything else is drawn as an
        // event row.
        if (event.isTodayHeader() || event.isTomorrowHeader() || event.isaLittleAfterThatHeader() || event.isSingleDayHeader()) {
            return HEADER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int i) {
        return listItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, 0.
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final ViewHolder vh;
        final AgendaEventItem event = listItems.get(position);
        final int rowType = getItemViewType(position);
        // Captured as a final copy so the click listeners below can use it; they re-read listItems
        // at click time rather than holding the bound event.
        final int eventPosition = position;

        RelativeTimeSection relativeTimeSection;

        // Picks the section from the half-open ranges in headerIndices. Example with {0, 4, 7}:
        // positions 0-3 are TODAY, 4-6 TOMORROW, 7 and later AFTER_TOMORROW. With the default {0,
        // 0, 0}, both ranges are empty, so every row lands in AFTER_TOMORROW unless singleDayOnly
        // is set.
        if (singleDayOnly) {
            relativeTimeSection = RelativeTimeSection.TODAY;
        } else if (position >= headerIndices[0] && position < headerIndices[1]) {
            relativeTimeSection = RelativeTimeSection.TODAY;
        } else if (position >= headerIndices[1] && position < headerIndices[2]) {
            relativeTimeSection = RelativeTimeSection.TOMORROW;
        } else {
            relativeTimeSection = RelativeTimeSection.AFTER_TOMORROW;
        }

        // A fresh view gets a holder holding only the widgets of its own layout; the other type's
        // fields stay null, which resetRow checks for.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)activity.getSystemService( android.content.Context.LAYOUT_INFLATER_SERVICE );
            switch (rowType) {
                case HEADER_TYPE:
                    view = vi.inflate(R.layout.event_agenda_list_header, parent, false);
                    vh = new ViewHolder();
                    vh.headerTopMargin = view.findViewById(R.id.event_header_top_margin);
                    vh.headerTitle = (TextView)view.findViewById(R.id.event_list_header_title);
                    vh.headerSubTitle = (TextView)view.findViewById(R.id.event_list_header_subtitle);
                    vh.headerTimeTitle = (TextView)view.findViewById(R.id.event_list_header_time_title);
                    vh.headerTimeSubTitle = (TextView)view.findViewById(R.id.event_list_header_time_subtitle);

                    view.setTag(vh);
                    break;
                case ITEM_TYPE:
                    view = vi.inflate(R.layout.event_agenda_list_item, parent, false);
                    vh = new ViewHolder();
                    vh.eventRow = view.findViewById(R.id.event_row);
                    vh.title = (TextView)view.findViewById(R.id.event_item_title);
                    vh.location = (TextView)view.findViewById(R.id.event_item_location);
                    vh.avatarLeft = (ImageView)view.findViewById(R.id.event_item_avatar_left);
                    vh.avatarRight = (ImageView)view.findViewById(R.id.event_item_avatar_right);
                    vh.avatarMid = (ImageView)view.findViewById(R.id.event_item_avatar_mid);
                    vh.timeText = (TextView)view.findViewById(R.id.event_item_time_text);
                    vh.reminderIcon = (ImageView)view.findViewById(R.id.event_reminder_icon);
                    vh.recurringIcon = (ImageView)view.findViewById(R.id.event_recurring_icon);
                    view.setTag(vh);
                    break;
                default:
                    vh = null;
            }
        } else {
            // Recycled views carry the holder attached when they were first inflated, so no
            // findViewById is repeated.
            vh = (ViewHolder)view.getTag();
        }

        if (vh == null) {
            return null;
        }

        // Typefaces and the reset run on every bind because a recycled view keeps whatever text
        // and visibility its previous row left on it.
        setTypefaces(vh);
        resetRow(vh);

        switch (rowType) {
            case HEADER_TYPE:
                // Header widgets start from a known state here, since a recycled header may have
                // been any of the four header kinds; each branch below then shows only what it
                // needs.
                vh.headerTopMargin.setVisibility(View.GONE);
                vh.headerSubTitle.setVisibility(View.VISIBLE);
                vh.headerTimeTitle.setVisibility(View.GONE);
                vh.headerTimeSubTitle.setVisibility(View.GONE);

                // The today header shows the current date in the device's medium format and, only
                // when a next-event string has been supplied, the next-event title and text.
                if (event.isTodayHeader()) {

                    Calendar nowCal = Calendar.getInstance();
                    DateFormat df = android.text.format.DateFormat.getMediumDateFormat(activity);
                    vh.headerTitle.setText(eventsFragment.getString(R.string.event_today));
                    vh.headerSubTitle.setText(df.format(nowCal.getTime()));

                    if (TextUtils.isEmpty(nextEventString)) {
                        vh.headerTimeTitle.setVisibility(View.GONE);
                    } else {
                        vh.headerTimeTitle.setVisibility(View.VISIBLE);
                        vh.headerTimeSubTitle.setVisibility(View.VISIBLE);
                        vh.headerTimeTitle.setText(eventsFragment.getString(R.string.event_next_event));
                        vh.headerTimeSubTitle.setText(nextEventString);
                    }

                } else if (event.isTomorrowHeader()) {
                    // Tomorrow's header adds the top spacer and shows the current date plus one
                    // day.
                    vh.headerTopMargin.setVisibility(View.VISIBLE);
                    Calendar nowCal = Calendar.getInstance();
                    nowCal.add(Calendar.DATE, 1);
                    DateFormat df = android.text.format.DateFormat.getMediumDateFormat(activity);
                    vh.headerTitle.setText(eventsFragment.getString(R.string.event_tomorrow));
                    vh.headerSubTitle.setText(df.format(nowCal.getTime()));
                } else if (event.isaLittleAfterThatHeader()) {
                    vh.headerTopMargin.setVisibility(View.VISIBLE);
                    vh.headerTitle.setText(eventsFragment.getString(R.string.event_after_that));
                    vh.headerSubTitle.setVisibility(View.GONE);
                } else if (event.isSingleDayHeader()) {
                    // Single-day mode titles its one header with the header item's own start date
                    // in the long format.
                    DateFormat df = android.text.format.DateFormat.getLongDateFormat(activity);
                    String startTime = df.format(event.startTime);
                    vh.headerTitle.setText(startTime);
                    vh.headerSubTitle.setVisibility(View.GONE);
                }
                break;

            case ITEM_TYPE:

                vh.title.setText(event.title);
                setLocationText(event, vh.location);
                setTimeText(event, vh.timeText, relativeTimeSection);
                setAvatars(event, vh);
                setIconVisibility(event, vh);

                // The long-click flag is set on every bind, so a recycled row takes this adapter's
                // setting rather than its previous one.
                vh.eventRow.setLongClickable(eventsLongClickable);
                if (eventsLongClickable) {
                    vh.eventRow.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            AgendaEventItem event = listItems.get(eventPosition);

                            // Long click passes the event's calendar event to the delete dialog
                            // under the "event" key.
                            DeleteEventDialog deleteEventDialog = new DeleteEventDialog();
                            Bundle args = new Bundle();
                            args.putSerializable("event", event.avocadoCalendarEvent);
                            deleteEventDialog.setArguments(args);
                            deleteEventDialog.showDialog(activity);

                            return true;
                        }
                    });
                }
                vh.eventRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AgendaEventItem event = listItems.get(eventPosition);
                        // A collapsed series row opens the list of its occurrences, passed as an
                        // array under "events"; any result returns to the activity under request
                        // code 7.
                        if (event.aLittleAfterThatSeries && seriesForEvent != null) {

                            List<AgendaEventItem> eventsInSeries = seriesForEvent.getSeriesForEvent(event);

                            Intent recurringEventsActivity = new Intent(activity, ListRecurringEventsActivity.class);
                            AgendaEventItem[] eventsArray = new AgendaEventItem[eventsInSeries.size()];
                            eventsInSeries.toArray(eventsArray);
                            recurringEventsActivity.putExtra("events", eventsArray);
                            activity.startActivityForResult(recurringEventsActivity, 7);
                        } else {
                            // Without a fragment the activity edits the event itself, passing it
                            // under "edit_event" with request code 8; otherwise the fragment
                            // decides what a tap does.
                            if (eventsFragment == null) {
                                Intent addIntent = new Intent(activity, AddEditEventActivity.class);
                                addIntent.putExtra("edit_event", event.avocadoCalendarEvent);
                                activity.startActivityForResult(addIntent, 8);
                            } else {
                                eventsFragment.onAgendaItemClicked(event);
                            }
                        }
                    }
                });
                break;
        }

        return view;
    }

    /**
     * Each field is null-checked because a holder only has the widgets of the layout it was built
     * from. Avatars start hidden so setAvatars only needs to turn on the ones it uses.
     */
    void resetRow(ViewHolder vh) {

        if (vh.headerTimeTitle != null) {
            vh.headerTimeTitle.setText("");
        }

        if (vh.avatarLeft != null) {
            vh.avatarLeft.setVisibility(View.GONE);
        }

        if (vh.avatarRight != null) {
            vh.avatarRight.setVisibility(View.GONE);
        }

        if (vh.avatarMid != null) {
            vh.avatarMid.setVisibility(View.GONE);
        }

        if (vh.timeText != null) {
            vh.timeText.setText("");
        }

    }

    /**
     * Stores the text for the today header and redraws the list so the header picks it up.
     */
    public void setNextEventView(String eventString) {
        nextEventString = eventString;
        notifyDataSetChanged();
    }

    /**
     * Caches the child views of one row; a header holder fills only the header fields, an item
     * holder only the event fields.
     */
    static class ViewHolder {
        View eventRow;
        View headerTopMargin;
        TextView headerTitle;
        TextView headerSubTitle;
        TextView headerTimeTitle;
        TextView headerTimeSubTitle;
        ImageView avatarLeft;
        ImageView avatarRight;
        ImageView avatarMid;
        TextView title;
        TextView location;
        TextView timeText;
        ImageView reminderIcon;
        ImageView recurringIcon;
    }

    /**
     * Which agenda section a row belongs to; in setTimeText it decides which dates and times a
     * multi-day event shows.
     */
    enum RelativeTimeSection {
        TODAY, TOMORROW, AFTER_TOMORROW
    }

    void setTypefaces(ViewHolder vh) {
        Typefaces.setAppDefaultTypeface(app, vh.title);
        Typefaces.setAppDefaultTypeface(app, vh.location);
        Typefaces.setAppDefaultTypeface(app, vh.timeText);
        Typefaces.setAppThinTypeface(app, vh.headerTitle);
        Typefaces.setAppDefaultTypeface(app, vh.headerSubTitle);
        Typefaces.setAppDefaultTypeface(app, vh.headerTimeTitle);
        Typefaces.setAppDefaultTypeface(app, vh.headerTimeSubTitle);
    }

    void setLocationText(AgendaEventItem event, TextView textView) {
        if (TextUtils.isEmpty(event.location)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(event.location);
        }
    }

    /**
     * Builds the right-hand time label. Multi-day events show their start and end relative to the
     * section. All-day events show the all-day text, or the date in the later section. Other
     * events show either a date (if more than one day ahead) or start and end clock times.
     */
    void setTimeText(AgendaEventItem event, TextView textView, RelativeTimeSection relativeTimeSection) {

        String timeString;
        // "MMM d" formats a date such as "Mar 5", used wherever a row shows a day instead of a
        // clock time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        Date compareDate;
        // Every relative comparison below is made against this date: the chosen day in single-day
        // mode, otherwise the moment of binding.
        if (singleDayOnly) {
            compareDate = singleDayDate;
        } else {
            compareDate = new Date();
        }

        // Each of the start and end times is checked against the same reference day for three
        // cases: the same day, exactly one day later, or more than one day later. The section
        // branches below then choose which of these to show.
        if (event.isMultiDay()) {

            boolean startsOnCompareDate = CalendarUtils.isSameDay(compareDate, event.startTime);
            boolean startsDayAfterCompareDate = CalendarUtils.isOneDayInFuture(compareDate, event.startTime);
            boolean startsMoreThanOneDayAfterCompareDate = CalendarUtils.isMoreThanOneDayInFuture(compareDate, event.startTime);

            boolean endsOnCompareDate = CalendarUtils.isSameDay(compareDate, event.endTime);
            boolean endsDayAfterCompareDate = CalendarUtils.isOneDayInFuture(compareDate, event.endTime);
            boolean endsMoreThanOneDayAfterCompareDate = CalendarUtils.isMoreThanOneDayInFuture(compareDate, event.endTime);

            String startTime = "", endTime = "";
            if (relativeTimeSection == RelativeTimeSection.TODAY) {

                // Date.compareTo returns -1, 0 or 1, so these three cases cover every ordering of
                // start time and reference date.
                switch(event.startTime.compareTo(compareDate)) {
                    case -1:
                        // Started before now
                        startTime = "";
                        break;
                    case 0:
                        // Started now
                        startTime = nowString;
                        break;
                    case 1:
                        // Starts after now
                        startTime = chopAmPm(timeFormat.format(event.startTime));
                        startTime = chopZeros(startTime);
                        break;
                }

                // In the today section an end on the reference day shows its clock time, whether
                // it has passed or not; an end on a later day shows only its date.
                switch(event.endTime.compareTo(compareDate)) {
                    case -1:
                        // Ended before now
                        if (endsOnCompareDate) {
                            endTime = chopAmPm(timeFormat.format(event.endTime));
                            endTime = chopZeros(endTime);
                        }
                        break;
                    case 0:
                        // End now
                        endTime = nowString;
                        break;
                    case 1:
                        // Ends after now
                        if (endsOnCompareDate) {
                            endTime = chopAmPm(timeFormat.format(event.endTime));
                            endTime = chopZeros(endTime);
                        }

                        // Spans into the days just after and not including today
                        else if (endsDayAfterCompareDate || endsMoreThanOneDayAfterCompareDate) {
                            endTime = dateFormat.format(event.endTime);
                        }
                        break;
                }

            } else if (relativeTimeSection == RelativeTimeSection.TOMORROW) {

                // The tomorrow section shows a start time only for events beginning exactly one
                // day after the reference date.
                switch(event.startTime.compareTo(compareDate)) {
                    case -1:
                        // Started before now
                        startTime = "";
                        break;
                    case 0:
                        // Started now
                        startTime = "";
                        break;
                    case 1:
                        // Starts after now - don't bother displaying if it starts today since it's shown
                        // in the "today" section
                        if (startsOnCompareDate) {
                            startTime = "";
                        }
                        else if (startsDayAfterCompareDate) {
                            startTime = chopAmPm(timeFormat.format(event.startTime));
                            startTime = chopZeros(startTime);
                        }
                        break;
                }

                // Only ends after the reference date are shown: a clock time if the end falls
                // tomorrow, a date if it falls later; any other end leaves endTime empty.
                switch(event.endTime.compareTo(compareDate)) {
                    case 1:
                        // Ends after now
                        if (endsDayAfterCompareDate) {
                            endTime = chopAmPm(timeFormat.format(event.endTime));
                            endTime = chopZeros(endTime);
                        } else if (endsMoreThanOneDayAfterCompareDate) {
                            endTime = dateFormat.format(event.endTime);
                        }
                        break;
                }
            }

            else if (relativeTimeSection == RelativeTimeSection.AFTER_TOMORROW) {

                // The later section shows only dates, and only for starts and ends more than one
                // day away.
                switch(event.startTime.compareTo(compareDate)) {
                    case -1:
                        // Started before now
                        startTime = "";
                        break;
                    case 0:
                        // Started now
                        startTime = "";
                        break;
                    case 1:
                        // Starts after now - don't bother displaying if it starts today or tomorrow since
                        // it's shown in those sections
                        if (startsOnCompareDate) {
                            startTime = "";
                        }
                        else if (startsDayAfterCompareDate) {
                            startTime = "";
                        }
                        else if (startsMoreThanOneDayAfterCompareDate) {
                            startTime = dateFormat.format(event.startTime);
                        }
                        break;
                }

                switch(event.endTime.compareTo(compareDate)) {
                    case 1:
                        // Ends after now
                        if (endsMoreThanOneDayAfterCompareDate) {
                            endTime = dateFormat.format(event.endTime);
                        }
                        break;
                }
            }

            // Without an end value the label is just the start value, which may itself be empty.
            // Otherwise the start, untilString and the end are joined with single spaces; an empty
            // start leaves the label beginning with a space.
            if (TextUtils.isEmpty(endTime)) {
                timeString = startTime;
            } else {
                timeString = startTime + " " + untilString + " " + endTime;
            }

        } else {

            // A single-day all-day event reads as the all-day text in the today and tomorrow
            // sections, but as its "MMM d" date in the later section.
            if (event.allDay) {
                if (relativeTimeSection == RelativeTimeSection.AFTER_TOMORROW) {
                    timeString = dateFormat.format(event.startTime);
                } else {
                    timeString = allDayString;
                }
            } else if (CalendarUtils.isMoreThanOneDayInFuture(compareDate, event.startTime)) {
                timeString = dateFormat.format(event.startTime);
            } else {
                String startTime = timeFormat.format(event.startTime);
                startTime = chopAmPm(startTime);
                startTime = chopZeros(startTime);
                // Reminder-only events have no meaningful end, so only the start time is shown;
                // others read as "start - end", e.g. "9a - 10:30a".
                if (event.reminderOnly) {
                    timeString = startTime;
                } else {
                    java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(activity);
                    String endTime = df.format(event.endTime);
                    endTime = chopAmPm(endTime);
                    endTime = chopZeros(endTime);
                    timeString = startTime + " - " + endTime;
                }
            }
        }

        textView.setText(timeString);
    }

    /**
     * Shortens a formatted time to a one-letter suffix. Example: "3:00 PM" lowers to "3:00 pm",
     * "pm" is found at index 5, and the result is "3:00" + "p" = "3:00p". Strings without am or
     * pm, such as 24-hour times, come back unchanged and in their original case.
     */
    String chopAmPm(String chopMe) {
        String sourceToLowered = chopMe.toLowerCase();
        int amIndex = sourceToLowered.indexOf("am");
        if (amIndex >-1) {
            chopMe = sourceToLowered.trim().substring(0,amIndex).trim() + "a";
        } else {
            int pmIndex = sourceToLowered.indexOf("pm");
            if (pmIndex >-1) {
                chopMe = sourceToLowered.trim().substring(0,pmIndex).trim() + "p";
            }
        }
        return chopMe;
    }

    /**
     * Drops whole-hour minutes, e.g. "3:00p" becomes "3p" while "10:30a" is kept; every ":00" in
     * the string is removed.
     */
    String chopZeros(String chopMe) {
        if (chopMe.indexOf(":00") > -1) {
            return chopMe.replace(":00", "");
        } else {
            return chopMe;
        }
    }

    /**
     * Decides which avatars to show from whether each partner's id appears in the first two
     * usersAttending entries. If there is no couple, both ids stay null and no avatar is shown.
     */
    void setAvatars(AgendaEventItem event, ViewHolder vh) {

        String myAvatarUrlString = null;
        String booAvatarUrlString = null;

        String myUserId = null;
        String booUserId = null;

        boolean meAttending, booAttending;

        AvocadoCouple couple = app.getCouple();
        if (couple != null) {

            URL myAvatarURL = couple.getCurrentUser().getAvatarUrl();
            if (myAvatarURL != null) {
                myAvatarUrlString = myAvatarURL.toString();
            }

            URL booAvatarURL = couple.getOtherUser().getAvatarUrl();
            if (booAvatarURL != null) {
                booAvatarUrlString = booAvatarURL.toString();
            }

            myUserId = couple.getCurrentUser().getId();
            booUserId = couple.getOtherUser().getId();
        }

        // Reads indexes 0 and 1 directly, so usersAttending must have at least two entries; an
        // entry may be null, since equals on the non-null id just returns false.
        if (myUserId != null && (myUserId.equals(event.usersAttending[0]) || myUserId.equals(event.usersAttending[1]))) {
            meAttending = true;
        } else {
            meAttending = false;
        }

        if (booUserId != null && (booUserId.equals(event.usersAttending[0]) || booUserId.equals(event.usersAttending[1]))) {
            booAttending = true;
        } else {
            booAttending = false;
        }

        if (!meAttending && !booAttending) {
            vh.avatarLeft.setVisibility(View.GONE);
            vh.avatarRight.setVisibility(View.GONE);
            vh.avatarMid.setVisibility(View.GONE);
        } else if (meAttending && !booAttending) {
            vh.avatarLeft.setVisibility(View.GONE);
            vh.avatarRight.setVisibility(View.GONE);
            vh.avatarMid.setVisibility(View.VISIBLE);
            loadAvatar(myAvatarUrlString, vh.avatarMid, R.drawable.default_avatar_left);
        } else if (!meAttending && booAttending) {
            vh.avatarLeft.setVisibility(View.GONE);
            vh.avatarRight.setVisibility(View.GONE);
            vh.avatarMid.setVisibility(View.VISIBLE);
            loadAvatar(booAvatarUrlString, vh.avatarMid, R.drawable.default_avatar_left);
        } else if (meAttending && booAttending) {
            vh.avatarLeft.setVisibility(View.VISIBLE);
            vh.avatarRight.setVisibility(View.VISIBLE);
            vh.avatarMid.setVisibility(View.GONE);
            loadAvatar(myAvatarUrlString, vh.avatarLeft, R.drawable.default_avatar_left);
            loadAvatar(booAvatarUrlString, vh.avatarRight, R.drawable.default_avatar_right);
        }

    }

    /**
     * Requests a square image of avatarSize pixels, center-cropped and then cut to a circle. The
     * placeholder shows until the load completes, and fading is off.
     */
    void loadAvatar(String url, ImageView imageView, int placeholderId) {
        Picasso.with(activity)
                .load(url)
                .resize(avatarSize, avatarSize)
                .centerCrop()
                .transform(new CropCircleTransformation())
                .noFade()
                .placeholder(placeholderId)
                .into(imageView);
    }

    void setIconVisibility(AgendaEventItem event, ViewHolder vh) {
        // The reminder icon needs a non-empty reminders list; the recurring icon only needs
        // repeats to be non-null.
        vh.reminderIcon.setVisibility(event.reminders != null && event.reminders.size() > 0 ? View.VISIBLE : View.GONE);
        vh.recurringIcon.setVisibility(event.repeats != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the backing list without notifyDataSetChanged, so the caller must refresh the list
     * itself; click listeners read whichever list is current when tapped.
     */
    public void setListItems(List<AgendaEventItem> listItems) {
        this.listItems = listItems;
    }

    /**
     * Expects three ascending positions: where the today, tomorrow and later sections start. The
     * array is stored as passed and read in getView on every bind.
     */
    public void setHeaderIndices(int[] headerIndices) {
        this.headerIndices = headerIndices;
    }

}
