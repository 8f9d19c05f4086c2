/*
 * Shows a dialog that either adds a new item to a list or edits an existing one, picking the mode,
 * list and item from the fragment arguments. The image controls set shared fields (attachedBitmap,
 * newImageBitmap, deletedSavedPhoto, addedPhotoThatNeedsToBeUploaded). The image controls are the
 * delete button, the ImagePicker callbacks and the Picasso Target callback. The done button or the
 * Enter key calls finish, which starts either ListItemAddTask or ListItemEditTask, and those tasks
 * read the shared fields. Results reach the rest of the app as intents posted through the
 * application's postNotification, under action names such as LIST_TEMP_ITEM_ADDED,
 * LIST_EDITED_PRE, LIST_EDITED and LIST_ITEM_UPDATED. A nested confirmation dialog only broadcasts
 * LIST_ITEM_DELETED and leaves the deletion to whoever receives it.
 */
package io.avocado.android.lists;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.AvocadoEditText;
import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoList;
import io.avocado.apiclient.AvocadoListItem;
import io.avocado.apiclient.tasks.ListItemAddImageTask;
import io.avocado.apiclient.tasks.ListItemAddTask;

/**
 * Implements Picasso's Target so that an image loaded from a picked Uri arrives in onBitmapLoaded,
 * and implements the keyboard and key listeners so the edit text can close or submit the dialog.
 */
