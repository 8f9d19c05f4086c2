/*
 * Turns one list change event from JSON into an action plus the details that action carries: a
 * whole new list, a new list name, or an item with its position. The constructor reads the ids and
 * the action first. It then hands the optional data object to parseActivityData, which branches on
 * the action, so the action must be set before the data is parsed.
 */
package io.avocado.apiclient.models;

import android.util.Log;

import io.avocado.apiclient.AvocadoAPIUtils;
import io.avocado.apiclient.AvocadoList;
import io.avocado.apiclient.AvocadoListItem;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoListUpdate implements Serializable {
    protected static final String LOG_TAG = "AvocadoAPI";

    private static final long serialVersionUID = 4894816813261199751L;

    private String listId = null;
    private String listItemId = null;
    private Actions action = Actions.UNKNOWN;
    private AvocadoList list;
    private String listName = null;
    private AvocadoListItem listItem;
    /**
     * Stays -1 unless an item action's data includes an index.
     */
    private int listItemIndex = -1;

    /**
     * Each constant carries the lowercase wire string that toString returns and that setAction
     * matches against.
     */
    public enum Actions {
        UNKNOWN("unknown"),

        LIST_ADD("list-add"),
        LIST_EDIT("list-edit"),
        LIST_DELETE("list-delete"),

        ITEM_ADD("item-add"),
        ITEM_EDIT("item-edit"),
        ITEM_DELETE("item-delete");

        @Override
        public String toString() {
            return this.name;
        }

        Actions(String name) {
            this.name = name;
        }

        private String name;
    }

    public AvocadoListUpdate(JSONObject result) throws JSONException {
        if(AvocadoAPIUtils.hasNonNullValue(result, "listId"))
            this.listId = result.getString("listId");
        if(AvocadoAPIUtils.hasNonNullValue(result, "listItemId"))
            this.listItemId = result.getString("listItemId");

        // The action key is required, and getString throws JSONException when it is missing. It is
        // set here, before parseActivityData, because that method picks its branch from
        // this.action.
        this.setAction(result.getString("action"));

        if (result.has("data")) {
            JSONObject data = null;
            try {
                data = result.getJSONObject("data");
            } catch (JSONException invalidData) {
                // NOP - we'll treat it as if data is not present
            }
            if(data != null && data != JSONObject.NULL)
                parseActivityData(data);
        }
    }

    private void setAction(String action) {
        if (action == null)
            this.action = null;
        else {
            // Only the incoming string is lowercased before the comparison: "Item-Edit" becomes
            // "item-edit" and maps to ITEM_EDIT. Any string that matches no constant becomes
            // UNKNOWN.
            String actionLower = action.toLowerCase();
            if (AvocadoListUpdate.Actions.LIST_ADD.toString().equals(actionLower))
                this.action = AvocadoListUpdate.Actions.LIST_ADD;
            else if (AvocadoListUpdate.Actions.LIST_EDIT.toString().equals(actionLower))
                this.action = AvocadoListUpdate.Actions.LIST_EDIT;
            else if (AvocadoListUpdate.Actions.LIST_DELETE.toString().equals(actionLower))
                this.action = AvocadoListUpdate.Actions.LIST_DELETE;
            else if (AvocadoListUpdate.Actions.ITEM_ADD.toString().equals(actionLower))
                this.action = AvocadoListUpdate.Actions.ITEM_ADD;
            else if (AvocadoListUpdate.Actions.ITEM_EDIT.toString().equals(actionLower))
                this.action = AvocadoListUpdate.Actions.ITEM_EDIT;
            else if (AvocadoListUpdate.Actions.ITEM_DELETE.toString().equals(actionLower))
                this.action = AvocadoListUpdate.Actions.ITEM_DELETE;
            else
                this.action = AvocadoListUpdate.Actions.UNKNOWN;
        }
    }

    /**
     * set the activity-specific data
     *
     * @params data a JSONObject containing the activity data for this specific type of activity
     */
    protected void parseActivityData(JSONObject data) throws JSONException {
        // Only the fields for the current action are filled, and the rest keep their defaults. For
        // example, action item-edit with data {"item": {...}, "index": 3} sets listItem and sets
        // listItemIndex to 3, while list and listName stay null.
        if (this.action == Actions.LIST_EDIT || this.action == Actions.LIST_DELETE) {
            if(AvocadoAPIUtils.hasNonNullValue(data, "name"))
                this.listName = data.getString("name");
        }
        else if(this.action == Actions.LIST_ADD) {
            // For a list-add the whole data object is the list, not a nested key.
            this.list = AvocadoList.fromJSON(data);
        }
        else if (this.action == Actions.ITEM_ADD || this.action == Actions.ITEM_EDIT || this.action == Actions.ITEM_DELETE) {
            if(AvocadoAPIUtils.hasNonNullValue(data, "item"))
                this.listItem = AvocadoListItem.fromJSON(data.getJSONObject("item"));
            if(AvocadoAPIUtils.hasNonNullValue(data, "index"))
                this.listItemIndex = data.getInt("index");
        }
        else {
            // Reached for UNKNOWN: the update is logged as unrecognised and its data is otherwise
            // ignored.
            Log.e(LOG_TAG, "Unknown list update data encountered for update type: " + this.action.toString());
        }
    }

    public String getListId() { return this.listId; }

    public String getListItemId() { return this.listItemId; }

    public Actions getAction() { return this.action; }

    public AvocadoList getList() { return this.list; }

    public String getListName() { return this.listName; }

    public AvocadoListItem getListItem() { return this.listItem; }

    public int getListItemIndex() { return this.listItemIndex; }
}
