/*
 * Turns one list-update notification into content provider operations on the lists and list items
 * tables, appending them to the caller's batch without applying them. parse wraps the JSON in an
 * AvocadoListUpdate and picks one branch by its action to insert, update or delete a list or an
 * item row. For the three item actions it then queues a second operation that sets the parent
 * list's time_updated, so the item change comes first in the batch. addItemValues fills the item
 * columns shared by the add and edit branches, and urlToString converts the optional image URLs.
 */
package io.avocado.android.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.util.StringUtil;
import io.avocado.apiclient.AvocadoList;
import io.avocado.apiclient.AvocadoListItem;
import io.avocado.apiclient.models.AvocadoListUpdate;
import io.avocado.apiclient.models.AvocadoListUpdate.Actions;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for list update notifications.
 *
 */
public class ListUpdateNotificationsHandler extends JSONHandler {
    /**
     * Creates a new ListUpdateNotificationsHandler.
     *
     * @param context The context to use.
     */
    public ListUpdateNotificationsHandler(Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public Serializable parse(String json, ArrayList<ContentProviderOperation> batch) {
        // Stays null if the JSON cannot be parsed, and that null is what parse returns.
        AvocadoListUpdate listUpdate = null;

        try {
            // A JSONException from here onward is caught below, and the rest of this notification
            // is skipped. An action that matches none of the branches adds nothing.
            listUpdate = new AvocadoListUpdate(new JSONObject(json));
            Actions action = listUpdate.getAction();

            if (action == Actions.LIST_ADD) {
                AvocadoList list = listUpdate.getList();
                // Both times are stored as millisecond longs taken from getTime().
                ContentProviderOperation.Builder opBuilder
                = ContentProviderOperation.newInsert(AvocadoContract.Lists.CONTENT_URI)
                    .withValue("sid", list.getId())
                    .withValue("name", list.getName())
                    .withValue("time_created", list.getTimeCreated().getTime())
                    .withValue("time_updated", list.getTimeUpdated().getTime());

                batch.add(opBuilder.build());
            } else if (action == Actions.LIST_EDIT) {
                // Only the name changes here, and time_updated takes the device clock rather than
                // a value from the payload.
                ContentProviderOperation.Builder opBuilder
                = ContentProviderOperation.newUpdate(AvocadoContract.Lists.CONTENT_URI)
                    .withValue("name", listUpdate.getListName())
                    .withValue("time_updated", System.currentTimeMillis())
                    .withSelection("sid=?", new String[] { listUpdate.getListId() });

                batch.add(opBuilder.build());
            } else if (action == Actions.LIST_DELETE) {
                // delete the list
                ContentProviderOperation.Builder opBuilder
                    = ContentProviderOperation.newDelete(AvocadoContract.Lists.CONTENT_URI)
                        .withSelection("sid=?", new String[] { listUpdate.getListId() });
                batch.add(opBuilder.build());
            } else if (action == Actions.ITEM_ADD) {
                // If the notification carries no item, nothing is inserted for the item, though
                // the list time update below still runs.
                AvocadoListItem item = listUpdate.getListItem();

                if (item != null) {
                    ContentProviderOperation.Builder opBuilder
                        = ContentProviderOperation.newInsert(AvocadoContract.ListItems.CONTENT_URI)
                            .withValue("sid", item.getId())
                            .withValue("list_sid", listUpdate.getListId());
                    // The item's sid and list_sid are set first, and the shared item columns are
                    // added on top of them.
                    addItemValues(item, opBuilder);
                    batch.add(opBuilder.build());
                }
            } else if (action == Actions.ITEM_EDIT) {
                AvocadoListItem item = listUpdate.getListItem();

                if (item != null) {
                    ContentProviderOperation.Builder opBuilder
                        = ContentProviderOperation.newUpdate(AvocadoContract.ListItems.CONTENT_URI);
                    addItemValues(item, opBuilder);
                    // The edited row is matched by getListItemId(), not by the item's own getId().
                    opBuilder.withSelection("sid=?", new String[] { listUpdate.getListItemId() });
                    batch.add(opBuilder.build());
                }
            } else if (action == Actions.ITEM_DELETE) {
                // delete item
                ContentProviderOperation.Builder opBuilder
                    = ContentProviderOperation.newDelete(AvocadoContract.ListItems.CONTENT_URI)
                        .withSelection("sid=?", new String[] { listUpdate.getListItemId() });

                batch.add(opBuilder.build());
            }

            // This runs after the branch above, so each item action yields two operations in
            // order: the item change, then the list timestamp.
            if (action == Actions.ITEM_ADD || action == Actions.ITEM_EDIT || action == Actions.ITEM_DELETE) {
                // update the list's update time
                AvocadoListItem item = listUpdate.getListItem();
                // The item's own update time wins when present, so an item with timeUpdated at
                // 1000 ms stores 1000. A missing item, such as a delete that carries no item, or a
                // missing time falls back to the current clock.
                long timeUpdated = System.currentTimeMillis();

                if (item != null) {
                    if (item.getTimeUpdated() != null) {
                        timeUpdated = item.getTimeUpdated().getTime();
                    }
                }

                ContentProviderOperation.Builder opBuilder
                    = ContentProviderOperation.newUpdate(AvocadoContract.Lists.CONTENT_URI)
                        .withValue("time_updated", timeUpdated)
                        .withSelection("sid=?", new String[] { listUpdate.getListId() });
    
                batch.add(opBuilder.build());
            }
        } catch (JSONException e) {
            // The error is only printed, and whatever listUpdate was built before it is still
            // returned.
            e.printStackTrace();
        }

        return listUpdate;
    }

    /**
     * The name is written only when the text is non-empty, so an edit with empty text leaves the
     * stored name as it was. Booleans are stored as integers, so complete=true and important=false
     * become 1 and 0.
     */
    private void addItemValues(AvocadoListItem item, ContentProviderOperation.Builder opBuilder) {
        if (!StringUtil.isNullOrEmpty(item.getText())) {
            opBuilder.withValue("name", item.getText());
        }

        opBuilder.withValue("complete", item.getIsComplete() ? 1 : 0)
        .withValue("important", item.getIsImportant() ? 1 : 0)
        .withValue("user_sid", item.getUserId());

        // This writes the update_time column, not time_updated, and only when a time is present.
        if (item.getTimeUpdated() != null) {
            opBuilder.withValue("update_time", item.getTimeUpdated().getTime());
        }

        // When the map exists, all five image columns are written. A key absent from the map
        // stores null, which on an edit overwrites the previous URL.
        Map<String, URL> urls = item.getImageUrls();

        if (urls != null) {
            opBuilder.withValue("image_url_tiny", urlToString(urls.get("tiny")))
            .withValue("image_url_full_size", urlToString(urls.get("fullsize")))
            .withValue("image_url_small", urlToString(urls.get("small")))
            .withValue("image_url_large", urlToString(urls.get("large")))
            .withValue("image_url_medium", urlToString(urls.get("medium")));
        }
    }

    /**
     * Maps a missing URL to null instead of calling toString on null.
     */
    private static String urlToString(URL url) {
        return url == null ? null : url.toString();
    }
}