public class CoolListAddEditDialog extends BaseDialog
        implements AvocadoEditText.KeyboardListener, View.OnKeyListener, ImagePicker.Listener, Target {
    private AvocadoEditText editText;
    private AvocadoList list;
    /**
     * Wrapper of the item being edited, read from the "item" argument; in add mode it may be null,
     * and only setImageForListItem checks for that.
     */
    private CoolListFragment.ListItem item;
    private ImageView imageAddButton;
    private ImageView deleteImageButton;
    private ImageView thumbnailButton;
    private ImageView deleteListItemButton;
    /**
     * Thumbnail-sized bitmap currently shown in the dialog; addImageToItem copies it into the
     * item's local thumbnails.
     */
    private Bitmap attachedBitmap;
    /**
     * Read from the "mode" argument; with no arguments it keeps the int default 0, which equals
     * MODE_ADD.
     */
    private int mode;
    /**
     * Both sizes are converted to pixels with convertDpToPixels and used for the server thumbnail,
     * Uri loads and directly picked bitmaps alike.
     */
    private final int DIALOG_THUMBNAIL_WIDTH_DP = 100;
    private final int DIALOG_THUMBNAIL_HEIGHT_DP = 100;

    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;

    /**
     * When true, the edit task first asks the server to remove the item's stored image; set by the
     * delete button and also when a new image replaces a stored one.
     */
    private boolean deletedSavedPhoto = false;
    /**
     * Tells the edit task to attach newImageBitmap locally and upload it; the image delete button
     * clears it again.
     */
    private boolean addedPhotoThatNeedsToBeUploaded = false;
    /**
     * Bitmap handed to ListItemAddImageTask for upload; it is set to the same object as
     * attachedBitmap whenever an image is picked.
     */
    private Bitmap newImageBitmap = null;
    /**
     * Text shown when editing began; doInBackground compares against it to skip a rename when
     * nothing changed, and it stays empty in add mode.
     */
    private String originalText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // onCreate has already read the arguments, so mode is set before onCreateDialogView
        // branches on it and wires the listeners.
        baseView = inflater.inflate(getMainLayoutId(), container, false);
        onCreateDialogView();
        return baseView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AvocadoApp", "CoolListAddEditDialog onCreate");
        super.onCreate(savedInstanceState);
        // Without arguments list and item stay null, which only the add path can tolerate.
        Bundle args = getArguments();
        if (args != null) {
            list = (AvocadoList)args.getSerializable("list");
            item = (CoolListFragment.ListItem)args.getSerializable("item");
            mode = args.getInt("mode");
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.cool_list_add_edit_dialog;
    }

    @Override
    protected void onCreateDialogView() {
        Log.i("AvocadoApp", "CoolListAddEditDialog onCreateDialogView");
        final Button doneButton = (Button)baseView.findViewById(
            R.id.list_item_edit_dialog_button);
        // Re-enabled whenever the view is built; the click handlers disable it so finish cannot
        // start a second task.
        doneButton.setEnabled(true);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), doneButton);

        editText = (AvocadoEditText)baseView.findViewById(
            R.id.list_item_dialog_edit_text);
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), editText);
        editText.setHint(getString(R.string.list_new_item_hint));
        editText.setKeyboardListener(this);
        editText.setOnKeyListener(this);
        // Focus is taken so the soft keyboard shown later in add mode targets this field.
        editText.requestFocus();

        imageAddButton = (ImageView)findViewById(R.id.add_image_button);
        thumbnailButton = (ImageView)findViewById(R.id.big_image);
        deleteImageButton = (ImageView)findViewById(R.id.delete_image_button);
        // Stays hidden until a thumbnail is shown by the Picasso callback or setImageForListItem.
        deleteImageButton.setVisibility(View.GONE);
        deleteListItemButton = (ImageView)findViewById(R.id.delete_button);

        // In add mode this handler is replaced below by one with the same behaviour; in edit mode
        // it stays in place.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first also makes onKey ignore Enter, since it checks the same enabled
                // flag.
                doneButton.setEnabled(false);
                finish();
            }
        });

        imageAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options go in through the arguments bundle; the onMediaPicked methods below are
                // the ImagePicker.Listener callbacks that receive the chosen image.
                final ImagePicker imagePicker = new ImagePicker();
                Bundle b = new Bundle();
                b.putBoolean("allow_free_image_search", true);
                b.putString("send_button_text", getString(R.string.button_save));
                imagePicker.setArguments(b);
                imagePicker.showDialog(getSherlockActivity());
            }
        });

        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UI and flag resets come before the hasImage check, so they still take effect
                // in add mode, where item is null and the check throws into the catch.
                try {
                    thumbnailButton.setVisibility(View.GONE);
                    deleteImageButton.setVisibility(View.GONE);
                    attachedBitmap = null;
                    newImageBitmap = null;
                    addedPhotoThatNeedsToBeUploaded = false;
                    // Only an image already stored on the server is marked for deletion. A
                    // just-picked image is dropped so it is not attached or uploaded.
                    if (item.avocadoListItem.hasImage()) {
                        deletedSavedPhoto = true;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        switch(mode) {
            case MODE_ADD:
                findViewById(R.id.edit_buttons_holder).setVisibility(View.VISIBLE);
                // INVISIBLE keeps the delete button's space in the layout while hiding it, unlike
                // GONE.
                findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doneButton.setEnabled(false);
                        finish();
                    }
                });
                doneButton.setText(getString(R.string.button_add));
                // The keyboard is requested after 250 ms; the null check covers the dialog having
                // been detached from its activity in the meantime.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        SherlockFragmentActivity sherlockFragmentActivity = getSherlockActivity();
                        if (sherlockFragmentActivity != null) {
                            InputMethodManager mgr = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }, 250);
                break;
            case MODE_EDIT:
                findViewById(R.id.edit_buttons_holder).setVisibility(View.VISIBLE);
                // sensible defaults
                thumbnailButton.setVisibility(View.GONE);

                // make this view a bit easier to use
                originalText = item.avocadoListItem.getText();
                editText.setText(originalText);

                // Opens a confirmation dialog instead of deleting directly; the actual removal is
                // left to the LIST_ITEM_DELETED receiver.
                deleteListItemButton.setVisibility(View.VISIBLE);
                deleteListItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final DeleteItemDialog dialog = DeleteItemDialog.newInstance(item);
                        dialog.showDialog(getSherlockActivity());
                    }
                });

                // The "small" image URL is loaded and center-cropped to the thumbnail size; both
                // callbacks reveal the thumbnail and its delete button, so a stored image can be
                // removed even if it failed to load.
                if (item.avocadoListItem.hasImage()) {
                    final String url = item.avocadoListItem.getImageUrls().get("small").toString();
                    int w = getAvocadoApp().convertDpToPixels(DIALOG_THUMBNAIL_WIDTH_DP);
                    int h = getAvocadoApp().convertDpToPixels(DIALOG_THUMBNAIL_HEIGHT_DP);
                    Picasso.with(getSherlockActivity())
                            .load(url)
                            .resize(w, h)
                            .centerCrop()
                            .noFade()
                            .into(thumbnailButton, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    thumbnailButton.setVisibility(View.VISIBLE);
                                    deleteImageButton.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError() {
                                    thumbnailButton.setVisibility(View.VISIBLE);
                                    deleteImageButton.setVisibility(View.VISIBLE);
                                }
                            });
                }
                break;
        }
    }

    /**
     * Loading is asynchronous; the bitmap reaches onBitmapLoaded on this dialog as Target, and a
     * failed load changes nothing because onBitmapFailed is empty.
     */
    private void setAttachedBitmapFromUri(Uri imageUri) {
        int w = getAvocadoApp().convertDpToPixels(DIALOG_THUMBNAIL_WIDTH_DP);
        int h = getAvocadoApp().convertDpToPixels(DIALOG_THUMBNAIL_HEIGHT_DP);
        Picasso.with(getSherlockActivity())
            .load(imageUri)
            .resize(w, h)
            .centerCrop()
            .into(this);
    }

    /*
	 *   onBitmapLoaded,onBitmapFailed,onPrepareLoad = Override Methods for Picasso
	 *
	 * */

    // Override Method of Picasso
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Shown first, then the flags are set so that finish will attach and upload the same
        // bitmap.
        attachedBitmap = bitmap;
        setImageForListItem();
        addedPhotoThatNeedsToBeUploaded = true;
        // add this to the list item, and also save the original
        newImageBitmap = attachedBitmap;
    }

    // Override Method of Picasso
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    // Override Method of Picasso
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    /*
	 *
	 * onMediaPicked - override method on image picker - user has chosen a new image
	 *
	 * */
    // Override methods of Image Picker
    @Override
    public void onMediaPicked(Uri uri, Intent data) {
        // A Uri result is decoded and center-cropped through Picasso rather than here.
        Log.i("AvocadoApp", "uri picked " + uri.toString());
        setAttachedBitmapFromUri(uri);
    }
    @Override
    public void onMediaPicked(Bitmap bmp) {
        int w = getAvocadoApp().convertDpToPixels(DIALOG_THUMBNAIL_WIDTH_DP);
        int h = getAvocadoApp().convertDpToPixels(DIALOG_THUMBNAIL_HEIGHT_DP);
        // A directly picked bitmap is scaled to exactly w by h without filtering, so a non-square
        // picture is stretched, unlike the Uri path, which center-crops.
        attachedBitmap = Bitmap.createScaledBitmap(bmp, w, h, false);
        setImageForListItem();
        addedPhotoThatNeedsToBeUploaded = true;
        newImageBitmap = attachedBitmap;
    }

    /**
     * Shows the attached bitmap and, when the item already has a stored image, marks that image
     * for server removal so the edit task deletes it before uploading the new one.
     */
    private void setImageForListItem() {
        thumbnailButton.setVisibility(View.VISIBLE);
        deleteImageButton.setVisibility(View.VISIBLE);
        thumbnailButton.setImageBitmap(attachedBitmap);
        if (item != null && item.avocadoListItem.hasImage() == true) {
            deletedSavedPhoto = true;
        }
    }

    // KEYBOARD LISTENERS -- user can bring up the keboard and hit enter or select "done" -- dialog will behave differently if it is add or edit mode
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down Enter is consumed, which keeps a newline out of the text; every other
        // key and the Enter key-up return false and pass through.
        boolean eventHandled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            switch(keyCode){
                case KeyEvent.KEYCODE_ENTER:
                    eventHandled = true;
                    View doneButton = findViewById(R.id.list_item_edit_dialog_button);
                    // Shares the done button's enabled flag, so Enter after a tap, or a second
                    // Enter, starts nothing.
                    if (doneButton.isEnabled()) {
                        doneButton.setEnabled(false);
                        finish();
                    }
                    break;
            }
        }
        return eventHandled;
    }

    /*
	 * finish - decide whether to add or edit
	 *
	 * */
    private void finish() {
        // An empty entry is saved under the unnamed-item string instead of as blank text.
        String newText = editText.getText().toString();
        if (TextUtils.isEmpty(newText)) {
            newText = getString(R.string.list_unnamed_item);
        }
        // Any mode other than MODE_ADD goes down the edit path.
        if (mode == MODE_ADD) {
            addListItem(newText);
        } else {
            editListItem(newText);
        }
    }
    /**
     * With no attached bitmap the wrapper is left untouched; otherwise the full thumbnail becomes
     * the expanded one and a 128 by 128 center crop becomes the tiny one.
     */
    private void addImageToItem(final CoolListFragment.ListItem avoListItem) {
        if (attachedBitmap != null) {
            avoListItem.setExpandedThumbnail(attachedBitmap);
            Bitmap thumbnail = Bitmap.createBitmap(attachedBitmap);
            Bitmap tinyThumbnail = BitmapUtils.scaleCenterCrop(thumbnail, 128, 128);
            avoListItem.setTinyThumbnail(tinyThumbnail);
        }
    }

    /**
     * Returns the position just after the leading run of important items. For example, items
     * [important, important, normal, important] give 2, an all-important list of 3 gives 3, and a
     * null or empty list gives 0.
     */
    private int getNewItemIndex() {
        int numItemsInList;
        int newIndex = 0;

        // get existing list
        if (list != null && list.getItems() != null) {
            numItemsInList = list.getItems().size();
            // go until we find a non-important item
            while (newIndex < numItemsInList && list.getItems().get(newIndex).getIsImportant()) {
                newIndex++;
            }
        }
        return newIndex;
    }
    // ADD TO LIST -- http method
    private void addListItem(final String text) {
        // The same index is sent to the server and in the LIST_TEMP_ITEM_ADDED broadcast, so both
        // place the item alike.
        final int newIndex = getNewItemIndex();
        // The current time in milliseconds serves as the tempid extra of the broadcast.
        final String tempId = String.valueOf(System.currentTimeMillis());
        if (getAvocadoApp() != null) {
            final ListItemAddTask task = new ListItemAddTask(list.getId(), text, newIndex, getAvocadoApp(), getAvocadoApp().getApiClient()) {
                @Override
                protected void onPreExecute() {
                    // While the request runs, the progress view replaces the done button so it
                    // cannot be pressed again.
                    findViewById(R.id.progress_wrapper).setVisibility(View.VISIBLE);
                    findViewById(R.id.list_item_edit_dialog_button).setVisibility(View.GONE);
                }

                @Override
                protected void onPostExecute(AvocadoListItem itemCreated) {
                    // A null result counts as failure: the else branch hides the progress view and
                    // re-enables the button so the user can retry.
                    if (itemCreated != null) {
                        app = getAvocadoApp();
                        if (app != null) {
                            AsyncTask<Void, Void, AvocadoList> addImageTask = null;
                            // The upload needs the created item, so it starts only after creation
                            // succeeds; when it finishes it broadcasts LIST_ITEM_UPDATED with the
                            // list it returns.
                            if (newImageBitmap != null) {
                                addImageTask = new ListItemAddImageTask(
                                    newImageBitmap,
                                    getAvocadoApp().getApiClient(),
                                    list,
                                    itemCreated) {
                                    @Override
                                    protected void onPostExecute(AvocadoList list) {
                                        if (app != null) {
                                            Intent listUpdatedIntent = new Intent("LIST_ITEM_UPDATED");
                                            listUpdatedIntent.putExtra("list", list);
                                            app.postNotification(listUpdatedIntent);
                                        }
                                    }
                                };
                            }

                            if (addImageTask != null) {
                                addImageTask.execute();
                            }

                            // The new item, with local thumbnails, is broadcast right away with
                            // its index and tempid, without waiting for the image upload.
                            final CoolListFragment.ListItem listItem = new CoolListFragment.ListItem();
                            listItem.avocadoListItem = itemCreated;
                            addImageToItem(listItem);

                            final Intent addIntent = new Intent("LIST_TEMP_ITEM_ADDED");
                            addIntent.putExtra("item", listItem);
                            addIntent.putExtra("index", newIndex);
                            addIntent.putExtra("tempid", tempId);
                            app.postNotification(addIntent);
                            try {
                                // Exceptions from dismissing are caught and printed so the
                                // broadcast already sent stands.
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        findViewById(R.id.progress_wrapper).setVisibility(View.GONE);
                        View doneButton = findViewById(R.id.list_item_edit_dialog_button);
                        doneButton.setVisibility(View.VISIBLE);
                        doneButton.setEnabled(true);
                    }
                }
            };
            task.execute();
        }
    }

	/*
	 *
	 * editListItem - http method
	 *
	 * */
    public void editListItem(final String newText) {
        // The edit task reads the item, flags and originalText fields when it runs rather than
        // copies of them.
        final ListItemEditTask task = new ListItemEditTask(newText, getAvocadoApp());
        task.execute();
    }
    /**
     * Edits happen in two stages: onPreExecute updates the shown item locally and broadcasts
     * LIST_EDITED_PRE, then doInBackground calls the server and onPostExecute broadcasts
     * LIST_EDITED and dismisses.
     */
    private class ListItemEditTask extends AsyncTask<Void, Void, AvocadoList> {
        private final AvocadoApplication app;
        private final String newText;
        public ListItemEditTask(final String newText, final AvocadoApplication app) {
            this.newText = newText;
            this.app = app;
        }
        @Override
        protected void onPreExecute() {
            // bit of a hack for quicker UI changes - override the list data so we don't have to reload it to draw the items

            // edit the item in place - no backend
            findViewById(R.id.progress_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.list_item_edit_dialog_button).setVisibility(View.GONE);
            // The local item is changed before any server call, so receivers of LIST_EDITED_PRE
            // already see the new text and image state.
            item.avocadoListItem.setText(newText);
            // if we removed the image, remove it here too so the editing looks ok
            if (deletedSavedPhoto == true) {
                // The thumbnails and the image URL map are cleared locally so the removed image is
                // no longer shown.
                item.setExpandedThumbnail(null);
                item.setTinyThumbnail(null);
                item.avocadoListItem.getImageUrls().clear();
            }
            // if we added a bitmap, add it to the lsit item
            if (addedPhotoThatNeedsToBeUploaded == true) {
                addImageToItem(item);
            }
            // now we can broadcast
            Intent pre = new Intent("LIST_EDITED_PRE");
            pre.putExtra("item", item);
            app.postNotification(pre);
        }

        @Override
        protected AvocadoList doInBackground(Void... params) {
            // With no application this returns null at once, so LIST_EDITED is still posted,
            // carrying a null list.
            final AvocadoApplication app = getAvocadoApp();
            if (app == null) {
                return null;
            }
            AvocadoList newList = null;
            final AvocadoAPIClient apiClient = app.getApiClient();
            try {
                // remove the saved image
                if (deletedSavedPhoto == true) {
                    newList = apiClient.removeListItemImage(list, item.avocadoListItem);
                    list = newList;
                }
                // if this is a new name, rename it
                if (!TextUtils.equals(newText, originalText) && newText != null) {
                    newList = apiClient.renameListItem(list, item.avocadoListItem, newText);
                    list = newList;
                }
                // lastly, add the image
                if (addedPhotoThatNeedsToBeUploaded == true) {
                    // The upload runs as its own task, so LIST_EDITED may be posted before it
                    // ends; its own LIST_ITEM_UPDATED broadcast follows when the upload returns.
                    AsyncTask<Void, Void, AvocadoList> addImageTask = null;
                    if (newImageBitmap != null) {
                        addImageTask = new ListItemAddImageTask(
                            newImageBitmap,
                            getAvocadoApp().getApiClient(),
                            list,
                            item.avocadoListItem) {
                            @Override
                            protected void onPostExecute(AvocadoList list) {
                                if (this.app != null) {
                                    Intent listUpdatedIntent = new Intent("LIST_ITEM_UPDATED");
                                    listUpdatedIntent.putExtra("list", list);
                                    this.app.postNotification(listUpdatedIntent);
                                }
                            }
                        };
                    }

                    if (addImageTask != null) {
                        addImageTask.execute();
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return newList;
        }

        @Override
        protected void onPostExecute(AvocadoList newList) {
            if (app != null) {
                Intent intent = new Intent("LIST_EDITED");
                intent.putExtra("list", newList);
                app.postNotification(intent);
            }
            // The dialog closes whether or not the server steps succeeded.
            dismiss();
        }
    }
    /*
	 * We close the dialog if the keyboard is closed -- so keyboardOpened = does nothing
	 *
	 * */
    @Override
    public void onKeyboardOpened() {

    }

    @Override
    public void onKeyboardClosed() {
        // Closing the keyboard dismisses the dialog without saving; only done or Enter calls
        // finish.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        Log.i("AvocadoApp", "CoolListAddEditDialog onDestroy");
        super.onDestroyView();
    }

    /**
     * Confirmation dialog for one item; its arguments carry the item, cancel just closes, and
     * delete broadcasts LIST_ITEM_DELETED with that item before closing.
     */
    public static class DeleteItemDialog extends BaseDialog {
        private static String EXTRA_ITEM = "item";
        public static DeleteItemDialog newInstance(final CoolListFragment.ListItem item) {
            final DeleteItemDialog frag = new DeleteItemDialog();
            Bundle args = new Bundle();
            args.putSerializable(EXTRA_ITEM, item);
            frag.setArguments(args);
            return frag;
        }
        @Override
        protected int getMainLayoutId() {
            return R.layout.cool_list_delete_item_dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
            baseView = inflater.inflate(getMainLayoutId(), container, false);
            // baseView is filled and wired before the superclass builds the returned view.
            onCreateDialogView();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        protected void onCreateDialogView() {

            // cancel button, simply close dialog
            final Button cancelButton = (Button)baseView.findViewById(R.id.cancel);
            Typefaces.setAppButtonTypeface(getAvocadoApp(), cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // delete button, broadcast action
            final Button deleteButton = (Button)baseView.findViewById(R.id.delete);
            Typefaces.setAppButtonTypeface(getAvocadoApp(), deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AvocadoApplication app = getAvocadoApp();
                    if (app != null) {
                        final Intent deleteIntent = new Intent("LIST_ITEM_DELETED");
                        // The item sent is the serialized one read back from this dialog's
                        // arguments, not a live reference held by the caller.
                        deleteIntent.putExtra(EXTRA_ITEM, getArguments().getSerializable(EXTRA_ITEM));
                        app.postNotification(deleteIntent);
                    }
                    dismiss();
                }
            });
        }
    }
}
