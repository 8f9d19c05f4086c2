/*
 * Flips the bookmark state of an activity, first sending the user to the share agreement screen if
 * it has not been accepted yet.
 */
package io.avocado.android.bookmarks;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.pears.ShareAgreementActivity;
import io.avocado.apiclient.AvocadoActivity;

public class BookmarkToggler {
  public void toggle(AvocadoApplication avocadoApplication, SherlockFragmentActivity baseActivity, AvocadoActivity avocadoActivity) {

    boolean shareAccepted = avocadoApplication.getPrefs().getPearsShareDialogAccepted();

    if(!shareAccepted) {
      Intent intent = new Intent(baseActivity, ShareAgreementActivity.class);
      intent.putExtra("activity", avocadoActivity);
      // On this path no bookmark changes and no notification is posted; the activity travels in
      // the intent extras.
      baseActivity.startActivityForResult(intent, 28);
    } else {

      if(avocadoActivity.isBookmarked()) {
        new DeleteBookmarkTask(avocadoActivity.getId(), avocadoApplication.getApiClient()).execute(new Void[] { null, null });
        // The local flag flips as soon as the task starts, without waiting for the server, so it
        // stays flipped even if the request fails.
        avocadoActivity.setBookmarked(false);
      }
      else {
        new BookmarkActivityTask(avocadoActivity, avocadoApplication.getApiClient()).execute(new Void[] { null, null });
        avocadoActivity.setBookmarked(true);
      }

      // post notification for change ...
      Intent notification = new Intent("BOOKMARK_TOGGLED");
      avocadoApplication.postNotification(notification);
    }
  }
}
