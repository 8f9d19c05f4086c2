package io.avocado.android.events;

import android.os.Parcel;
import android.os.Parcelable;

import io.avocado.android.calendaradapter.library.CalendarEvent;
import io.avocado.android.util.CalendarUtils;
import io.avocado.apiclient.AvocadoCalendarEvent;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One row of the agenda: either a real event or a header marker whose id is one of the tag
 * constants below. Items sort by start time.
 */
public class AgendaEventItem implements Comparable<AgendaEventItem>, Serializable, Parcelable, CalendarEvent {

    private static final long serialVersionUID = 5006209545438900421L;
    public static final String EVENT_TODAY_HEADER_TAG = "_TODAY_";
    public static final String EVENT_TOMORROW_HEADER_TAG = "_TOMORROW_";
    public static final String EVENT_AFTERTOMORROW_HEADER_TAG = "_AFTER_TOMORROW_";
    public static final String EVENT_SINGLE_DAY_HEADER_TAG = "_SINGLE_DAY_";

    public String id;
    public String title;
    public String description;
    public String location;
    public Date startTime;
    public Date endTime;
    public String[] usersAttending;
    public boolean reminderOnly;
    public boolean allDay;
    public boolean isGoogle;
    public boolean aLittleAfterThatSeries;

    public AvocadoCalendarEvent.Repeat repeats;
    public AvocadoCalendarEvent avocadoCalendarEvent;
    public List<AvocadoCalendarEvent.Reminder> reminders;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(final AgendaEventItem otherItem) {
        // Both items need a non-null startTime. Equal start times compare as 0, so their relative
        // order is left to the sort.
        return startTime.compareTo(otherItem.startTime);
    }

    /*
         * (non-Javadoc)
         *
         * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
         */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The write order here is the parcel format. The Parcel constructor reads the fields back
        // in exactly this sequence, so reorder both together or neither.
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(location);

        // Both dates must be non-null when parcelled. They travel as epoch milliseconds.
        parcel.writeLong(startTime.getTime());
        parcel.writeLong(endTime.getTime());
        parcel.writeStringArray(usersAttending);
        // Booleans go as 1 or 0. The reader treats only 1 as true.
        parcel.writeInt(reminderOnly ? 1 : 0);
        parcel.writeInt(allDay ? 1 : 0);
        parcel.writeInt(isGoogle ? 1 : 0);
        parcel.writeInt(aLittleAfterThatSeries ? 1 : 0);
        parcel.writeSerializable(repeats);

        parcel.writeSerializable(avocadoCalendarEvent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order that writeToParcel wrote them.
     */
    public AgendaEventItem(final Parcel parcel) {
        id = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        location = parcel.readString();
        startTime = new Date(parcel.readLong());
        endTime = new Date(parcel.readLong());
        // createStringArray rebuilds the array at whatever length was written.
        usersAttending = parcel.createStringArray();
        reminderOnly = parcel.readInt() == 1 ? true : false;
        allDay = parcel.readInt() == 1 ? true : false;
        isGoogle = parcel.readInt() == 1 ? true : false;
        aLittleAfterThatSeries = parcel.readInt() == 1 ? true : false;
        repeats = (AvocadoCalendarEvent.Repeat) parcel.readSerializable();
        avocadoCalendarEvent = (AvocadoCalendarEvent) parcel.readSerializable();
        reminders = avocadoCalendarEvent != null ? avocadoCalendarEvent.getReminders() : null;
    }

    /**
     * Builds an agenda item from an API event and keeps a reference to that event in
     * avocadoCalendarEvent.
     */
    public AgendaEventItem(final AvocadoCalendarEvent calendarEvent) {

        id = calendarEvent.getId();
        title = calendarEvent.getTitle();
        description = calendarEvent.getDescription();
        location = calendarEvent.getLocation();
        startTime = calendarEvent.getStartTime();
        endTime = calendarEvent.getEndTime();
        final List<String> attendance = calendarEvent.getAttendance();
        // At least two slots. With zero or one attendee, the unused slots stay null; with more,
        // the array grows to hold every attendee.
        usersAttending = new String[2];
        if (attendance != null) {
            usersAttending = attendance.toArray(usersAttending);
        }

        // An event whose start equals its end, such as 09:00 to 09:00, is shown as a reminder. A
        // null startTime leaves reminderOnly false.
        if (startTime != null) {
            reminderOnly = startTime.equals(endTime);
        }

        allDay = calendarEvent.isAllDay();
        isGoogle = calendarEvent.isGoogle();
        repeats = calendarEvent.getRepeat();
        reminders = calendarEvent.getReminders();
        // Items built from an API event never belong to the "a little after that" series.
        aLittleAfterThatSeries = false;

        avocadoCalendarEvent = calendarEvent;
    }

    /**
     * Allows us to determine if this item represents a heading.
     *
     * @return boolean
     */
    public boolean isHeaderType() {
        // Only the today, tomorrow and after-tomorrow tags count here. The single-day tag does
        // not. The id must be non-null.
        return id.equals(EVENT_TODAY_HEADER_TAG) || id.equals(EVENT_TOMORROW_HEADER_TAG) || id.equals(EVENT_AFTERTOMORROW_HEADER_TAG);
    }

    /**
     * Allows us to determine if this item represents a heading for today
     *
     * @return boolean
     */
    public boolean isTodayHeader() {
        return id.equals(EVENT_TODAY_HEADER_TAG);
    }

    /**
     * Allows us to determine if this item represents a heading for the future
     *
     * @return boolean
     */
    public boolean isTomorrowHeader() {
        return id.equals(EVENT_TOMORROW_HEADER_TAG);
    }

    /**
     * Allows us to determine if this item represents a heading for a little after that
     *
     * @return boolean
     */
    public boolean isaLittleAfterThatHeader() {
        return id.equals(EVENT_AFTERTOMORROW_HEADER_TAG);
    }

    /**
     * Allows us to determine if this represents an event from the scheduled 'agenda' view
     *
     * @return boolean
     */
    public boolean isSingleDayHeader() {
        return id.equals(EVENT_SINGLE_DAY_HEADER_TAG);
    }

    /**
     * Allows us to determine if this item represents an event that is multi-day
     *
     * @return boolean
     */
    public boolean isMultiDay() {
        // True when start and end fall on different days, as CalendarUtils.isSameDay judges it.
        // 23:00 to 01:00 the next day counts as multi-day.
        return !CalendarUtils.isSameDay(startTime, endTime);
    }

    /**
     * Needed for the CalendarEvent interface for things like populating the body of the calendar view
     *
     * @return the start date
     */
    @Override
    public Date getStartDate() {
        return startTime;
    }

    /**
     * Needed for the CalendarEvent interface for things like populating the body of the calendar view
     *
     * @return the end date
     */
    @Override
    public Date getEndDate() {
        return endTime;
    }

    /**
     * The Parcelable CREATOR
     */
    public static final Parcelable.Creator<AgendaEventItem> CREATOR = new Parcelable.Creator<AgendaEventItem>() {
        // Parcelable requires a public static CREATOR to rebuild items from a parcel.
        @Override
        public AgendaEventItem createFromParcel(final Parcel in) {
            return new AgendaEventItem(in);
        }

        @Override
        public AgendaEventItem[] newArray(final int size) {
            return new AgendaEventItem[size];
        }
    };
}
