/*
 * Turns a JSON array of calendar events into content provider operations and a list of
 * AvocadoCalendarEvent objects. parse first passes the whole array to processCalendarEvents, which
 * appends an insert for each event and for each of its attendees and reminders, followed by
 * deletes that remove rows no longer present in the response. It then builds the domain list from
 * the same array. The batch is filled here and applied by JSONHandler.parseAndApply.
 */
package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;

import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoCalendarEvent;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventsHandler extends JSONHandler {
    private static final String LOG_TAG = LogUtils.makeLogTag(CalendarEventsHandler.class);
    
    /**
     * The context is kept by JSONHandler in a static field, so it is shared by every handler
     * instance.
     */
    public CalendarEventsHandler(Context context) {
        super(context);
    }

    /**
     * Returns null only when json is null; malformed JSON gives an empty list.
     */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        Serializable result = null;
        if (json != null) {
            // parseJSONArray swallows JSONException and returns null, so invalid input adds no
            // operations and yields an empty list.
            JSONArray jArray = parseJSONArray(json);
            // The database operations are queued before the domain objects are built, so an entry
            // that fails AvocadoCalendarEvent.fromJSON below still gets written.
            processCalendarEvents(jArray, batch);
            JSONObject jObject = null;
            if (jArray == null) {
                result = new ArrayList<AvocadoCalendarEvent>(0);
            } else {
                int len = jArray.length();
                ArrayList<AvocadoCalendarEvent> calendarEvents = new ArrayList<AvocadoCalendarEvent>(len);
                for (int i = 0; i < len; i++) {
                    // Entries that are not JSON objects are skipped here and in
                    // processCalendarEvents alike.
                    jObject = jArray.optJSONObject(i);
                    if (jObject != null) {
                        try {
                            AvocadoCalendarEvent calendarEvent = AvocadoCalendarEvent.fromJSON(jObject);
                            calendarEvents.add(calendarEvent);
                        } catch (JSONException e) {
                            // Only the malformed event is dropped; the loop goes on with the next
                            // one.
                            Log.e(LOG_TAG, "Malformed JSON for calendar event.", e);
                        }
                    }
                }
                result = calendarEvents;
            }
        }
        return result;
    }
    
    /**
     * For each event the batch gets the event insert, then attendee inserts and their delete, then
     * reminder inserts and their delete; the delete of stale events comes last, after the loop.
     */
    private void processCalendarEvents(JSONArray array, ArrayList<ContentProviderOperation> batch) {
        if (array != null) {
            int len = array.length();
            ArrayList<String> sids = new ArrayList<String>(len);
            for (int i = 0; i < len; i++) {
                JSONObject jsonCalendarEvent = array.optJSONObject(i);
                if (jsonCalendarEvent != null) {
                    // A missing id becomes an empty sid, which is still inserted and kept by the
                    // stale-event delete.
                    String eventSid = jsonCalendarEvent.optString("id", "");
                    sids.add(eventSid);
                    
                    // main calendar event
                    batch.add(ContentProviderOperation.newInsert(AvocadoContract.CalendarEvents.CONTENT_URI)
                            .withValue("sid", eventSid)
                            .withValue("start_time", jsonCalendarEvent.optLong("startTime"))
                            .withValue("end_time", jsonCalendarEvent.optLong("endTime"))
                            .withValue("title", jsonCalendarEvent.isNull("title") ? null : jsonCalendarEvent.optString("title"))
                            .withValue("description", jsonCalendarEvent.isNull("description") ? null : jsonCalendarEvent.optString("description"))
                            .withValue("location", jsonCalendarEvent.isNull("location") ? null : jsonCalendarEvent.optString("location"))
                            .withValue("repeat", jsonCalendarEvent.isNull("recurrenceType") ? "-1" : jsonCalendarEvent.optString("recurrenceType"))
                            .withValue("time_created", jsonCalendarEvent.optLong("timeCreated"))
                            .withValue("time_updated", jsonCalendarEvent.optLong("timeUpdated"))
                            .withValue("all_day", jsonCalendarEvent.optBoolean("allDay", false))
                            .withValue("is_google", jsonCalendarEvent.optBoolean("isGoogle", false))
                            .withValue("timezone", jsonCalendarEvent.isNull("timezone") ? null : jsonCalendarEvent.optString("timezone"))
                            .withValue("recurring_event_id", jsonCalendarEvent.isNull("recurringEventId") ? null : jsonCalendarEvent.optString("recurringEventId"))
                            .build());
                    
                    // Without an "attending" array the event's existing attendee rows are left
                    // untouched.
                    JSONArray attending = jsonCalendarEvent.optJSONArray("attending");
                    if (attending != null) {
                        int attlen = attending.length();
                        ArrayList<String> attendingSids = new ArrayList<String>(attlen);
                        for (int j = 0; j < attlen; j++) {
                            String userSid = attending.optString(j);
                            // The row sid joins event and user ids, for example event "e1" and
                            // user "u2" give "e1u2".
                            String attendingSid = eventSid + userSid;
                            attendingSids.add(attendingSid);
                            batch.add(ContentProviderOperation.newInsert(AvocadoContract.CalendarEventUsers.CONTENT_URI)
                                    .withValue("sid", attendingSid)
                                    .withValue("calendar_event_sid", eventSid)
                                    .withValue("user_sid", userSid)
                                    .build());
                        }
                        
                        // clean out any stale attendings
                        StringBuilder selection = new StringBuilder();
                        // With attendees "e1u1" and "e1u2" this yields "sid NOT IN (?,?) AND
                        // calendar_event_sid=? " and the args [e1u1, e1u2, e1].
                        ArrayList<String> selectionArgs = buildNotInParams(attendingSids, selection);
                        // With no attendees the selection is only the calendar_event_sid clause,
                        // so every attendee row of this event is deleted.
                        if (!selectionArgs.isEmpty()) {
                            selection.append(" AND ");
                        }
                        selection.append(" calendar_event_sid=? ");
                        selectionArgs.add(eventSid);
                        String[] array2 = new String[selectionArgs.size()];
                        String[] selectionArgsArray = selectionArgs.toArray(array2);
                        // The delete is scoped to this event, so attendee rows of other events are
                        // not affected.
                        batch.add(ContentProviderOperation.newDelete(AvocadoContract.CalendarEventUsers.CONTENT_URI).withSelection(selection.toString(), selectionArgsArray).build());
                    }
                    
                    // reminders
                    JSONArray reminders = jsonCalendarEvent.optJSONArray("reminders");
                    // Without a "reminders" array the event's existing reminder rows are left
                    // untouched.
                    if (reminders != null) {
                        int reminderslen = reminders.length();
                        ArrayList<String> remindersSids = new ArrayList<String>(reminderslen);
                        for (int j = 0; j < reminderslen; j++) {
                            JSONObject reminder = reminders.optJSONObject(j);
                            if (reminder != null) {
                                // A reminder without an id gets an empty sid.
                                String reminderSid = reminder.optString("id");
                                remindersSids.add(reminderSid);
                                // Every reminder is stored with the PUSH_NOTIFICATION type; no
                                // type is read from the JSON.
                                batch.add(ContentProviderOperation.newInsert(AvocadoContract.CalendarEventReminders.CONTENT_URI)
                                        .withValue("sid", reminderSid)
                                        .withValue("calendar_event_sid", eventSid)
                                        .withValue("user_sid", reminder.optString("userId"))
                                        .withValue("interval", reminder.optLong("interval"))
                                        .withValue("type", AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION.toString())
                                        .build());
                            }
                        }
                        // clean out any stale reminders
                        StringBuilder selection = new StringBuilder();
                        // Same selection pattern as for attendees: an empty reminder list deletes
                        // all reminder rows of this event.
                        ArrayList<String> selectionArgs = buildNotInParams(remindersSids, selection);
                        if (!selectionArgs.isEmpty()) {
                            selection.append(" AND ");
                        }
                        selection.append(" calendar_event_sid=? ");
                        selectionArgs.add(eventSid);
                        String[] array2 = new String[selectionArgs.size()];
                        String[] selectionArgsArray = selectionArgs.toArray(array2);
                        batch.add(ContentProviderOperation.newDelete(AvocadoContract.CalendarEventReminders.CONTENT_URI).withSelection(selection.toString(), selectionArgsArray).build());
                    }
                    
                    
                }
            }
            
            // clean out any stale calendar events
            StringBuilder selection = new StringBuilder();
            // This delete has no calendar_event_sid clause, so it matches events across the whole
            // table whose sid is not in the response. With no events received the selection stays
            // empty and the args array has no entries.
            ArrayList<String> selectionArgs = buildNotInParams(sids, selection);
            String[] args = new String[selectionArgs.size()];
            String[] selectionArgsArray = selectionArgs.toArray(args);
            batch.add(ContentProviderOperation.newDelete(AvocadoContract.CalendarEvents.CONTENT_URI).withSelection(selection.toString(), selectionArgsArray).build());
        }
    }

}
