package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import io.avocado.android.provider.AvocadoContract;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for handlers that sync whole lists, or single list items, into the Lists and ListItems
 * tables.
 */
public abstract class ListBaseHandler extends JSONHandler {
	
	public ListBaseHandler(Context context) {
		super(context);
	}
	
	/**
	 * Process a list in the database. This method will update/add/remove
     * items in the database as necessary. This is something that will need
     * to subclassed by other handlers that need the functionality. 
	 * @param batch
	 * @param jsonList
	 * @param receivedSids
	 */
    protected void processListRefresh(
            ArrayList<ContentProviderOperation> batch, JSONObject jsonList, 
            ArrayList<String> receivedSids) {
        // items
        // this list collects the sids of the items received from the server.
        // Any other item of this list is stale and will ultimately be deleted.
        final ArrayList<String> receivedItemsSids = new ArrayList<String>();

        // This is the index of pre-accumulated list operation. It'll be used
        // as reference for back reference to figure out which list we're
        // referring to without knowing the _ID of it at the time the back
        // reference is made (it doesn't exist yet at that time).
        int currentListOpIndex = batch.size();
        
        // update the list
        String currentListSid = jsonList.optString("id", "");
        // receivedSids may be null when the caller does not track which lists arrived.
        if (receivedSids != null) {
            receivedSids.add(currentListSid);
        }
        // This must be the very next operation after batch.size() was read, because each item's
        // back reference points at that index.
        batch.add(ContentProviderOperation
                .newInsert(AvocadoContract.Lists.CONTENT_URI)
                .withValue("sid", currentListSid)
                .withValue("name",
                        jsonList.optString("name"))
                .withValue("time_created",
                        jsonList.optString("timeCreated"))
                .withValue("time_updated",
                        jsonList.optString("timeUpdated")).build());

        // update list items
        JSONArray jsonItemsArray = jsonList.optJSONArray("items");
        // Without an "items" array, no items are queued. The stale-item delete below still runs
        // and removes every item of this list.
        if (jsonItemsArray != null) {
            final int jlen = jsonItemsArray.length();
            for (int j = 0; j < jlen; j++) {
                JSONObject jsonItem = jsonItemsArray.optJSONObject(j);
                if (jsonItem != null) {
                    // The position is the array index, which counts skipped non-object entries.
                    // For example, [obj, 5, obj] gives positions 0 and 2.
                    processListItem(batch, jsonItem, currentListSid, j,
                            currentListOpIndex, receivedItemsSids);
                    
                }
            }
        }

        // clean out any stale items
        StringBuilder selection = new StringBuilder();
        // For items i1 and i2 this builds "sid NOT IN (?,?) AND  list_sid=? " with args [i1, i2,
        // listSid].
        ArrayList<String> selectionArgs = buildNotInParams(receivedItemsSids,
                selection);
        if (!selectionArgs.isEmpty()) {
            selection.append(" AND ");
        }
        selection.append(" list_sid=? ");
        selectionArgs.add(currentListSid);
        String[] array = new String[selectionArgs.size()];
        String[] selectionArgsArray = selectionArgs.toArray(array);
        batch.add(ContentProviderOperation
                .newDelete(AvocadoContract.ListItems.CONTENT_URI)
                .withSelection(selection.toString(), selectionArgsArray).build());
    }

    /**
	 * Processes an individual list item outside of a list refresh, without
     * a back reference to the parent list operation.
	 * @param batch
	 * @param jsonItem
	 * @param parentListSid
	 * @param positionIndex
	 */
    protected void processListItem(
            ArrayList<ContentProviderOperation> batch, JSONObject jsonItem, 
            String parentListSid, int positionIndex) {
        // -1 means no back reference to a list operation, and null means item sids are not
        // collected.
        processListItem(batch, jsonItem, parentListSid, positionIndex, -1,
                null);
    }
	
	/**
	 * Processes an individual list item.
	 * @param batch
	 * @param jsonItem
	 * @param parentListSid
	 * @param positionIndex
	 * @param parentListBatchIdx
	 * @param itemSids
	 */
    private void processListItem(
            ArrayList<ContentProviderOperation> batch, JSONObject jsonItem, 
            String parentListSid, int positionIndex, 
            int parentListBatchIdx, ArrayList<String> itemSids) {
        // prefer .timeUpdated, fall back to the old style .updateTime field
        long updateTime = jsonItem.optLong("timeUpdated");
        // optLong returns 0 for a missing or non-numeric value, so a real 0 also falls back to
        // "updateTime".
        if (updateTime == 0) {
            updateTime = jsonItem.optLong("updateTime");
        }

        // create main item part of operation
        String itemSid = jsonItem.optString("id", "");
        ContentProviderOperation.Builder opBuilder = ContentProviderOperation
                .newInsert(AvocadoContract.ListItems.CONTENT_URI)
                .withValue("sid", itemSid)
                .withValue("list_sid", parentListSid)
                .withValue("name",
                        jsonItem.optString("text"))
                .withValue("position", positionIndex)
                .withValue("complete",
                        jsonItem.optBoolean("complete") ? 1 : 0)
                .withValue("important",
                        jsonItem.optBoolean("important") ? 1 : 0)
                .withValue("user_sid",
                        jsonItem.optString("userId"))
                .withValue("update_time", updateTime);
        // list_id takes the row id produced by the list insert at that batch index.
        if (parentListBatchIdx >= 0) {
            // use back reference for index of its parent list op
            opBuilder.withValueBackReference("list_id",
                    parentListBatchIdx);
        }
        if (itemSids != null) {
            itemSids.add(itemSid);
        }

        // image for the item
        JSONObject jsonObj = jsonItem.optJSONObject("imageUrls");
        // With no imageUrls object, all five columns are written as null explicitly. If the object
        // exists but lacks a key, optString gives "" rather than null.
        if (jsonObj == null) {
            opBuilder.withValue("image_url_tiny", null)
                    .withValue("image_url_full_size", null)
                    .withValue("image_url_small", null)
                    .withValue("image_url_large", null)
                    .withValue("image_url_medium", null);
        } else {
            opBuilder.withValue("image_url_tiny",
                    jsonObj.optString("tiny"))
                    .withValue(
                            "image_url_full_size",
                            jsonObj.optString("fullsize"))
                    .withValue("image_url_small",
                            jsonObj.optString("small"))
                    .withValue("image_url_large",
                            jsonObj.optString("large"))
                    .withValue("image_url_medium",
                            jsonObj.optString("medium"));
        }

        // image info
        jsonObj = jsonItem.optJSONObject("imageInfo");
        // With no imageInfo object, all five columns are set to null. Inside the object, missing
        // numbers become 0 and a missing aspectRatio becomes NaN, the optDouble default.
        if (jsonObj == null) {
            opBuilder.withValue("image_info_width", null)
                    .withValue("image_info_height", null)
                    .withValue("image_info_aspect_ratio", null)
                    .withValue("image_info_format", null)
                    .withValue("image_info_size", null);
        } else {
            opBuilder.withValue("image_info_width",
                    jsonObj.optInt("width"))
                    .withValue("image_info_height",
                            jsonObj.optInt("height"))
                    .withValue("image_info_aspect_ratio",
                            jsonObj.optDouble("aspectRatio"))
                    .withValue("image_info_format",
                            jsonObj.optString("format"))
                    .withValue("image_info_size",
                            jsonObj.optLong("size"));
        }

        // now we can add it to large list of operations
        batch.add(opBuilder.build());
    }

}
