/*
 * Activity subtype for lists: built with null base arguments, and parseActivityData copies the
 * required "id" and "name" from the data object. A missing key throws JSONException.
 */
package io.avocado.apiclient;

import org.json.JSONException;
import org.json.JSONObject;

public class AvocadoListActivity extends AvocadoActivity {

    private static final long serialVersionUID = -822195161323098239L;
    private String listId, listName;

    public AvocadoListActivity() {
        super(null, null, null);
    }

    @Override
    protected void parseActivityData(JSONObject data) throws JSONException {
        listId = data.getString("id");
        listName = data.getString("name");
    }

    public String getListName() {
        return listName;
    }

    public String getListId() {
        return listId;
    }
}
