package io.avocado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.lists.CoolListActivity;
import io.avocado.android.lists.CoolListFragment;
import io.avocado.android.lists.CreateNewListActivity;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared lists: made from the lists tab, an item with a photo added, edited, checked and deleted, the
 * list renamed and deleted; the partner's changes arriving over the real-time channel.
 */
public class ListsTest extends AppTestCase {

    /**
     * Every step waits until the service and the local store agree before the next step starts, so
     * a later failure points at the step that broke and not at an earlier one still in flight.
     */
    @Test
    public void createAListAddEditCheckAndDeleteAnItemRenameAndDeleteIt() {
        TabBarActivity tabs = signedInAt(TabBarActivity.TABS.LISTS);
        shadowOf(tabs).clickMenuItem(R.id.add);
        host.waitFor(CreateNewListActivity.class, 5000);
        host.type("list_create_input", "Groceries");
        host.tap("list_create_button");
        CoolListActivity list = host.waitFor(CoolListActivity.class, 5000);
        // The service's "id" is the key that local rows carry, so the later storedItems checks can
        // match them by list_sid.
        List<Map<String, Object>> created = service.lists("ann@example.com");
        assertEquals(1, created.size());
        assertEquals("Groceries", created.get(0).get("name"));
        String listId = (String) created.get(0).get("id");

        // Add an item with a photo, as the image picker hands one back.
        shadowOf(list).clickMenuItem(1);
        // The add dialog opens under the same EDIT_DIALOG_TAG that the later edit and rename
        // dialogs use, so one helper finds all three.
        Fragment add = dialog(list);
        View dialog = add.getView();
        ((EditText) dialog.findViewById(R.id.list_item_dialog_edit_text)).setText("Milk");
        ((ImagePicker.Listener) add).onMediaPicked(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The bitmap goes straight to the dialog's ImagePicker.Listener, so no picker screen or
        // file is involved before saving.
        dialog.findViewById(R.id.list_item_edit_dialog_button).performClick();
        // Three things must all hold: the service's first item has an imageUrls key, and exactly
        // one local row named Milk has image_url_small set.
        waitFor(() -> item(listId) != null && item(listId).containsKey("imageUrls")
                && storedItems(listId, "name=? AND image_url_small IS NOT NULL", "Milk") == 1, "item and photo added");

        // The new item is open: edit its text, check it off, then delete it from its row.
        ListView rows = (ListView) list.findViewById(R.id.individual_list_view);
        // Until the photo's upload has come back, the app declines to edit (it says so in a toast).
        waitFor(() -> {
            // Each attempt clicks the first row's edit icon and settles 300 ms. While the upload
            // is pending the click is declined and no dialog appears, so waitFor repeats the
            // attempt every 200 ms for up to ten seconds.
            rows.getChildAt(0).findViewById(R.id.edit_icon).performClick();
            host.settle(300);
            return list.getSupportFragmentManager().findFragmentByTag(CoolListFragment.EDIT_DIALOG_TAG) != null;
        }, "edit dialog open");
        dialog = dialog(list).getView();
        ((EditText) dialog.findViewById(R.id.list_item_dialog_edit_text)).setText("Oat milk");
        // The same dialog layout and button serve for editing, so only the text differs from the
        // add step.
        dialog.findViewById(R.id.list_item_edit_dialog_button).performClick();
        waitFor(() -> "Oat milk".equals(item(listId).get("text"))
                && storedItems(listId, "name=?", "Oat milk") == 1, "item edited");
        // The checkbox has to reach the service as complete == true and the local row as
        // complete=1 before the test moves on to deleting.
        rows.getChildAt(0).findViewById(R.id.completedCheckbox).performClick();
        waitFor(() -> Boolean.TRUE.equals(item(listId).get("complete"))
                && storedItems(listId, "name=? AND complete=1", "Oat milk") == 1, "item checked");
        rows.getChildAt(0).findViewById(R.id.completed_delete_icon).performClick();
        // The where clause "1" matches every row, so storedItems counts all of the list's local
        // items; zero means the delete reached the store.
        waitFor(() -> item(listId) == null && storedItems(listId, "1") == 0, "item deleted");

        // Rename it, then delete it from the lists tab. While the service is down the rename fails:
        // the list keeps its name and the dialog stays open to try again.
        shadowOf(list).clickMenuItem(0);
        dialog = dialog(list).getView();
        ((EditText) dialog.findViewById(R.id.list_rename_edit_text)).setText("Shopping");
        // While setDown(true) is in force, the rename request fails, and the test then checks that
        // nothing changed locally.
        service.setDown(true);
        dialog.findViewById(R.id.list_rename_done).performClick();
        host.settle(1000);
        // One second after the failed click, the local list still has the old name.
        assertEquals(1, storedLists("name=?", "Groceries"));
        dialog = dialog(list).getView();
        // The dialog is looked up again and its done button must be enabled, so the same dialog
        // can retry once the service is back.
        assertTrue(dialog.findViewById(R.id.list_rename_done).isEnabled());
        service.setDown(false);
        // The retry is the same click on the same dialog, now with the service up.
        dialog.findViewById(R.id.list_rename_done).performClick();
        waitFor(() -> "Shopping".equals(service.lists("ann@example.com").get(0).get("name"))
                && storedLists("name=?", "Shopping") == 1, "list renamed");
        host.back();
        host.waitFor(TabBarActivity.class, 5000);
        // A long press on the list's row; the row's view itself plays no part.
        ListView lists = (ListView) tabs.findViewById(R.id.lists_listView);
        // Calls the listener directly with position 0, which is all the handler uses here.
        lists.getOnItemLongClickListener().onItemLongClick(lists, null, 0, 0);
        host.settle(500);
        // The confirmation dialog is found by the tag "ListDialogFragment" on the tab activity's
        // fragment manager.
        DialogFragment confirm = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("ListDialogFragment");
        confirm.getDialog().findViewById(R.id.list_dialog_delete_button).performClick();
        // The list must be gone from the service and from every local row.
        waitFor(() -> service.lists("ann@example.com").isEmpty() && storedLists("1") == 0, "list deleted");
    }

    @Test
    public void anEmptyNameLeavesCreateUsable() {
        TabBarActivity tabs = signedInAt(TabBarActivity.TABS.LISTS);
        shadowOf(tabs).clickMenuItem(R.id.add);
        host.waitFor(CreateNewListActivity.class, 5000);
        host.tap("Create list");
        host.type("list_create_input", "Groceries");
        host.tap("Create list");
        host.waitFor(CoolListActivity.class, 5000);
        assertEquals(1, service.lists("ann@example.com").size());
    }

    @Test
    public void partnersListAndItemArriveOverTheChannel() {
        signedInAt(TabBarActivity.TABS.LISTS);
        // The partner's changes are made only once the app holds exactly one real-time connection,
        // so each one has an open channel to arrive on.
        waitFor(() -> service.realtimeConnections("ann@example.com") == 1, "channel open");
        String listId = service.createListAs("bob@example.com", "Holiday");
        // The list arrives only through the channel, so the local row is matched by its service id
        // in sid and by its name.
        waitFor(() -> storedLists("sid=? AND name=?", listId, "Holiday") == 1, "partner's list stored");
        service.addListItemAs("bob@example.com", listId, "Passports");
        waitFor(() -> storedItems(listId, "name=?", "Passports") == 1, "partner's item stored");
    }

    /**
     * Settles 500 ms so a dialog opened by the last click is attached. When no fragment carries
     * the tag, it fails and includes the screen text to show what was open.
     */
    private Fragment dialog(CoolListActivity list) {
        host.settle(500);
        Fragment f = list.getSupportFragmentManager().findFragmentByTag(CoolListFragment.EDIT_DIALOG_TAG);
        if (f == null) {
            throw new AssertionError("No dialog open\n" + host.screen());
        }
        return f;
    }

    /** The first item of the list at the service, or null. */
    private Map<String, Object> item(String listId) {
        // Scans all of ann's lists at the service. It returns null both when the list is absent
        // and when the list has no items, which is what the delete check relies on.
        for (Map<String, Object> l : service.lists("ann@example.com")) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) l.get("items");
            if (l.get("id").equals(listId) && !items.isEmpty()) {
                return items.get(0);
            }
        }
        return null;
    }

    /**
     * Polls the condition, settling 200 ms between tries, until it is true or ten seconds have
     * passed. The condition is tested before the deadline, so one that turns true on the last try
     * still passes.
     */
    private void waitFor(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not done: " + what + "\n" + host.screen());
            }
            host.settle(200);
        }
    }

    /**
     * Counts local list rows matching a raw where clause with bound arguments; the cursor is
     * closed before returning.
     */
    private int storedLists(String where, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                AvocadoContract.Lists.CONTENT_URI, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Prefixes "list_sid=? AND " so every count is limited to one list. For example,
     * storedItems("L1", "name=?", "Milk") queries "list_sid=? AND name=?" with the arguments
     * ["L1", "Milk"].
     */
    private int storedItems(String listId, String where, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                AvocadoContract.ListItems.CONTENT_URI, null, "list_sid=? AND " + where,
                concat(listId, args), null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Builds an array one longer than rest with first at index 0, so the arguments line up with
     * the placeholders, the list id coming first.
     */
    private static String[] concat(String first, String... rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
