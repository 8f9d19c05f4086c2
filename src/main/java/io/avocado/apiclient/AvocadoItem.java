/*
 * Base for server items identified by an id and carrying creation and update times. Equality and
 * hash code depend on the id alone. Ordering sorts by update time, newest first. Instances convert
 * to and from an encoded string through Preferences.
 */
package io.avocado.apiclient;

import io.avocado.android.Preferences;

import java.io.Serializable;
import java.util.Date;

public class AvocadoItem implements Comparable<AvocadoItem>, Serializable {

    protected static final String LOG_TAG = "AvocadoAPI";
    private static final long serialVersionUID = -2748717922995109491L;
    protected String id;
    protected Date timeCreated, timeUpdated;

    public AvocadoItem(String id, Date timeCreated, Date timeUpdated) {
        this.id = id;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
    }

    public String getId() {
        return id;
    }

    public Date getTimeUpdated() {
        return timeUpdated;
    }

    public void setTimeUpdated(Date newTimeUpdated) {
        this.timeUpdated = newTimeUpdated;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    /**
     * Delegates to Preferences. fromEncodedString casts the decoded object back, so a string that
     * decodes to another type throws ClassCastException.
     */
    public String toEncodedString() {
        return Preferences.objectToEncodedString(this);
    }

    public static AvocadoItem fromEncodedString(String encodedString) {
        return (AvocadoItem) Preferences.encodedStringToObject(encodedString);
    }

    @Override
    public boolean equals(Object avoItem) {
        boolean result = false;

        // Only ids are compared. A non-AvocadoItem argument or a null id on this item raises an
        // exception that is swallowed, giving false.
        if (avoItem != null) {
            try {
                result = this.getId().equals(((AvocadoItem) avoItem).getId());
            } catch (Exception e) {
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int compareTo(AvocadoItem other) {
        // Sorts newest first: if a was updated at 100 and b at 200, a.compareTo(b) is positive, so
        // b comes first. An item whose own update time is null always reports -1.
        return getTimeUpdated() == null ? -1 : other.getTimeUpdated().compareTo(getTimeUpdated());
    }
}
