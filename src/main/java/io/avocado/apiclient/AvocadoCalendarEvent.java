/*
 * Models one calendar event read from the API. The static fromJSON reads the required id, title
 * and times, the 'attending' and 'reminders' arrays and the optional fields, then passes them
 * through the long constructor. It sets userId on the result afterwards, since the constructor
 * does not take it. Reminder orders reminders by interval, and fromSameSeries groups recurring
 * events by an id prefix.
 */
package io.avocado.apiclient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoCalendarEvent extends AvocadoItem {

    private static final long serialVersionUID = 8856406220908793662L;

    /**
     * Kinds of reminder delivery; toString gives the wire name.
     */
    static public enum ReminderType {
        PUSH_NOTIFICATION("push");

        private String name;

        ReminderType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    };

    /**
     * Recurrence kinds; toString gives the lowercase wire name that fromJSON matches exactly
     * against 'recurrenceType'.
     */
    static public enum Repeat {
        DAILY("daily"), WEEKLY("weekly"), MONTHLY("monthly"), YEARLY("yearly"), GOOGLE_INSTANCE("google_instance");

        private String name;

        Repeat(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Two values whose toString returns the wire names 'none' and 'all'.
     */
    static public enum RecurrenceInfluence {
        NONE("none"),
        ALL("all");

        private String name;

        RecurrenceInfluence(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * One reminder; lists of these sort by interval, ascending.
     */
    public static class Reminder implements Serializable, Comparable<Reminder> {
        private static final long serialVersionUID = -7891993598596696880L;
        public String id;
        public String userId;
        public long interval;
        public ReminderType type;

        public Reminder(String id, String userId, long interval, ReminderType type) {
            this.id = id;
            this.userId = userId;
            this.interval = interval;
            this.type = type;
        }

        @Override
        public int compareTo(Reminder otherReminder) {
            // 600000 against 300000 gives 300000, so the larger interval sorts later.
            return (int) (this.interval - otherReminder.interval);
        }
    }

    private String userId;
    private Date startTime;
    private Date endTime;
    private String title;
    private String description;
    private String location;
    private Repeat repeat;
    /**
     * Ids read from the 'attending' array, in array order.
     */
    private List<String> attendance;
    private List<Reminder> reminders;
    private boolean allDay;
    private boolean isGoogle;
    private String timezone;
    private String recurringEventId;
    
    /**
     * These three fields are filled only through their setters, never by fromJSON.
     */
    private String googleInstanceId;
    private Date originalStartTime;
    private Date originalEndTime;

    public AvocadoCalendarEvent(String id, Date startTime, Date endTime, String title,
            String description, String location, Date timeCreated, Date timeUpdated, Repeat repeat,
            List<String> attendance, List<Reminder> reminders, boolean allDay, boolean isGoogle,
            String timezone, String recurringEventId) {
        super(id, timeCreated, timeUpdated);
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.description = description;
        this.location = location;
        this.repeat = repeat;
        this.attendance = attendance;
        this.reminders = reminders;
        this.allDay = allDay;
        this.isGoogle = isGoogle;
        this.timezone = timezone;
        this.recurringEventId = recurringEventId;
    }

    static public AvocadoCalendarEvent fromJSON(JSONObject eventJSON) throws JSONException {
        List<String> attendance = new ArrayList<String>();
        // Both 'attending' and 'reminders' are required; a missing array throws JSONException.
        JSONArray attendanceJSON = eventJSON.getJSONArray("attending");
        for (int i = 0; i < attendanceJSON.length(); i++) {
            attendance.add(attendanceJSON.getString(i));
        }

        List<Reminder> reminders = new ArrayList<Reminder>();
        JSONArray remindersJSON = eventJSON.getJSONArray("reminders");
        for (int i = 0; i < remindersJSON.length(); i++) {
            JSONObject reminderJSON = remindersJSON.getJSONObject(i);
            long interval = reminderJSON.getLong("interval");
            ReminderType type = ReminderType.PUSH_NOTIFICATION; // Only push reminders exist
            // Each reminder entry must carry 'id' and 'userId' as well as 'interval', or parsing
            // of the whole event fails.
            Reminder reminder = new Reminder(reminderJSON.getString("id"),
                    reminderJSON.getString("userId"), interval, type);
            reminders.add(reminder);
        }

        String description = null;
        // isNull covers both a missing key and JSON null, leaving description, and location below,
        // null.
        if (!eventJSON.isNull("description")) {
            description = eventJSON.getString("description");
        }

        String location = null;
        if (!eventJSON.isNull("location")) {
            location = eventJSON.getString("location");
        }

        Repeat repeat = null;
        // The match is case-sensitive, so 'weekly' gives WEEKLY but 'Weekly' matches nothing; an
        // unmatched string leaves repeat null, as for a one-off event.
        if (!eventJSON.isNull("recurrenceType")) {
            String recurrenceString = eventJSON.getString("recurrenceType");
            if (recurrenceString.equals("" + Repeat.DAILY)) {
                repeat = Repeat.DAILY;
            } else if (recurrenceString.equals("" + Repeat.WEEKLY)) {
                repeat = Repeat.WEEKLY;
            } else if (recurrenceString.equals("" + Repeat.MONTHLY)) {
                repeat = Repeat.MONTHLY;
            } else if (recurrenceString.equals("" + Repeat.YEARLY)) {
                repeat = Repeat.YEARLY;
            } else if (recurrenceString.equals("" + Repeat.GOOGLE_INSTANCE)) {
                repeat = Repeat.GOOGLE_INSTANCE;
            }
        }

        boolean allDay = eventJSON.optBoolean("allDay", false);
        boolean isGoogle = eventJSON.optBoolean("isGoogle", false);
        // optString yields an empty string, not null, when timezone or recurringEventId is absent.
        String timezone = eventJSON.optString("timezone");
        String recurringId = eventJSON.optString("recurringEventId");
        // The four times are epoch milliseconds and, together with id and title, are required.
        AvocadoCalendarEvent result = new AvocadoCalendarEvent(eventJSON.getString("id"),
                new Date(eventJSON.getLong("startTime")), new Date(eventJSON.getLong("endTime")),
                eventJSON.getString("title"), description, location, new Date(
                        eventJSON.getLong("timeCreated")), new Date(eventJSON.getLong("timeUpdated")),
                repeat, attendance, reminders, allDay, isGoogle, timezone, recurringId);
        // Null, not empty, when absent, unlike timezone above.
        result.userId = eventJSON.optString("userId", null);

        return result;
    }

    public String getUserId() {
        return this.userId;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getLocation() {
        return this.location;
    }

    public Repeat getRepeat() {
        return this.repeat;
    }

    public List<String> getAttendance() {
        return this.attendance;
    }

    public List<Reminder> getReminders() {
        return this.reminders;
    }

    /**
     * Compares two events to determine if they're from the same series of
     * recurring events
     * 
     * @return Returns true if the events are from the same series, false
     *         otherwise
     */
    public boolean fromSameSeries(AvocadoCalendarEvent event) {
        // Both events need a non-null repeat, and then the first 11 characters of the ids decide:
        // 'abcdefghijkX' and 'abcdefghijkY' match. Ids shorter than 11 characters make substring
        // throw.
        boolean same = false;
        if (event != null && getRepeat() != null && event.getRepeat() != null) {
            same = event.getId().substring(0, 11).equals(getId().substring(0, 11));
        }
        return same;
    }

    public long getDuration() {
        // Milliseconds, so a one-hour event gives 3600000; both times must be non-null.
        return endTime.getTime() - startTime.getTime();
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isGoogle() {
        return isGoogle;
    }

    public String getTimezone() {
        return timezone;
    }
    
    public String getRecurringEventId() {
        return recurringEventId;
    }

    public void setRepeat(Repeat repeat) {
        this.repeat = repeat;
    }

    public void setRecurringEventId(String recurringEventId) {
        this.recurringEventId = recurringEventId;
    }

    public void setGoogleInstanceId(String googleInstanceId) {
        this.googleInstanceId = googleInstanceId;
    }

    public void setOriginalStartTime(Date originalStartTime) {
        this.originalStartTime = originalStartTime;
    }

    public void setOriginalEndTime(Date originalEndTime) {
        this.originalEndTime = originalEndTime;
    }

    public String getGoogleInstanceId() {
        return googleInstanceId;
    }

    public Date getOriginalStartTime() {
        return originalStartTime;
    }

    public Date getOriginalEndTime() {
        return originalEndTime;
    }

}
