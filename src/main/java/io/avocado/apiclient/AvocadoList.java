/*
 * A named list of AvocadoListItem entries with its own id and timestamps, parsed from server JSON.
 * fromJSON builds each entry through AvocadoListItem.fromJSON in array order. It then wraps the
 * entries with the list's id, name and millisecond timestamps. Unlike the base class, equality
 * also requires the same update time, so an edited copy of a list is not equal to an older one.
 */
package io.avocado.apiclient;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoList extends AvocadoItem {

    private static final long serialVersionUID = 2945003254103700261L;

    private String name;
    private List<AvocadoListItem> items;

    public AvocadoList(String id, String name, List<AvocadoListItem> items, Date timeCreated,
                       Date timeUpdated) {
        super(id, timeCreated, timeUpdated);

        this.name = name;
        this.items = items;
    }

    public static AvocadoList fromJSON(JSONObject json) throws JSONException {
        AvocadoList list;
        // "items", "id", "name", "timeCreated" and "timeUpdated" are all required; any missing key
        // throws JSONException. An empty array gives an empty list.
        JSONArray itemsArray = json.getJSONArray("items");
        AvocadoListItem item;
        List<AvocadoListItem> items = new ArrayList<AvocadoListItem>(itemsArray.length());

        for (int i = 0; i < itemsArray.length(); i++) {
            item = AvocadoListItem.fromJSON(itemsArray.getJSONObject(i));
            items.add(item);
        }

        list = new AvocadoList(json.getString("id"), json.getString("name"), items,
                new Date(json.getLong("timeCreated")), new Date(json.getLong("timeUpdated")));

        return list;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null) {
            try {
                AvocadoList avoList = (AvocadoList) obj;
                // Same id but different update times means unequal. A failed cast, or a null id or
                // time, is logged and yields false.
                result = getId().equals(avoList.getId())
                         && getTimeUpdated().equals(avoList.getTimeUpdated());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Equality check for list failed.", e);
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this list.
     */
    public List<AvocadoListItem> getItems() {
        return items;
    }

    /**
     * Overload for AvocadoList arguments with the same newest-first rule as AvocadoItem.compareTo.
     */
    public int compareTo(AvocadoList list) {
        return getTimeUpdated() == null ? -1 : list.getTimeUpdated().compareTo(getTimeUpdated());
    }

}
