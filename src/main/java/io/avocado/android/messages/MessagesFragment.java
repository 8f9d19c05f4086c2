/*
 * Shows the message thread between the two members of a couple and lets the user send text,
 * photos, videos, sketches and quick notes. The list reads from a CursorLoader over the local
 * message-items table. Server fetches go through the service helper and report back through a
 * DetachableResultReceiver; a finished fetch, or any change the ContentObserver sees in that
 * table, calls reload(), which makes the loader deliver a new cursor. onLoadFinished then updates
 * the loading indicators, schedules the last-read post and follow-up fetches, and restores the
 * scroll position. The reloadIsFrom... flags are set before a reload and read after it to choose
 * how the list keeps its position, while Handler timers and app-wide notifications carry typing,
 * read-time, delete and retry events in both directions.
 */
package io.avocado.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.AvocadoEditText;
import io.avocado.android.AvocadoPrettyDate;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.emoji.EmojiKeyboard;
import io.avocado.android.emoji.EmojiUtils;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.imageutils.LoadingIndicator;
import io.avocado.android.io.MessageLocalDeleteHandler;
import io.avocado.android.lightbox.MessagesLightboxActivity;
import io.avocado.android.media.MediaUploadDetailsLeaf;
import io.avocado.android.media.MediaUploader;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.sketching.SketchActivity;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.tabs.BaseTabFragment;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.android.video.VideoUtils;
import io.avocado.apiclient.AvocadoActivity;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoCoupleInfo;
import io.avocado.apiclient.AvocadoMedia;
import io.avocado.apiclient.AvocadoPhotoActivity;
import io.avocado.apiclient.AvocadoVideoActivity;
import io.avocado.apiclient.models.AvocadoTypingState;
import io.avocado.apiclient.models.AvocadoVenueLocation;
import io.avocado.apiclient.tasks.AutoCleanSetTask;
import io.avocado.apiclient.tasks.CoupleInfoGetTask;
import io.avocado.apiclient.tasks.DeleteAllActivitiesTask;
import io.avocado.apiclient.tasks.LastReadTimeSetTask;
import io.avocado.apiclient.tasks.PearsAccount;
import io.avocado.apiclient.tasks.TypingStateSetTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click, upload, image-picker, service-result, loader and message-send
 * listener, so each of those callbacks lands in a method of this class rather than in separate
 * listener objects.
 */
public class MessagesFragment extends
		BaseTabFragment
		implements
		View.OnClickListener,
		MediaUploader.Listener,
		ImagePicker.Listener,
		DetachableResultReceiver.Receiver,
		LoaderManager.LoaderCallbacks<Cursor>,
		MessageSender.Listener {

	@InjectView(R.id.messages_listView)
	ListView listView;

	@InjectView(R.id.messages_messageField)
	AvocadoEditText messagesField;

	@InjectView(R.id.messages_loading_layout)
	LinearLayout loadingIndicatorLayout;

	@InjectView(R.id.messages_typingIndicatorLabel)
	TextView typingIndicatorLabel;

	@InjectView(R.id.messages_ligntningboltButton)
	LinearLayout lightningBoltButton;

	@InjectView(R.id.messages_sendLayout)
	View sendButton;

	@InjectView(R.id.input_controls_container)
	ViewGroup inputControlsContainer;

	@InjectView(R.id.messages_controlsContainer)
	ViewGroup messagesControlsContainer;

	@InjectView(R.id.input_camera)
	ImageView cameraButton;

	/**
	 * Optional drawer buttons may not exist in every layout variant; they then stay null, which is
	 * why each use below checks for null or compares through equals.
	 */
	@InjectView(R.id.drawer_camera)
	@Optional
	ImageView cameraDrawerButton;

	@InjectView(R.id.input_sketch)
	ImageView sketchButton;

	@InjectView(R.id.drawer_sketch)
	@Optional
	ImageView sketchDrawerButton;

	@InjectView(R.id.input_photocon)
	ImageView photoconButton;

	@InjectView(R.id.drawer_photocon)
	@Optional
	ImageView photoconDrawerButton;

	@InjectView(R.id.input_quicknotes)
	ImageView quicknotesButton;

	@InjectView(R.id.drawer_quicknotes)
	@Optional
	ImageView quicknotesDrawerButton;

	@InjectView(R.id.input_hugkiss)
	ImageView hugkissButton;

	@InjectView(R.id.drawer_hugkiss)
	@Optional
	ImageView hugkissDrawerButton;

	@InjectView(R.id.emoji_button)
	ImageView emojiButton;

	@InjectView(R.id.nag_bar)
	View nagBar;

	@InjectView(R.id.nag_text)
	TextView nagTextView;

	@InjectView(R.id.nag_cancel)
	ImageView nagCancelButton;

	/**
	 * Wraps the message adapter and reverses positions, so the newest-first cursor is shown with
	 * the oldest row at the top of the list.
	 */
	private MessageItemAdapterWrapper adapter;
	private AvocadoServiceHelper serviceHelper;
	private LoadingIndicator emptyViewLoadingIndicator;
	/**
	 * Receives STATUS_FINISHED or STATUS_ERROR from service fetches and delete requests, which are
	 * handled in onReceiveResult.
	 */
	private DetachableResultReceiver receiver;
	private EmojiKeyboard emojiKeyboard;
	/**
	 * Maps an upload id to its last reported percentage (0 to 100); it is saved in
	 * onSaveInstanceState so rows can show progress again after recreation.
	 */
	private HashMap<String, Integer> uploadProgressMap;

	/**
	 * Set by fetchBefore and cleared in onReceiveResult, so only one activities fetch is in
	 * flight; scroll-to-top requests made meanwhile are dropped.
	 */
	private boolean fetching;
	/**
	 * Stays false until the first service response, so the empty-list text is never shown before
	 * the server has answered.
	 */
	private boolean gotResponse;

	/**
	 * The other user's typing state as last received; the local user's last posted state is kept
	 * separately so that identical states are not posted twice.
	 */
	private AvocadoTypingState booTypingState = AvocadoTypingState.NONE;
	private AvocadoTypingState selfTypingState = AvocadoTypingState.NONE;

	private Runnable selfTypingRunnable = null;
	private Runnable booTypingRunnable = null;
	private Runnable lastReadRunnable = null;

	/**
	 * Set when a load finishes while the fragment is paused, so the last-read post is deferred to
	 * handleWhenVisible.
	 */
	private boolean shouldPostLastReadUponResuming = false;
	private boolean resumed = false;
	/**
	 * Created with the fragment, so the last-read runnable runs on the thread whose looper this
	 * Handler uses.
	 */
	private Handler activityHandler = new Handler();

	private AvocadoVenueLocation selectedLocation = null;

	private View footerView;

	private View keyboardRootView;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardHeightListener;

	/**
	 * Result of the previous keyboard-detection layout pass; a change from false to true or true
	 * to false is what triggers emoji-popup actions.
	 */
	private boolean keyboardUpLast;
	private boolean keyboardUpIsFromEmojiButtonClick;

	private boolean nagDismissing;

	/**
	 * Scroll bookkeeping: currentTopCount counts rows from the first visible one to the end of the
	 * list, which stays valid when older rows are prepended, and loaderOffset is the number of
	 * newest rows skipped by the SQL OFFSET.
	 */
	private Filter currentFilter = Filter.SHOW_ALL;
	private int currentTopCount;
	private int currentTopPixels;
	private int lastTopPixels;
	private int lastCount;
	private int loaderOffset = 0;

	private Animation photoconAnimIn;
	private Animation quicknotesAnimIn;
	private Animation cameraAnimIn;
	private Animation sketchAnimIn;
	private Animation hugkissAnimIn;

	private Animation photoconAnimOut;
	private Animation quicknotesAnimOut;
	private Animation cameraAnimOut;
	private Animation sketchAnimOut;
	private Animation hugkissAnimOut;

	/**
	 * Each flag tags why the next cursor arrives; setListViewTranscriptMode and the data-set
	 * observer read them to decide whether to keep the position or jump to the bottom.
	 */
	private boolean reloadIsFromFetchOnScroll;
	private boolean reloadIsFromRefreshButton;
	private boolean reloadIsFromLoadMore;
	private boolean reloadIsFromNewOrDeletedMessages;

	/**
	 * True when more than two rows lie below the last visible row; a plain reload then does not
	 * force the list to the bottom.
	 */
	private boolean isScrolledUpQuiteABit;

	private int topCountOnLoadMore;

	/**
	 * The host activity's launch intent, taken in onStart and processed once by
	 * handlePendingIntent.
	 */
	private Intent pendingIntent;

	/**
	 * firstReload records the newest message time of the first load; later loads that show the
	 * same time schedule up to three delayed fetches.
	 */
	private boolean firstReload = true;

	private long originalLastMessageTime = 0l;
	private int numFetchesForMissingMessages = 0;
	private Handler missingMessagesFetchHandler = new Handler();

	/**
	 * Negative one means no anniversary was found.
	 */
	private long anniversaryTime = -1;

	private boolean isAutoCleanEnabled = false;

	private boolean hasPears = false;

	/**
	 * The other user's typing indicator is cleared after 12 seconds without an update, the local
	 * state goes from TYPING to TYPED after 5 seconds without a keystroke, and the last-read time
	 * is posted 2 seconds after a load.
	 */
	private static final long BOO_TYPING_TIMER_DURATION = 12 * 1000; // 12 seconds
	private static final long TYPING_TIMER_DURATION = 5 * 1000; // 5 seconds
	private static final long LAST_READ_TIMER_DURATION = 2 * 1000; // 2 seconds

	private final static int LOADER_INCREMENT = 100;
	/**
	 * The window holds 400 + 2 * 100 = 600 rows and slides 100 rows at a time when the user
	 * scrolls near either edge.
	 */
	private final static int LOADER_LIMIT = 400 + 2 * LOADER_INCREMENT;

	/**
	 * Used as the duration of both the show and the hide animations.
	 */
	private static final int INPUT_CONTROLS_ANIMATE_IN_DURATION = 200;

	public static final String SET_PHOTOCON_TAG = "messages.setphotocon";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The fragment is rebuilt on configuration changes, so upload progress is carried through
		// the saved-instance Bundle instead.
		setRetainInstance(false);
		serviceHelper = AvocadoServiceHelper
				.getServiceHelper(getSherlockActivity());
		// Results are posted through a Handler created here, so onReceiveResult runs on this
		// thread's looper.
		receiver = new DetachableResultReceiver(new Handler());

		receiver.setReceiver(this);
		// Created before any view exists, because the text watcher, onPause and the typing timers
		// all post to it.
		typingHandler = new Handler();

		if (messagesField != null) {
			messagesField.setText("");
			if (savedInstanceState != null) {
				String messageText = savedInstanceState
						.getString("message_field");
				if (!TextUtils.isEmpty(messageText)) {
					messagesField.setText(messageText);
				}
			}
		}
		// The cast is unchecked; any exception while restoring falls back to an empty map and logs
		// an error.
		if (savedInstanceState != null) {
			try {
				uploadProgressMap = (HashMap<String, Integer>) savedInstanceState
						.getSerializable("uploadProgressMap");
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Couldn't get upload progress information from saved instance state.");
				uploadProgressMap = new HashMap<String, Integer>();
			}
		} else {
			uploadProgressMap = new HashMap<String, Integer>();
		}

		// Seven app-wide actions all reach the single broadcastReceiver below, which dispatches on
		// the action string; all are removed together in onDestroy.
		getAvocadoApp().addObserverForNotification("C2DM_RECEIVED",
				broadcastReceiver);
		getAvocadoApp().addObserverForNotification("TYPING_STATE_UPDATED",
				broadcastReceiver);
		getAvocadoApp().addObserverForNotification("LAST_READ_TIME_UPDATED",
				broadcastReceiver);
		getAvocadoApp().addObserverForNotification("DELETE_ACTIVITY",
				broadcastReceiver);
		getAvocadoApp().addObserverForNotification("RETRY_FAILED_ACTIVITY",
				broadcastReceiver);
		getAvocadoApp().addObserverForNotification("DELETE_FAILED_ACTIVITY",
				broadcastReceiver);
		getAvocadoApp().addObserverForNotification("SHOULD_SHOW_NAG_BAR_UPDATED",
				broadcastReceiver);
	}

	@Override
	public void onStart() {
		// The launch intent is cleared on the activity so a shared item is handled only once;
		// later onStart calls see null and do nothing.
		super.onStart();
		pendingIntent = getSherlockActivity().getIntent();
		getSherlockActivity().setIntent(null);
		handlePendingIntent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.messages, container,
				false);
		// Injection must come first, because initAdapter and the listeners below use the injected
		// views.
		ButterKnife.inject(this, inflatedView);

		initAdapter();
		initEmptyViewLoadingIndicator();

		loadAnimations();

		Typefaces.setAppLightTypeface(getAvocadoApp(), typingIndicatorLabel);
		Typefaces.setAppLightTypeface(getAvocadoApp(), messagesField);
		AvocadoCouple couple = getAvocadoApp().getCouple();
		// Without a couple the layout's own hint is kept.
		if (couple != null) {
			messagesField.setHint(getString(R.string.messages_send_prompt,
					couple.getOtherUser().getFirstName()));
		}

		// Each edit posts TYPING and restarts the 5-second timer, or posts NONE once the field is
		// empty; postTypingState drops repeats, so only changes reach the network.
		messagesField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = messagesField.getText().toString();
				if (text.length() == 0) {
					postTypingState(AvocadoTypingState.NONE);
					clearTypingTimer();
				} else {
					postTypingState(AvocadoTypingState.TYPING);
					startTypingTimer();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Starts with the grey marker and no location attached to the next message.
		updateSelectedLocation(null);
		messagesField
				.setOnDrawableClickListener(new AvocadoEditText.OnDrawableClickListener() {

					@Override
					public void OnDrawableClick(View v) {
						Intent intent = new Intent(getSherlockActivity(),
								PickLocationActivity.class);
						// request code for picking a location
						startActivityForResult(intent, 25);
					}
				});
		// Every one of these views routes to onClick, which tells them apart by comparing the
		// clicked view.
		lightningBoltButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		inputControlsContainer.setOnClickListener(this);

		cameraButton.setOnClickListener(this);
		sketchButton.setOnClickListener(this);
		photoconButton.setOnClickListener(this);
		quicknotesButton.setOnClickListener(this);
		hugkissButton.setOnClickListener(this);
		if (cameraDrawerButton != null) {
			cameraDrawerButton.setOnClickListener(this);
		}
		if (sketchDrawerButton != null) {
			sketchDrawerButton.setOnClickListener(this);
		}
		if (photoconDrawerButton != null) {
			photoconDrawerButton.setOnClickListener(this);
		}
		if (quicknotesDrawerButton != null) {
			quicknotesDrawerButton.setOnClickListener(this);
		}
		if (hugkissDrawerButton != null) {
			hugkissDrawerButton.setOnClickListener(this);
		}
		if (emojiButton != null) {
			emojiButton.setOnClickListener(this);
		}

		getAvocadoApp().addLogoutListener(this, new AvocadoApplication.LogoutListener() {

			@Override
			public void onLogout() {
				emptyViewLoadingIndicator = null;
			}
		});

		updateInputState();

		setupListViewObserver();

		setupMessageControlsObserver();

		messagesField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus closes the emoji popup so it never stays open over an unfocused
				// field.
				if (!hasFocus) {
					hideEmojiWindow();
				}
			}
		});
		messagesField.setOnPasteListener(new AvocadoEditText.OnPasteListener() {

			@Override
			public void onPaste() {
				String pastedText = messagesField.getText().toString();
				Spanned emojiText = EmojiUtils
						.replaceAllUnicodeEmojiWithCustomEmoji(
								getSherlockActivity(), pastedText);
				messagesField.setText(emojiText);
				// fix cursor position
				messagesField.setSelection(messagesField.length());
			}

		});
		emojiKeyboard = new EmojiKeyboard(getSherlockActivity());
		emojiKeyboard
				.setOnEmojiSelectedListener(new EmojiKeyboard.OnEmojiSelectedListener() {

					@Override
					public void onEmojiSelected(Bitmap emoji, int id) {
						// The emoji span replaces the selected range, or is inserted at the cursor
						// when nothing is selected.
						Editable text = messagesField.getText();
						if (text != null) {
							Spanned emojiSpanned = EmojiUtils
									.getEmojiSpannedFromBitmap(
											getSherlockActivity(), id, emoji);
							if (messagesField.hasSelection()) {
								text.replace(messagesField.getSelectionStart(),
										messagesField.getSelectionEnd(),
										emojiSpanned);
							} else {
								text.insert(messagesField.getSelectionStart(),
										emojiSpanned);
							}
						}
					}

					@Override
					public void onBackPressed() {
						Editable text = messagesField.getText();
						int selStart = messagesField.getSelectionStart();
						int selEnd = messagesField.getSelectionEnd();
						if (!(selStart == 0 || selEnd == 0 || text == null)) {
							if (selEnd - selStart == 0) {
								text.delete(selStart - 1, selStart);
							} else {
								text.delete(selStart, selEnd);
							}
						}
					}
				});

		setupKeyboardHeightObserver();
		emojiButton.setImageDrawable(getResources().getDrawable(
				R.drawable.emoji_button));

		Typefaces.setAppDefaultTypeface(getAvocadoApp(), nagTextView);

		return inflatedView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		PearsAccount pearsAccount = getAvocadoApp().getApiClient()
				.getLocalPearsAccount();
		// A Pears profile selects the menu that contains the bookmark filter items.
		hasPears = pearsAccount != null && pearsAccount.hasPearsProfile();
		getSherlockActivity().getSupportMenuInflater().inflate(
				hasPears ? R.menu.messages_menu_pears : R.menu.messages_menu,
				menu);
		if (hasPears) {
			MenuItem showOnlyBookmarksItem = menu
					.findItem(R.id.filter_bookmark_only);
			MenuItem showAllItem = menu.findItem(R.id.filter_show_all);
			// Only the item that switches away from the current filter is shown.
			if (currentFilter == Filter.SHOW_ALL) {
				showOnlyBookmarksItem.setVisible(true);
				showAllItem.setVisible(false);
			} else {
				showOnlyBookmarksItem.setVisible(false);
				showAllItem.setVisible(true);
			}
		}
		MenuItem deleteEveryTimeItem = menu
				.findItem(R.id.messages_delete_every_time);
		MenuItem stopDeletingEveryTimeItem = menu
				.findItem(R.id.messages_stop_deleting_every_time);

		// isAutoCleanEnabled is filled in by fetchCoupleInfo, which invalidates the menu, so these
		// items follow the server setting.
		if (isAutoCleanEnabled) {
			deleteEveryTimeItem.setVisible(false);
			stopDeletingEveryTimeItem.setVisible(true);
		} else {
			deleteEveryTimeItem.setVisible(true);
			stopDeletingEveryTimeItem.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The superclass runs first and its return value is passed on whatever case matches.
		boolean retval = super.onOptionsItemSelected(item);
		switch (id) {
		case R.id.refresh:
			// The flag makes the next finished load scroll to the bottom in
			// setListViewTranscriptMode.
			reloadIsFromRefreshButton = true;
			fetchCoupleInfo();
			break;
		case R.id.messages_delete_all_activities:
			showDeleteAllConfirmation();
			break;
		case R.id.messages_delete_every_time:
			showDeleteEveryTimeConfirmation();
			break;
		case R.id.messages_stop_deleting_every_time:
			// Turns auto-clean off on the server, then refetches couple info whatever the outcome,
			// so the menu reflects the stored setting.
			AutoCleanSetTask autoCleanTask = new AutoCleanSetTask(
					getAvocadoApp().getApiClient(), false) {
				@Override
				protected void onPostExecute(Boolean succeeded) {
					fetchCoupleInfo();
				}
			};
			autoCleanTask.execute();
			break;
		case R.id.filter_bookmark_only:
			// Changing the filter invalidates the menu, rebuilds the loader so onCreateLoader
			// applies the new selection, and hides or shows the input controls.
			currentFilter = Filter.SHOW_BOOKMARKED;
			getSherlockActivity().supportInvalidateOptionsMenu();
			resetLoader();
			updateInputState();
			break;
		case R.id.filter_show_all:
			currentFilter = Filter.SHOW_ALL;
			getSherlockActivity().supportInvalidateOptionsMenu();
			resetLoader();
			updateInputState();
			break;
		}
		return retval;
	}

	/**
	 * The first of two confirmations; only OK on the second dialog turns auto-clean on.
	 */
	private void showDeleteEveryTimeConfirmation() {
		DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showReallyDeleteEveryTimeConfirmation();
			}
		};
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.auto_clean_confirm_title)
				.setMessage(
						getString(R.string.auto_clean_confirm_message))
				.setPositiveButton(
						getString(R.string.auto_clean_confirm_button),
						onOkClick)
				.setNegativeButton(R.string.button_cancel, null)
				.setCancelable(true).show();
	}

	private void showReallyDeleteEveryTimeConfirmation() {
		DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AutoCleanSetTask autoCleanTask = new AutoCleanSetTask(
						getAvocadoApp().getApiClient(), true) {
					@Override
					protected void onPostExecute(Boolean succeeded) {
						fetchCoupleInfo();
					}
				};
				autoCleanTask.execute();
			}
		};
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.auto_clean_really_confirm_title)
				.setMessage(
						getString(R.string.auto_clean_really_confirm_message))
				.setPositiveButton(
						getString(R.string.auto_clean_really_confirm_button),
						onOkClick)
				.setNegativeButton(R.string.button_cancel, null)
				.setCancelable(true).show();
	}

	/**
	 * The first of two confirmations before every message is deleted on the server.
	 */
	private void showDeleteAllConfirmation() {
		DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showReallyDeleteAllConfirmation();
			}
		};
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.clean_confirm_title)
				.setMessage(getString(R.string.clean_confirm_message))
				.setPositiveButton(getString(R.string.clean_confirm_button),
						onOkClick).setNegativeButton(R.string.button_cancel, null)
				.setCancelable(true).show();
	}

	private void showReallyDeleteAllConfirmation() {
		DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DeleteAllActivitiesTask deleteTask = new DeleteAllActivitiesTask(
						getAvocadoApp().getApiClient()) {
					@Override
					protected void onPostExecute(Boolean succeeded) {
						// Local rows are removed only when the server delete succeeded; a null or
						// false result leaves them in place.
						if (!Boolean.TRUE.equals(succeeded)) {
							return;
						}
						Cursor allCursor = getSherlockActivity()
								.getContentResolver()
								.query(AvocadoContract.MessageItems.CONTENT_URI,
										MessageItemsQuery.PROJECTION,
										null,
										null,
										"time_created DESC, _id DESC ");
						// Every local row with a sid is deleted through the same local delete
						// handler, then the loader is rebuilt and a reload is forced.
						while (allCursor.moveToNext()) {
							String sid = allCursor
									.getString(MessageItemsQuery.SID);
							if (sid != null) {
								deleteActivityLocally(sid);
							}
						}
						allCursor.close();
						resetLoader();
						updateInputState();
						reload();
					}
				};
				deleteTask.execute();
			}
		};
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.clean_really_confirm_title)
				.setMessage(getString(R.string.clean_really_confirm_message))
				.setPositiveButton(
						getString(R.string.clean_really_confirm_button),
						onOkClick)
				.setNegativeButton(R.string.button_cancel, null)
				.setCancelable(true).show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("uploadProgressMap", uploadProgressMap);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loader is destroyed in onPause, so each resume creates it again and delivers a fresh
		// cursor.
		getLoaderManager().initLoader(MessageItemsQuery._TOKEN, null, this);
		resumed = true;
		handleWhenVisible();

		fetchCoupleInfo();
	}

	@Override
	public void onPause() {
		// Pausing posts NONE and cancels every typing, retry and fetch timer, so the other user
		// stops seeing the typing indicator and no fetch fires while the fragment is hidden.
		super.onPause();
		resumed = false;
		getLoaderManager().destroyLoader(MessageItemsQuery._TOKEN);
		setBooTypingState(AvocadoTypingState.NONE);
		postTypingState(AvocadoTypingState.NONE);
		clearTypingTimer();
		clearBooTypingBackupClearTimer();
		clearMissingMessagesFetchTimer();
		missingMessagesFetchHandler.removeCallbacks(missingMessagesFetchRunnable);
		getAvocadoApp().getNotificationManager().cancelAll();
	}

	/**
	 * Clears notifications, focuses the input, closes the input drawer and refreshes the read
	 * receipt; a last-read post deferred during pause is started only when no fetch is running.
	 */
	private void handleWhenVisible() {
		if (getAvocadoApp() != null) {
			getAvocadoApp().getNotificationManager().cancelAll();
		}
		if (messagesField != null) {
			messagesField.requestFocus();
		}
		if (inputControlsContainer != null) {
			inputControlsContainer.setVisibility(View.GONE);
		}
		updateOtherUserLastReadTimeOnAdapter();
		if (shouldPostLastReadUponResuming && !fetching) {
			shouldPostLastReadUponResuming = false;
			startLastReadTimer();
		}
		updateInputState();
	}

	private void showNagBarIfNotAlreadyDismissed() {
		// show again at most once a day
		if (nagBar != null && System.currentTimeMillis() - getAvocadoApp().getPrefs().getLastNagDismissTime() > 86400000L) {
			AvocadoCouple couple = getAvocadoApp().getCouple();
			if (couple != null) {
				Date createTime = couple.getCurrentUser().getCreateTime();
				if (createTime != null) {
					// Accounts created less than three days ago never see the bar.
					if (AvocadoPrettyDate.getNumberOfDaysInPast(createTime.getTime()) < 3) {
						return;
					}
				}
			}
			nagBar.setVisibility(View.VISIBLE);
			nagBar.setOnClickListener(this);
			nagCancelButton.setOnClickListener(this);
		}
	}

	/**
	 * Classifies each data change: when no scroll, refresh or load-more reload is pending, a
	 * change in row count (for example 50 to 51) marks new or deleted messages, which forces the
	 * list to the bottom.
	 */
	private void initAdapterDataSetObserver() {
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (!reloadIsFromLoadMore && !reloadIsFromRefreshButton
						&& !reloadIsFromFetchOnScroll) {
					reloadIsFromNewOrDeletedMessages = adapter.getCount() != lastCount;
				} else {
					reloadIsFromNewOrDeletedMessages = false;
				}
				lastCount = adapter.getCount();
			}
		});
	}

	private void updateOtherUserLastReadTimeOnAdapter() {
		if (adapter != null) {
			Date lastReadTime = null;
			// Any exception, such as a missing couple, leaves the read time null.
			try {
				lastReadTime = getAvocadoApp().getCouple().getOtherUser()
						.getLastReadTime();
			} catch (Exception e) {
			}
			adapter.setOtherUserLastReadTime(lastReadTime);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// notifyForDescendants is true, so changes to any URI under the message items URI trigger
		// a reload; the observer is removed in onDetach.
		getSherlockActivity()
				.getContentResolver()
				.registerContentObserver(AvocadoContract.MessageItems.CONTENT_URI, true,
						observer);
	}

	@Override
	public void onDetach() {
		getSherlockActivity().getContentResolver().unregisterContentObserver(
				observer);
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Removes the app-wide listeners registered in onCreate and onCreateView, detaches click
		// listeners and dismisses the emoji popup.
		getAvocadoApp().removeObserverForNotification(broadcastReceiver);
		getAvocadoApp().removeLogoutListener(this);
		if (messagesField != null) {
			messagesField.setOnEditorActionListener(null);
		}
		if (quicknotesButton != null) {
			quicknotesButton.setOnClickListener(null);
		}
		if (lightningBoltButton != null) {
			lightningBoltButton.setOnClickListener(null);
		}
		if (sendButton != null) {
			sendButton.setOnClickListener(null);
		}
		if (emojiKeyboard != null) {
			emojiKeyboard.dismiss();
		}
		getLoaderManager().destroyLoader(MessageItemsQuery._TOKEN);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// controller exists beyond devices rotations
		// views don't, leading to leaks and crashes
		// - hence unbind on view tear down
		if (keyboardRootView != null && keyboardHeightListener != null) {
			keyboardRootView.getViewTreeObserver().removeGlobalOnLayoutListener(
					keyboardHeightListener);
			keyboardHeightListener = null;
		}
		ButterKnife.reset(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void initAdapter() {
		adapter = new MessageItemAdapterWrapper(this);
		initAdapterDataSetObserver();
		updateOtherUserLastReadTimeOnAdapter();

		// Stacking from the bottom with ALWAYS_SCROLL shows the newest message first and follows
		// new rows.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// An empty footer row; setFooterSize gives it the width and height of the controls
		// container.
		footerView = new View(getActivity());
		listView.addFooterView(footerView);

		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Nothing is measured until more than one row is visible.
				if (visibleItemCount > 1) {
					View v = listView.getChildAt(0);
					isScrolledUpQuiteABit = false;
					try {
						int indexOfItemAtBottom = firstVisibleItem
								+ visibleItemCount;
						isScrolledUpQuiteABit = totalItemCount
								- indexOfItemAtBottom > 2;
					} catch (Exception e) {

					}
					// For 300 rows with the first visible at 120, currentTopCount is 179; counting
					// from the end lets setListViewTranscriptMode find the same row after older
					// rows are added.
					currentTopCount = totalItemCount - firstVisibleItem - 1;
					currentTopPixels = (v == null) ? 0 : v.getTop();

					// Fires only when the list arrives at the very top, because lastTopPixels was
					// non-zero on the previous callback; adapter position 0 holds the oldest
					// loaded row, whose time bounds the older fetch.
					if (firstVisibleItem == 0 && currentTopPixels == 0
							&& lastTopPixels != 0) {
						// we've scrolled so far that we need to fetch more
						// messages
						Cursor cursor = (Cursor) adapter.getItem(0);
						Date timeCreated = new Date(
								cursor.getLong(MessageItemsQuery.TIME_CREATED));
						reloadIsFromFetchOnScroll = true;
						fetchBefore(timeCreated);
					}

					// With a 600-row window, scrolling to 400 or more rows from the end shifts the
					// offset by 100 toward older rows; the newest 100 rows leave the window, so
					// the saved count drops by 100.
					if (currentTopCount >= LOADER_LIMIT - 2 * LOADER_INCREMENT
							&& totalItemCount >= LOADER_LIMIT) {
						// increase load offset to load older messages
						int newLoaderOffset = loaderOffset + LOADER_INCREMENT;
						if (newLoaderOffset != loaderOffset
								&& newLoaderOffset >= 0) {
							loaderOffset = newLoaderOffset;
							reloadIsFromLoadMore = true;
							topCountOnLoadMore = currentTopCount
									- LOADER_INCREMENT;
							resetLoader();
						}
					} else if (currentTopCount <= 2 * LOADER_INCREMENT) {
						// decrease load offset to load newer messages
						int newLoaderOffset = loaderOffset - LOADER_INCREMENT;
						if (newLoaderOffset != loaderOffset
								&& newLoaderOffset >= 0) {
							loaderOffset = newLoaderOffset;
							reloadIsFromLoadMore = true;
							topCountOnLoadMore = currentTopCount
									+ LOADER_INCREMENT;
							resetLoader();
						}
					}

					// Remembered so the fetch above fires once on arrival at the top, not on every
					// scroll callback while resting there.
					lastTopPixels = currentTopPixels;

				}
			}
		});
	}

	private void initEmptyViewLoadingIndicator() {
		emptyViewLoadingIndicator = new LoadingIndicator(loadingIndicatorLayout);
	}

	/**
	 * Destroying before initialising forces onCreateLoader to run again, so the current filter and
	 * offset take effect.
	 */
	private void resetLoader() {
		getLoaderManager().destroyLoader(MessageItemsQuery._TOKEN);
		getLoaderManager().initLoader(MessageItemsQuery._TOKEN, null, this);
	}

	private void loadAnimations() {
		cameraAnimIn = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_show);
		sketchAnimIn = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_show);
		photoconAnimIn = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_show);
		quicknotesAnimIn = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_show);
		hugkissAnimIn = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_show);

		Interpolator cameraInterpolatorIn = AnimationUtils.loadInterpolator(
				getSherlockActivity(), android.R.anim.overshoot_interpolator);
		Interpolator sketchInterpolatorIn = AnimationUtils.loadInterpolator(
				getSherlockActivity(), android.R.anim.overshoot_interpolator);
		Interpolator photoconInterpolatorIn = AnimationUtils.loadInterpolator(
				getSherlockActivity(), android.R.anim.overshoot_interpolator);
		Interpolator quicknotesInterpolatorIn = AnimationUtils.loadInterpolator(
				getSherlockActivity(), android.R.anim.overshoot_interpolator);
		Interpolator hugkissInterpolatorIn = AnimationUtils.loadInterpolator(
				getSherlockActivity(), android.R.anim.overshoot_interpolator);

		// Start offsets stagger the buttons: camera 100 ms, sketch 200, photocon 300, quick notes
		// 400, hug/kiss 500, each running 200 ms with an overshoot.
		int offset = 0;
		cameraAnimIn.setStartOffset(offset += 100);
		sketchAnimIn.setStartOffset(offset += 100);
		photoconAnimIn.setStartOffset(offset += 100);
		quicknotesAnimIn.setStartOffset(offset += 100);
		hugkissAnimIn.setStartOffset(offset += 100);

		cameraAnimIn.setInterpolator(cameraInterpolatorIn);
		sketchAnimIn.setInterpolator(sketchInterpolatorIn);
		photoconAnimIn.setInterpolator(photoconInterpolatorIn);
		quicknotesAnimIn.setInterpolator(quicknotesInterpolatorIn);
		hugkissAnimIn.setInterpolator(hugkissInterpolatorIn);

		cameraAnimIn.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		sketchAnimIn.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		photoconAnimIn.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		quicknotesAnimIn.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		hugkissAnimIn.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);

		cameraAnimOut = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_hide);
		sketchAnimOut = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_hide);
		photoconAnimOut = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_hide);
		quicknotesAnimOut = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_hide);
		hugkissAnimOut = AnimationUtils.loadAnimation(getSherlockActivity(),
				R.anim.input_control_hide);

		offset = 0;
		cameraAnimOut.setStartOffset(offset += 100);
		sketchAnimOut.setStartOffset(offset += 100);
		photoconAnimOut.setStartOffset(offset += 100);
		quicknotesAnimOut.setStartOffset(offset += 100);
		hugkissAnimOut.setStartOffset(offset += 100);

		cameraAnimOut.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		sketchAnimOut.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		photoconAnimOut.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		quicknotesAnimOut.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);
		hugkissAnimOut.setDuration(INPUT_CONTROLS_ANIMATE_IN_DURATION);

		Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Once a hide animation ends its button becomes INVISIBLE, so it keeps its layout
			// space but cannot be tapped.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation == cameraAnimOut) {
					cameraButton.setVisibility(View.INVISIBLE);
				} else if (animation == sketchAnimOut) {
					sketchButton.setVisibility(View.INVISIBLE);
				} else if (animation == photoconAnimOut) {
					photoconButton.setVisibility(View.INVISIBLE);
				} else if (animation == quicknotesAnimOut) {
					quicknotesButton.setVisibility(View.INVISIBLE);
				} else if (animation == hugkissAnimOut) {
					hugkissButton.setVisibility(View.INVISIBLE);
				}
			}
		};
		cameraAnimOut.setAnimationListener(animationListener);
		sketchAnimOut.setAnimationListener(animationListener);
		photoconAnimOut.setAnimationListener(animationListener);
		quicknotesAnimOut.setAnimationListener(animationListener);
		hugkissAnimOut.setAnimationListener(animationListener);

		Animation refreshRotate = AnimationUtils.loadAnimation(
				getSherlockActivity(), R.anim.clockwise_rotate);
		refreshRotate.setRepeatMode(Animation.INFINITE);
		refreshRotate.setRepeatCount(Animation.INFINITE);
	}

	@Override
	public String getTabName() {
		return TabBarActivity.TABS.MESSAGES.toString();
	}

	/**
	 * A null date asks for the newest activities; a date asks for those before it.
	 */
	private void fetchBefore(Date beforeDate) {
		if (!fetching) {
			startLoadingIndicator();
			maybeShowEmptyViewLoadingIndicator();
			fetching = true;
			serviceHelper.getActivitiesAndBookmarkedActivities(beforeDate,
					null, receiver);
		} else {
			Log.i(LOG_TAG,
					"Tried to fetch while already fetching, ignoring request to fetch()");
		}
	}

	@Override
	protected void fetch() {
		fetchBefore(null);
	}

	private void reload() {
		if (isAdded()) {
			// A reload while the window is shifted returns to the newest window, except during a
			// scroll-to-top fetch, which keeps the user's place.
			if (loaderOffset > 0 && !reloadIsFromFetchOnScroll) {
				loaderOffset = 0;
				resetLoader();
			} else {
				Loader<Cursor> loader = getLoaderManager().getLoader(
						MessageItemsQuery._TOKEN);
				// The loader is null between onPause and onResume, and the reload is then skipped.
				if (loader != null) {
					loader.forceLoad();
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == MessageItemsQuery._TOKEN) {
			String selection = null;
			String[] selectionArgs = null;
			if (currentFilter == Filter.SHOW_BOOKMARKED) {
				// Bookmarked rows are matched against the text "true" in the bookmarked column.
				selection = "bookmarked=?";
				selectionArgs = new String[] { "true" };
			}
			String sortOrder = "time_created DESC, _id DESC ";
			// Limit and offset are appended to the sort order because the CursorLoader takes no
			// separate limit; offset 100 yields "LIMIT 600 OFFSET 100", the 101st to 700th newest
			// rows.
			sortOrder += " LIMIT " + LOADER_LIMIT + " OFFSET "
					+ loaderOffset;
			return new CursorLoader(getActivity(),
					AvocadoContract.MessageItems.CONTENT_URI,
					MessageItemsQuery.PROJECTION, selection, selectionArgs,
					sortOrder);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (getActivity() != null) {
			if (cursorLoader.getId() == MessageItemsQuery._TOKEN) {

				// Temporary rows are removed before the cursor is handed over; each helper below
				// repositions the cursor itself before scanning.
				replaceTempMediaRowsWithActivities(cursor);

				handleIndicators(cursor);

				adapter.swapCursor(cursor);

				checkIfShouldPostLastReadOnResume();

				checkIfShouldFetchAgainForMissingMessages(cursor);

				updateLastMessageFromBooTime(cursor);

				setListViewTranscriptMode(cursor);

			} else {
				cursor.close();
			}
			// The refresh and new-message flags apply to one load only; the scroll flags are
			// cleared inside setListViewTranscriptMode.
			reloadIsFromRefreshButton = false;
			reloadIsFromNewOrDeletedMessages = false;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		adapter.swapCursor(null);
	}

	/**
	 * A row in waiting state is a local placeholder whose activity_id holds the uploaded media id.
	 * If another row with that activity_id has a sid that is not a placeholder sid, the server row
	 * has arrived, so the placeholder row, its upload text and its progress entry are deleted.
	 */
	private void replaceTempMediaRowsWithActivities(Cursor cursor) {
		int count = cursor.getCount();
		HashMap<String, String> mediaIdsWaitingForActivity = new HashMap<String, String>();

		while (cursor.moveToNext()) {
			String sendState = cursor
					.getString(MessageItemsQuery.SEND_STATE);

			String sid = cursor.getString(MessageItemsQuery.SID);
			if (sendState != null && sid != null
					&& sendState.equals(MessageSendState.SEND_STATE_WAITING)) {
				String mediaIdToUpdate = cursor
						.getString(MessageItemsQuery.ACTIVITY_ID);
				if (mediaIdToUpdate != null) {
					mediaIdsWaitingForActivity.put(mediaIdToUpdate, sid);
				}
			}

		}
		if (mediaIdsWaitingForActivity.size() != 0) {
			ArrayList<String> sidsToDelete = new ArrayList<String>();
			// Moving past the last row lets moveToPrevious visit every row, oldest first in this
			// newest-first cursor.
			cursor.moveToPosition(count);
			while (cursor.moveToPrevious()) {
				if (mediaIdsWaitingForActivity.containsKey(cursor
						.getString(MessageItemsQuery.ACTIVITY_ID))) {
					if (!mediaIdsWaitingForActivity.containsValue(cursor
							.getString(MessageItemsQuery.SID))) {
						sidsToDelete
								.add(mediaIdsWaitingForActivity.get(cursor
										.getString(MessageItemsQuery.ACTIVITY_ID)));
					}
				}
			}
			for (String sid : sidsToDelete) {
				deleteActivityLocally(sid);
				removeUploadText(sid);
				removeUploadProgress(sid);
			}
		}
	}

	private void setListViewTranscriptMode(Cursor cursor) {
		if (reloadIsFromFetchOnScroll) {
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			// The row count is taken from the end: with 650 rows after the fetch and
			// currentTopCount 179, row 471 goes back to the top at its old pixel offset.
			listView.setSelectionFromTop(cursor.getCount() - currentTopCount,
					currentTopPixels);
			reloadIsFromFetchOnScroll = false;
		} else if (reloadIsFromLoadMore) {
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			// Uses the count adjusted by the window shift, since 100 rows entered or left at one
			// end of the window.
			listView.setSelectionFromTop(cursor.getCount() - topCountOnLoadMore,
					currentTopPixels);
			reloadIsFromLoadMore = false;
		} else {
			// A plain reload keeps following the bottom unless the user has scrolled up; a refresh
			// or a changed row count always returns to the bottom.
			int transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL;
			if (isScrolledUpQuiteABit) {
				transcriptMode = ListView.TRANSCRIPT_MODE_NORMAL;
			}
			if (reloadIsFromRefreshButton) {
				transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL;
			}
			if (reloadIsFromNewOrDeletedMessages) {
				transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL;
			}
			listView.setTranscriptMode(transcriptMode);
		}
	}

	private void handleIndicators(Cursor cursor) {
		// Works only while resumed and before logout; the empty text waits until a response has
		// arrived and no fetch is running.
		if (resumed && emptyViewLoadingIndicator != null) {
			if (cursor.getCount() > 0) {
				emptyViewLoadingIndicator.stop();
				if (!fetching && gotResponse) {
					removeEmptyText();
				}
			} else if (!fetching && gotResponse) {
				emptyViewLoadingIndicator.stop();
				emptyViewLoadingIndicator
						.showEmptyText(R.string.messages_empty_text);
			}
		}
	}

	/**
	 * While paused the post is deferred to handleWhenVisible; otherwise the 2-second timer starts
	 * now.
	 */
	private void checkIfShouldPostLastReadOnResume() {
		if (resumed) {
			shouldPostLastReadUponResuming = false;
			startLastReadTimer();
		} else {
			shouldPostLastReadUponResuming = true;
		}
	}

	private void checkIfShouldFetchAgainForMissingMessages(Cursor cursor) {
		long lastMessageTime = 0l;
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			long timeCreated = cursor
					.getLong(MessageItemsQuery.TIME_CREATED);
			// Scans every row for the largest creation time, so the result does not depend on sort
			// order.
			if (timeCreated > lastMessageTime) {
				lastMessageTime = timeCreated;
			}
		}
		if (firstReload) {
			originalLastMessageTime = lastMessageTime;
		} else {
			// A later load with the same newest time schedules a fetch 10 seconds on, for at most
			// three such fetches; the counter is increased in the runnable and is not reset here.
			if (lastMessageTime == originalLastMessageTime
					&& numFetchesForMissingMessages < 3) {
				missingMessagesFetchHandler.postDelayed(
						missingMessagesFetchRunnable, 10000);// 10 seconds
			} else {
				clearMissingMessagesFetchTimer();
			}
		}
		firstReload = false;
	}

	private void clearMissingMessagesFetchTimer() {
		missingMessagesFetchHandler
				.removeCallbacks(missingMessagesFetchRunnable);
	}

	/**
	 * Each run fetches the newest activities and counts toward the three-fetch limit.
	 */
	private Runnable missingMessagesFetchRunnable = new Runnable() {
		public void run() {
			fetch();
			numFetchesForMissingMessages++;
		}
	};

	/**
	 * Any change to message items reloads the list while the fragment is attached.
	 */
	private ContentObserver observer = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			if (getActivity() != null) {
				reload();
			}
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Log.i(LOG_TAG, getTabName() + " received " + action);
				// A push message starts a fetch of the newest activities.
				if (action.equals("C2DM_RECEIVED")) {
					fetch();
				} else if (action.equals("TYPING_STATE_UPDATED")) {
					setBooTypingState((AvocadoTypingState) intent
							.getSerializableExtra("typingState"));
				} else if (action.equals("LAST_READ_TIME_UPDATED")) {
					setOtherUserLastReadTime((Date) intent
							.getSerializableExtra("newLastReadTime"));
				} else if (action.equals("DELETE_ACTIVITY")) {
					AvocadoActivity activity = (AvocadoActivity) intent
							.getSerializableExtra("activity");
					removeItem(activity);
				} else if (action.equals("RETRY_FAILED_ACTIVITY")) {
					String sid = intent.getStringExtra(MessageFailedDialog.ARGUMENTS.SID.name());
					String textOrCaption = intent
							.getStringExtra(MessageFailedDialog.ARGUMENTS.TEXT_OR_CAPTION.name());
					String type = intent.getStringExtra(MessageFailedDialog.ARGUMENTS.TYPE.name());
					// Failed media is uploaded again with its old sid as the temporary id; a null
					// uri makes Uri.parse throw, which is caught and printed. Failed text is sent
					// again with the same sid.
					if (type != null && sid != null) {
						if (type.equals("photo") || type.equals("video")) {
							ImagePicker.MEDIA media = (type.equals("photo")) ? ImagePicker.MEDIA.PICTURE
									: ImagePicker.MEDIA.VIDEO;
							String uriString = intent
									.getStringExtra(MessageFailedDialog.ARGUMENTS.URI.name());
							try {
								Uri uri = Uri.parse(uriString);
								uploadMedia(uri, textOrCaption, media, true, sid);
							} catch (NullPointerException npe) {
								npe.printStackTrace();
							}
						} else if (type.equals("message")) {
							publishMessage(textOrCaption, sid);
						}
					}
				} else if (action
						.equals("DELETE_FAILED_ACTIVITY")) {
					String sid = intent.getStringExtra(MessageFailedDialog.ARGUMENTS.SID.name());
					String mediaId = null;
					String videoUrl = null;
					if (intent.hasExtra(MessageFailedDialog.ARGUMENTS.MEDIA_ID.name())) {
						mediaId = intent
								.getStringExtra(MessageFailedDialog.ARGUMENTS.MEDIA_ID.name());
						if (intent.hasExtra(MessageFailedDialog.ARGUMENTS.VIDEO_URL.name())) {
							videoUrl = intent
									.getStringExtra(MessageFailedDialog.ARGUMENTS.VIDEO_URL.name());
						}
					}
					// Deleting a failed item passes the error state, so removeItem only deletes it
					// locally.
					removeItem(sid, mediaId, videoUrl,
							MessageSendState.SEND_STATE_ERROR);
				} else if (action
						.equals("SHOULD_SHOW_NAG_BAR_UPDATED")) {
					// Hiding is immediate; showing still obeys the once-a-day and three-day rules.
					boolean shouldShowNagBar = intent.getBooleanExtra("shouldShowNagBar", false);
					if (shouldShowNagBar) {
						showNagBarIfNotAlreadyDismissed();
					} else {
						if (nagBar != null) {
							nagBar.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	};

	@Override
	public void onMediaPicked(Uri uri, Intent intent) {
		Log.i(LOG_TAG, "MessagesFragment onMediaPicked uri");
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity == null) {
			Log.i(LOG_TAG, "activity is null");
		} else {
			Intent mediaDetailsIntent = new Intent(activity,
					MediaUploadDetailsLeaf.class);
			mediaDetailsIntent.putExtra("io.avocado.uri",
					uri.toString());
			if (intent != null) {
				mediaDetailsIntent.putExtra(ImagePicker.MEDIA_TYPE,
						intent.getSerializableExtra(ImagePicker.MEDIA_TYPE));
			}
			Log.i(LOG_TAG,
					"MessagesFragment starting AvocadoApplication.REQ_CODE_SELECT_CAPTIONER");
			// request code for the captioner
			startActivityForResult(mediaDetailsIntent, AvocadoApplication.REQ_CODE_SELECT_CAPTIONER);
		}
	}

	@Override
	public void onMediaPicked(Bitmap bmp) {
		Log.i(LOG_TAG, "MessagesFragment onMediaPicked bitmap");
		File cacheFile = BitmapUtils.getNewCacheFileFromBitmap(bmp,
				"a_photo_from_avocado" + bmp.toString(), getSherlockActivity());
		Uri imageUri = Uri.fromFile(cacheFile);
		onMediaPicked(imageUri, null);
	}

	@Override
	public void onMediaUploadStarted(Uri imageUri, boolean photoUpload, String caption, String id) {
		// A new upload starts at 0, which shows the preparing text.
		setUploadProgress(id, 0, photoUpload);
	}

	@Override
	public void onMediaUploadProgress(Integer progress, boolean photoUpload, String id) {
		setUploadProgress(id, progress, photoUpload);
	}

	@Override
	public void onMediaUploaded(AvocadoMedia media, Uri imageUri,
			MediaUploader mediaUploader, String id) {
		// Fetching after an upload brings in the server row, which lets
		// replaceTempMediaRowsWithActivities drop the placeholder.
		fetch();
	}

	/**
	 * Reads the stored progress and posts the text change to the UI thread, since upload callbacks
	 * may come from elsewhere and views may only be changed there.
	 */
	private void setUploadTextView(final String id, boolean photoUpload) {
		if (getActivity() != null) {
			Integer progress = uploadProgressMap.get(id);
			final String textToDisplay = getUploadText(photoUpload, progress);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView textView = adapter.getUploadingTextView(id);
					if (textView != null) {
						textView.setText(textToDisplay);
					}
				}
			});
		}
	}

	private String getUploadText(boolean photoUpload, Integer progress) {
		// Null or 0 gives the preparing text, 1 to 99 gives the upload text plus a percentage (42
		// gives "...42%"), 100 gives the generating text for both types, and any other value gives
		// null.
		if (progress == null || progress == 0) {
			return getString((photoUpload) ? R.string.message_photo_upload_preparing
					: R.string.message_video_upload_preparing);
		} else if (progress > 0 && progress < 100) {
			return getString((photoUpload) ? R.string.message_photo_upload_image
					: R.string.message_video_upload_image)
					+ progress.toString() + "%";
		} else if (progress == 100) {
			return getString(R.string.message_photo_upload_generating);
		}
		return null;
	}

	private void removeUploadText(String id) {
		TextView uploadingTextView = adapter.getUploadingTextView(id);
		if (uploadingTextView != null) {
			adapter.getUploadingTextView(id).setText(null);
			adapter.removeUploadingTextView(id);
		}
	}

	/**
	 * Called when an uploading row's text view exists, so it shows the stored progress at once.
	 */
	public void onUploadTextViewAdded(String id, boolean isPhoto) {
		setUploadTextView(id, isPhoto);
	}

	private void setUploadProgress(String id, Integer progress,
			boolean isPhoto) {
		uploadProgressMap.put(id, progress);
		setUploadTextView(id, isPhoto);
	}

	private void removeUploadProgress(String id) {
		uploadProgressMap.remove(id);
	}

	private void publishFromMessageField() {
		messagesField.clearFocus();
		Editable text = messagesField.getText();
		// Custom emoji spans are turned back into unicode before sending; the field is cleared and
		// the typing state reset only when there was text.
		if (text != null && !TextUtils.isEmpty(text)) {
			String messageText = EmojiUtils
					.replaceAllCustomEmojiWithUnicodeEmoji(text);
			publishMessage(messageText, null);
			messagesField.setText("");
			postTypingState(AvocadoTypingState.NONE);
			clearTypingTimer();
		}
	}

	/**
	 * A null tempId sends a new message; a sid resends a failed one. The selected location is
	 * attached and reset to none in onSendFinished.
	 */
	private void publishMessage(String message, String tempId) {
		if (messagesField != null) {
			messagesField.requestFocus();
		}
		MessageSender sender = new MessageSender(getAvocadoApp(), message,
				selectedLocation, tempId, this);
		sender.send();
	}

	@Override
	public void onSendStarted(String text, AvocadoVenueLocation location) {

	}

	@Override
	public void onSendFinished(String text, AvocadoVenueLocation location) {
		updateSelectedLocation(null);
	}

	private void updateSelectedLocation(AvocadoVenueLocation location) {
		// Guarded with isAdded because send callbacks and activity results may arrive after the
		// fragment has been removed.
		if (isAdded()) {
			Drawable rightDrawable;
			if (location == null) {
				rightDrawable = getResources().getDrawable(
						R.drawable.loc_marker_grey);
			} else {
				rightDrawable = getResources().getDrawable(
						R.drawable.loc_marker_green);
			}
			messagesField.setCompoundDrawablesWithIntrinsicBounds(null, null,
					rightDrawable, null);
			selectedLocation = location;
		}
	}

	private void setBooTypingState(AvocadoTypingState newTypingState) {
		// Only changes are applied; any non-NONE state starts a 12-second timer that clears the
		// indicator if no further update arrives.
		if (booTypingState != newTypingState) {
			booTypingState = newTypingState;
			updateBooTypingState();
			if (booTypingState == AvocadoTypingState.NONE) {
				clearBooTypingBackupClearTimer();
			} else {
				startBooTypingBackupClearTimer();
			}
		}
	}

	private void updateBooTypingState() {
		// TYPED shows the same bar as TYPING; only NONE hides it.
		boolean showTypingBar = booTypingState == AvocadoTypingState.TYPING
				|| booTypingState == AvocadoTypingState.TYPED;
		if (typingIndicatorLabel != null) {
			if (showTypingBar) {
				// show typing bar
				String booName = null;
				try {
					booName = getAvocadoApp().getCouple().getOtherUser()
							.getFirstName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				String labelText;
				// Falls back to the nameless string when the couple or the other user cannot be
				// read.
				if (booName == null) {
					labelText = getString(R.string.messages_user_is_typing_no_name);
				} else {
					labelText = getString(R.string.messages_user_is_typing,
							booName);
				}
				typingIndicatorLabel.setText(labelText);
			}
			typingIndicatorLabel.setVisibility(showTypingBar ? View.VISIBLE
					: View.GONE);
		}
	}

	private void startBooTypingBackupClearTimer() {
		clearBooTypingBackupClearTimer();
		booTypingRunnable = new Runnable() {
			public void run() {
				setBooTypingState(AvocadoTypingState.NONE);
			}
		};
		typingHandler.postDelayed(booTypingRunnable, BOO_TYPING_TIMER_DURATION);
	}

	private void clearBooTypingBackupClearTimer() {
		if (booTypingRunnable != null) {
			typingHandler.removeCallbacks(booTypingRunnable);
			booTypingRunnable = null;
		}
	}

	private void postTypingState(AvocadoTypingState typingState) {
		// Repeats of the last posted state are dropped, and the server result is ignored.
		if (selfTypingState != typingState) {
			selfTypingState = typingState;
			AvocadoApplication app = getAvocadoApp();
			if (app != null) {
				TypingStateSetTask typingSetTask = new TypingStateSetTask(
						app.getApiClient(), selfTypingState) {
					@Override
					protected void onPreExecute() {
						Log.i(LOG_TAG, "posting typing indicator: "
								+ getTypingState());
					}

					@Override
					protected void onPostExecute(Boolean succeeded) {
						// don't care about result of sending typing state
					}
				};
				typingSetTask.execute();
			}
		}
	}

	/**
	 * Each keystroke restarts this 5-second timer; if it fires while still TYPING, TYPED is
	 * posted, and it does nothing once the activity is gone.
	 */
	private void startTypingTimer() {
		clearTypingTimer();
		selfTypingRunnable = new Runnable() {
			public void run() {
				SherlockFragmentActivity fragmentActivity = getSherlockActivity();
				if (fragmentActivity != null) {
					if (selfTypingState == AvocadoTypingState.TYPING) {
						postTypingState(AvocadoTypingState.TYPED);
					}
				}
			}
		};
		typingHandler.postDelayed(selfTypingRunnable, TYPING_TIMER_DURATION);
	}

	/**
	 * Assigned in onCreate and shared by the local and remote typing timers.
	 */
	private Handler typingHandler;

	private void clearTypingTimer() {
		if (selfTypingRunnable != null) {
			typingHandler.removeCallbacks(selfTypingRunnable);
		}
	}

	/**
	 * The checks are separate ifs, so one click can match more than one branch; equals with a null
	 * drawer button is false.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(lightningBoltButton)) {
			if (inputControlsContainer.getVisibility() == View.GONE) {
				displayInputControls();
			} else {
				hideInputControls();
			}
		}
		if (v.equals(sendButton)) {
			publishFromMessageField();
		}
		if (v.equals(inputControlsContainer)) {
			hideInputControls();
		}
		if (v.equals(cameraButton) || v.equals(cameraDrawerButton)) {
			hideInputControls();
			ImagePicker imagePicker = new ImagePicker();
			Bundle arguments = new Bundle();
			arguments.putBoolean("allow_video", true);
			arguments.putInt("video_length_seconds",
					getAvocadoApp().getAllowedVideoLengthInSeconds());
			arguments.putLong("video_length_bytes",
					getAvocadoApp().getAllowedVideoLengthInBytes());
			imagePicker.setArguments(arguments);
			imagePicker.showDialog(getSherlockActivity());
		}
		if (v.equals(sketchButton) || v.equals(sketchDrawerButton)) {
			Intent startSketch = new Intent(getSherlockActivity(), SketchActivity.class);
			// request code for sketching
			startActivityForResult(startSketch, AvocadoApplication.REQ_CODE_SKETCH);
		}
		if (v.equals(photoconButton) || v.equals(photoconDrawerButton)) {
			Intent messageInputIntent = new Intent(getSherlockActivity(),
					PhotoconLeaf.class);
			messageInputIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// request code for the message input leaf
			startActivityForResult(messageInputIntent, 1);
		}
		if (v.equals(quicknotesButton) || v.equals(quicknotesDrawerButton)) {
			Intent quickNotesIntent = new Intent(getSherlockActivity(),
					QuickNotesLeaf.class);
			quickNotesIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// request code for the quick notes leaf
			startActivityForResult(quickNotesIntent, 3);
		}
		if (v.equals(hugkissButton) || v.equals(hugkissDrawerButton)) {
			hideInputControls();
			launchHugKissPicker();
		}
		if (v.equals(emojiButton)) {
			toggleEmojiWindow();
		}
		if (v.equals(nagBar)) {
			Intent subscriptionUpsellIntent = new Intent(getSherlockActivity(), SubscriptionUpsellActivity.class);
			startActivity(subscriptionUpsellIntent);
		}
		if (v.equals(nagCancelButton)) {
			getAvocadoApp().getPrefs().setLastNagDismissTime(System.currentTimeMillis());
			dismissNagBar();
		}
	}

	private void displayInputControls() {
		// tighten the spacing on narrow screens
		if (getAvocadoApp().getDisplayWidthInDp(getSherlockActivity()) <= 320) {
			LinearLayout controlsGroup = (LinearLayout) inputControlsContainer.getChildAt(0);
			for (int i = 0; i < controlsGroup.getChildCount(); i++) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)controlsGroup.getChildAt(i).getLayoutParams();
				lp.leftMargin = getAvocadoApp().convertDpToPixels(10);
			}
		}
		// The bottom padding equals the controls bar height, so the drawer sits above the input
		// bar.
		inputControlsContainer.setPadding(0, 0, 0,
				messagesControlsContainer.getHeight());
		inputControlsContainer.setVisibility(View.VISIBLE);
		cameraButton.setVisibility(View.VISIBLE);
		cameraButton.startAnimation(cameraAnimIn);
		sketchButton.setVisibility(View.VISIBLE);
		sketchButton.startAnimation(sketchAnimIn);
		photoconButton.setVisibility(View.VISIBLE);
		photoconButton.startAnimation(photoconAnimIn);
		quicknotesButton.setVisibility(View.VISIBLE);
		quicknotesButton.startAnimation(quicknotesAnimIn);
		hugkissButton.setVisibility(View.VISIBLE);
		hugkissButton.startAnimation(hugkissAnimIn);
	}

	private void hideInputControls() {
		cameraButton.startAnimation(cameraAnimOut);
		sketchButton.startAnimation(sketchAnimOut);
		photoconButton.startAnimation(photoconAnimOut);
		quicknotesButton.startAnimation(quicknotesAnimOut);
		hugkissButton.startAnimation(hugkissAnimOut);
		// The container is hidden when the hug/kiss animation ends, as it starts last at 500 ms.
		hugkissAnimOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				inputControlsContainer.setVisibility(View.GONE);
			}
		});
	}

	private void launchHugKissPicker() {
		HugKissDialog hugKissDialog = new HugKissDialog();
		hugKissDialog.showDialog(getSherlockActivity());
	}

	/**
	 * An activity that implements this receives the creation time of the newest loaded message
	 * from the other user.
	 */
	public interface LastMessageFromBooListener {
		void onLastMessageFromBooTimeUpdated(long time);
	}

	/**
	 * List and event taps are posted as app-wide notifications rather than handled here.
	 */
	public void onListActivityClicked(String listId) {
		Intent intent = new Intent("LIST_ACTIVITY_CLICKED");
		intent.putExtra("list_id", listId);
		getAvocadoApp().postNotification(intent);
	}

	public void onEventActivityClicked(String eventId) {
		Intent intent = new Intent("EVENT_ACTIVITY_CLICKED");
		intent.putExtra("event_id", eventId);
		getAvocadoApp().postNotification(intent);
	}

	public void onPhotoThumbnailClicked(String sid) {
		Intent lightboxIntent = new Intent(getSherlockActivity(),
				MessagesLightboxActivity.class);
		lightboxIntent.putExtra("selectedSid", sid);
		startActivity(lightboxIntent);
	}

	private void handleIncomingShareIntent(Intent intent) {
		Log.i(LOG_TAG, "** handleIncomingShareIntent");
		if (intent != null) {
			Log.i(LOG_TAG, "** handleIncomingShareIntent intent not null");
			// A caption result carries a media uri and caption to upload, with PICTURE as the
			// default type; removing from_caption keeps the same intent from being uploaded again.
			if (intent.hasExtra("from_caption")) {
				Log.i(LOG_TAG,
						"** handleIncomingShareIntent is a caption type");
				String caption = intent
						.getStringExtra("caption");
				String uriString = intent
						.getStringExtra("uri");
				intent.removeExtra("from_caption");
				Uri uri = Uri.parse(uriString);
				Log.i(LOG_TAG, "** handleIncomingShareIntent uploading media");
				ImagePicker.MEDIA media = ImagePicker.MEDIA.PICTURE;
				if (intent.hasExtra(ImagePicker.MEDIA_TYPE)) {
					media = (ImagePicker.MEDIA) intent
							.getSerializableExtra(ImagePicker.MEDIA_TYPE);
				}
				uploadMedia(uri, caption, media, false, null);
			} else {
				String sharedText = intent
						.getStringExtra(Intent.EXTRA_TEXT);
				if (!TextUtils.isEmpty(sharedText)
						&& messagesField != null) {
					// Shared text is cut to at most 1024 characters. The cursor goes after the
					// last character.
					String choppedText = sharedText.substring(0, Math.min(1024, sharedText.length()));
					messagesField.setText(choppedText);
					messagesField.setSelection(choppedText.length());
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(LOG_TAG, "** onActivityResult");
		if (requestCode == AvocadoApplication.REQ_CODE_SELECT_CAPTIONER) {
			Log.i(LOG_TAG, "** REQ_CODE_SELECT_CAPTIONER");
			if (intent != null) {
				Log.i(LOG_TAG, "** calling handleIncomingShareIntent");
				handleIncomingShareIntent(intent);
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					Bundle data = intent.getExtras();
					if (data != null) {
						String message = data
								.getString("message");
						if (!TextUtils.isEmpty(message)) {
							messagesField.setText(message);
							Selection.setSelection(messagesField.getText(),
									message.length());
						}
					}
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					Bundle data = intent.getExtras();
					if (data != null) {
						String message = data
								.getString("message");
						if (!TextUtils.isEmpty(message)) {
							publishMessage(message, null);
						}
					}
				}
			}
		}
		else if (requestCode == AvocadoApplication.REQ_CODE_SKETCH) {
				Log.i(LOG_TAG, "** REQ_CODE_SKETCH");
				// The sketch screen returns a file uri, uploaded as a picture without caption; the
				// result code is not checked.
				if (intent != null) {
					String uriString = intent
							.getStringExtra("uri");
					Uri uri = Uri.parse(uriString);
					Log.i(LOG_TAG, "** handleIncomingShareIntent uploading photo");
					uploadMedia(uri, null, ImagePicker.MEDIA.PICTURE, false, null);
				}
		}
		else if (requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					String message = intent
							.getStringExtra("message");
					if (!TextUtils.isEmpty(message)) {
						publishMessage(message, null);
					}
				}
			}
		}
		else if (requestCode == 6) {
			// ignored
		}
		else if (requestCode == 25) {
			AvocadoVenueLocation location = null;
			// A cancelled pick passes null, which clears the location and restores the grey
			// marker.
			if (resultCode == Activity.RESULT_OK && intent != null) {
				location = (AvocadoVenueLocation) intent.getSerializableExtra("io.avocado.android.messages.PickLocationActivity.SELECTED_LOCATION");
			}
			updateSelectedLocation(location);
		}
		else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// Error and finish end a fetch the same way: indicators stop, the list reloads and an
		// analytics event is recorded; other codes are ignored.
		case AvocadoService.STATUS_ERROR:
		case AvocadoService.STATUS_FINISHED:
			if (isAdded()) {
				gotResponse = true;
				fetching = false;
				stopLoadingIndicator();
				reload();
				getAvocadoApp().trackEvent(getString(R.string.analytics_key),
						getString(R.string.event_messages_category),
						getString(R.string.event_messages_action),
						getString(R.string.event_messages_label), 1);
			}
			break;
		default:
			break;
		}
	}

	private void maybeShowEmptyViewLoadingIndicator() {
		// Shown when the list is empty or a fetch is running, unless logout has nulled the
		// indicator.
		if ((adapter.getCount() == 0 || fetching)
				&& emptyViewLoadingIndicator != null) {
			emptyViewLoadingIndicator.start();
		}
	}

	private void setOtherUserLastReadTime(Date newLastReadTime) {
		if (adapter != null) {
			adapter.setOtherUserLastReadTime(newLastReadTime);
		}
	}

	private void uploadMedia(Uri mediaUri, String caption, ImagePicker.MEDIA type, boolean isRetry, String tempId) {
		if (getAvocadoApp() != null) {
			// The uploader reports back through the MediaUploader.Listener methods of this
			// fragment; tempId is the old sid when retrying.
			MediaUploader mediaUploader = new MediaUploader(getAvocadoApp(),
					mediaUri, caption, true, type, this, tempId);
			mediaUploader.upload();
		}
	}

	/**
	 * Collects the media id of photo and video activities and the video url, then hands over to
	 * the string-based overload.
	 */
	private void removeItem(AvocadoActivity avocadoActivity) {
		String sid = avocadoActivity.getId();
		String mediaId = null;
		String videoUrl = null;
		String sendState = avocadoActivity.getSendState();
		if (avocadoActivity instanceof AvocadoPhotoActivity) {
			mediaId = ((AvocadoPhotoActivity) avocadoActivity).getMediaId();
		}
		if (avocadoActivity instanceof AvocadoVideoActivity) {
			mediaId = ((AvocadoVideoActivity) avocadoActivity).getMediaId();
			if (((AvocadoVideoActivity) avocadoActivity).getUrl() != null) {
				videoUrl = ((AvocadoVideoActivity) avocadoActivity).getUrl()
						.toString();
			}
		}
		removeItem(sid, mediaId, videoUrl, sendState);
	}

	private void removeItem(String sid, String mediaId, String videoUrlString,
			String sendState) {
		if (sid != null) {
			// Failed rows exist only locally and are deleted there. Uploading or waiting rows are
			// deleted locally and every pending service request is cancelled. Sent rows are
			// deleted on the server together with their media, and a video is also deleted through
			// VideoUtils.
			if (sendState.equals(MessageSendState.SEND_STATE_ERROR)) {
				deleteActivityLocally(sid);
			} else if (sendState.equals(MessageSendState.SEND_STATE_UPLOADING)
					|| sendState.equals(MessageSendState.SEND_STATE_WAITING)) {
				deleteActivityLocally(sid);
				serviceHelper.cancelAllRequests();
			} else {
				serviceHelper.deleteActivity(sid, receiver);
				if (mediaId != null) {
					serviceHelper.deleteMedia(mediaId, receiver);
				}
				if (videoUrlString != null) {
					VideoUtils.delete(getSherlockActivity(), videoUrlString);
				}
			}
		}
	}

	private void deleteActivityLocally(String sid) {
		if (getAvocadoApp() != null) {
			// Removes the row from the local store; the ContentObserver then triggers the reload.
			new MessageLocalDeleteHandler(getAvocadoApp(), sid)
					.parseAndApply(null, getAvocadoApp().getContentResolver());
		}
	}

	private void startLastReadTimer() {
		// Restarting the timer means several loads within 2 seconds produce a single post.
		clearLastReadTimer();
		lastReadRunnable = new Runnable() {
			public void run() {
				postLastReadTime();
			}
		};
		if (activityHandler != null) {
			activityHandler.postDelayed(lastReadRunnable,
					LAST_READ_TIMER_DURATION);
		}
	}

	private void clearLastReadTimer() {
		if (lastReadRunnable != null) {
			activityHandler.removeCallbacks(lastReadRunnable);
			lastReadRunnable = null;
		}
	}

	/**
	 * Posts the creation time of the newest loaded message as the last read
	 * time.
	 */
	private void postLastReadTime() {
		if (getAvocadoApp() != null) {
			Date lastReadTimeToPost = null;
			// The newest row sits at the last adapter position because of the reversed wrapper; an
			// empty list posts nothing.
			if (adapter.getCount() != 0) {
				Cursor cursorRef = (Cursor) adapter
						.getItem(adapter.getCount() - 1);
				if (cursorRef != null) {
					lastReadTimeToPost = new Date(
							cursorRef
									.getLong(MessageItemsQuery.TIME_CREATED));
				}
			}
			if (lastReadTimeToPost != null) {
				LastReadTimeSetTask lastReadTimeTask = new LastReadTimeSetTask(
						getAvocadoApp().getApiClient(), lastReadTimeToPost) {
					@Override
					protected void onPostExecute(Boolean succeeded) {
						// couldn't care less whether this succeed or not
					}
				};
				lastReadTimeTask.execute();
			}
		}
	}

	/**
	 * The string values stored in the send_state column and compared in removeItem and
	 * replaceTempMediaRowsWithActivities.
	 */
	public abstract class MessageSendState {
		public static final String SEND_STATE_UPLOADING = "uploading";
		public static final String SEND_STATE_WAITING = "waiting";
		public static final String SEND_STATE_ERROR = "error";
		public static final String SEND_STATE_SUCCESS = "success";
	}

	private void updateInputState() {
		switch (currentFilter) {
		case SHOW_ALL:
			if (messagesField != null)
				messagesField.setVisibility(View.VISIBLE);
			if (inputControlsContainer != null)
				inputControlsContainer.setVisibility(View.GONE);
			if (lightningBoltButton != null)
				lightningBoltButton.setVisibility(View.VISIBLE);
			if (sendButton != null)
				sendButton.setVisibility(View.VISIBLE);
			if (emojiButton != null) {
				emojiButton.setVisibility(View.VISIBLE);
			}
			break;
		// The bookmark view is read-only, so every input control is hidden.
		case SHOW_BOOKMARKED:
			if (messagesField != null)
				messagesField.setVisibility(View.GONE);
			if (inputControlsContainer != null)
				inputControlsContainer.setVisibility(View.GONE);
			if (lightningBoltButton != null)
				lightningBoltButton.setVisibility(View.GONE);
			if (sendButton != null)
				sendButton.setVisibility(View.GONE);
			if (emojiButton != null)
				emojiButton.setVisibility(View.GONE);
			break;
		}
	}

	private enum Filter {
		SHOW_ALL, SHOW_BOOKMARKED
	}

	private void handlePendingIntent() {
		if (pendingIntent != null) {
			// A clone is handled so that extras removed during handling do not affect the stored
			// intent, which is then cleared and dropped.
			Intent newIntent = (Intent) pendingIntent.clone();
			handleIncomingShareIntent(newIntent);
			pendingIntent
					.removeExtra("from_caption");
			pendingIntent.removeExtra(Intent.EXTRA_TEXT);
			pendingIntent = null;
		}
	}

	/**
	 * Each index constant must match the position of its column in PROJECTION; _TOKEN is the
	 * loader id used throughout.
	 */
	public interface MessageItemsQuery {
		int _TOKEN = 0x1000;

		String[] PROJECTION = { "_id", "sid",
				"action", "time_created",
				"type", "user_id",
				"bookmarked", "text_or_caption",
				"thumbnail_url", "activity_id",
				"activity_name", "image_url_tiny",
				"image_url_small", "image_url_medium",
				"image_url_large", "image_width",
				"image_height", "kisses",
				"video_url", "add_behavior",
				"status_type", "location_address",
				"location_name", "location_lat",
				"location_lng", "send_state",
				"media_uri", };

		int _ID = 0;
		int SID = 1;
		int ACTION = 2;
		int TIME_CREATED = 3;
		int TYPE = 4;
		int USER_ID = 5;
		int BOOKMARKED = 6;
		int TEXT_OR_CAPTION = 7;
		int THUMBNAIL_URL = 8;
		int ACTIVITY_ID = 9;
		int ACTIVITY_NAME = 10;
		int IMAGE_URL_TINY = 11;
		int IMAGE_URL_SMALL = 12;
		int IMAGE_URL_MEDIUM = 13;
		int IMAGE_URL_LARGE = 14;
		int IMAGE_WIDTH = 15;
		int IMAGE_HEIGHT = 16;
		int KISSES = 17;
		int VIDEO_URL = 18;
		int ADD_BEHAVIOR = 19;
		int STATUS_TYPE = 20;

		int LOCATION_ADDRESS = 21;
		int LOCATION_NAME = 22;
		int LOCATION_LAT = 23;
		int LOCATION_LNG = 24;
		int SEND_STATE = 25;
		int MEDIA_URI = 26;
	}

	/**
	 * Maps a list position p to inner position count - 1 - p, using the count stored by the last
	 * getCount call; with 10 rows, position 0 reads inner row 9, the oldest.
	 */
	private class MessageItemAdapterWrapper extends BaseAdapter {
		private MessageItemAdapter messageItemAdapter;
		private int count;

		public MessageItemAdapterWrapper(MessagesFragment messagesFragment) {
			messageItemAdapter = new MessageItemAdapter(messagesFragment);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on both adapters, so changes raised by the inner adapter,
			// for example on swapCursor, reach the ListView.
			super.registerDataSetObserver(observer);
			messageItemAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			messageItemAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			count = messageItemAdapter.getCount();
			return count;
		}

		@Override
		public Object getItem(int position) {
			return messageItemAdapter.getItem(getNewPosition(position));
		}

		@Override
		public long getItemId(int position) {
			return messageItemAdapter.getItemId(getNewPosition(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return messageItemAdapter.getView(getNewPosition(position),
					convertView, parent);
		}

		private int getNewPosition(int position) {
			return count - 1 - position;
		}

		public void setOtherUserLastReadTime(Date lastReadTime) {
			messageItemAdapter.setOtherUserLastReadTime(lastReadTime);
		}

		public void swapCursor(Cursor cursor) {
			messageItemAdapter.swapCursor(cursor);
		}

		public TextView getUploadingTextView(String id) {
			return messageItemAdapter.getUploadingTextView(id);
		}

		public void removeUploadingTextView(String id) {
			messageItemAdapter.removeUploadingTextView(id);
		}

		public void setListViewSize(Point point) {
			messageItemAdapter.setListViewSize(point);
		}

		public Point getListViewSize() {
			return messageItemAdapter.getListViewSize();
		}

		public void setMessagesControlsContainerHeight(int height) {
			messageItemAdapter.setMessagesControlsContainerHeight(height);
		}

		public int getMessagesControlsContainerHeight() {
			return messageItemAdapter.getMessagesControlsContainerHeight();
		}

		public void setAnniversaryTime(long anniversaryTime) {
			messageItemAdapter.setAnniversaryTime(anniversaryTime);
		}

	}

	private void setupListViewObserver() {
		ViewTreeObserver vto = listView.getViewTreeObserver();
		if (vto != null) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// The list size is recorded once, at the first layout pass, and is not updated
					// later.
					if (adapter.getListViewSize() == null) {
						adapter.setListViewSize(new Point(listView.getWidth(),
								listView.getHeight()));
					}
				}
			});
		}
	}

	private void setupMessageControlsObserver() {
		if (messagesControlsContainer != null) {
			ViewTreeObserver vto = messagesControlsContainer
					.getViewTreeObserver();
			if (vto != null) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (messagesControlsContainer != null) {
							int width = messagesControlsContainer.getWidth();
							int height = messagesControlsContainer.getHeight();
							// Rows are redrawn only when the controls bar changes height; the
							// footer is resized on every layout pass.
							if (height != adapter
									.getMessagesControlsContainerHeight()) {
								adapter.setMessagesControlsContainerHeight(height);
								adapter.notifyDataSetChanged();
							}
							setFooterSize(width, height);
						}
					}
				});
			}
		}
	}

	private void setFooterSize(int width, int height) {
		// The footer's params are changed in place, and the new size applies at the next layout
		// pass.
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) footerView
				.getLayoutParams();
		if (lp != null) {
			lp.width = width;
			lp.height = height;
		}
	}

	private void updateLastMessageFromBooTime(Cursor cursor) {
		if (cursor != null && cursor.getCount() != 0) {
			SherlockFragmentActivity activity = getSherlockActivity();
			// Only rows written by the other user count; with none loaded the listener receives 0.
			String otherUserId = getAvocadoApp().getCouple().getOtherUser()
					.getId();
			if (activity != null && otherUserId != null) {
				long lastMessageFromBooTime = 0l;
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					if (otherUserId.equals(cursor
							.getString(MessageItemsQuery.USER_ID))) {
						long timeCreated = cursor
								.getLong(MessageItemsQuery.TIME_CREATED);
						if (timeCreated > lastMessageFromBooTime) {
							lastMessageFromBooTime = timeCreated;
						}
					}
				}
				if (activity instanceof MessagesFragment.LastMessageFromBooListener) {
					((MessagesFragment.LastMessageFromBooListener) activity)
							.onLastMessageFromBooTimeUpdated(lastMessageFromBooTime);
				}
			}
		}
	}

	private void toggleEmojiWindow() {
		// When the soft keyboard is down, it is opened first, and the keyboard observer shows the
		// popup once the keyboard height is known.
		if (keyboardUpLast) {
			if (!emojiKeyboard.isShowing()) {
				showEmojiWindow();
			} else {
				hideEmojiWindow();
			}
		} else {
			keyboardUpIsFromEmojiButtonClick = true;
			messagesField.forceOpenKeyboard(0);
		}
	}

	private void showEmojiWindow() {
		messagesField.requestFocus();
		// The popup is anchored to the bottom of the content view, over the space the soft
		// keyboard takes.
		emojiKeyboard.showAtLocation(getSherlockActivity().getWindow()
				.getDecorView().<View>findViewById(android.R.id.content),
				Gravity.BOTTOM, 0, 0);
	}

	private void hideEmojiWindow() {
		emojiKeyboard.dismiss();
	}

	private void setupKeyboardHeightObserver() {
		final View activityRootView = getSherlockActivity().getWindow()
				.getDecorView().findViewById(android.R.id.content);
		ViewTreeObserver vto = activityRootView.getViewTreeObserver();
		if (vto != null) {
			keyboardRootView = activityRootView;
			keyboardHeightListener = new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// For a 1920 px root with a 75 px status bar and a 168 px action bar, 1677 px
					// is expected; a 900 px content view gives 777 px, above the threshold, so the
					// keyboard counts as up and the popup is 777 px tall.
					int fullHeight = activityRootView.getRootView().getHeight();
					int statusBarHeight = 0;
					Resources res = getResources();
					if (res != null) {
						int resourceId = res.getIdentifier("status_bar_height",
								"dimen", "android");
						if (resourceId > 0) {
							statusBarHeight = res
									.getDimensionPixelSize(resourceId);
						}
					}
					int actionBarHeight = 0;
					ActionBar actionBar = getSherlockActivity()
							.getSupportActionBar();
					if (actionBar != null) {
						actionBarHeight = actionBar.getHeight();
					}
					int activityHeightWithoutKeyboard = fullHeight
							- (statusBarHeight + actionBarHeight);
					int currentActivityHeight = activityRootView.getHeight();

					int difference = activityHeightWithoutKeyboard
							- currentActivityHeight;

					int threshold = (int) getResources().getDimension(
							R.dimen.emoji_keyboard_threshold);

					// No keyboard is reported while the action bar or status bar height is 0,
					// since the estimate would be wrong.
					boolean keyboardUpNow = difference > threshold
							&& actionBarHeight != 0 && statusBarHeight != 0;

					// The popup closes when the keyboard goes down and opens only when the
					// keyboard came up from an emoji button tap.
					if ((keyboardUpLast && !keyboardUpNow)) {
						hideEmojiWindow();
					} else if (!keyboardUpLast && keyboardUpNow) {
						emojiKeyboard
								.setHeight(activityHeightWithoutKeyboard
										- currentActivityHeight);
						if (keyboardUpIsFromEmojiButtonClick) {
							showEmojiWindow();
							keyboardUpIsFromEmojiButtonClick = false;
						}
					}
					keyboardUpLast = keyboardUpNow;
				}
			};
			vto.addOnGlobalLayoutListener(keyboardHeightListener);
		}
	}

	private void dismissNagBar() {
		// The text fades out in 300 ms, the dismissal text and a check icon are shown, then the
		// whole bar fades for 300 ms after a 2-second pause and is hidden; nagDismissing blocks a
		// second run meanwhile.
		if (!nagDismissing) {
			nagDismissing = true;
			final AlphaAnimation nagFadeOut = new AlphaAnimation(1f, 0f);
			nagFadeOut.setDuration(300);
			nagFadeOut.setStartOffset(2000);
			nagFadeOut.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
	
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
	
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					nagBar.setVisibility(View.GONE);
					nagDismissing = false;
				}
			});
			AlphaAnimation textFadeOut = new AlphaAnimation(1f, 0f);
			textFadeOut.setDuration(300);
			textFadeOut.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
	
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
	
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					nagTextView.setText(getResources().getString(R.string.subscription_nag_dismiss));
					nagCancelButton.setImageDrawable(getResources().getDrawable(R.drawable.nag_check));
					nagBar.startAnimation(nagFadeOut);
				}
			});
			nagTextView.startAnimation(textFadeOut);
		}
	}

	void fetchCoupleInfo() {
		CoupleInfoGetTask task = new CoupleInfoGetTask(getAvocadoApp().getApiClient(), null, null) {
			@Override
			protected void onPostExecute(List<AvocadoCoupleInfo> infos) {
				// A null result leaves the current settings untouched; a list without the matching
				// entries resets them to no anniversary and auto-clean off.
				if (infos != null) {
					// Default state: no anniversary and auto clean disabled
					long foundAnniversaryTime = -1;
					boolean foundAutoCleanEnabled = false;

					// Extract the anniversary time and cleaning status
					for (AvocadoCoupleInfo info : infos) {
						if (info != null) {
							// Only SYSTEM entries labelled anniversary or cleaner are read; a
							// later matching entry overrides an earlier one.
							if (info.getKind().equals(AvocadoCoupleInfo.Kind.SYSTEM) && info.getLabel().equals("anniversary")) {
								try {
									foundAnniversaryTime = info.getInfo().getLong("date");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (info.getKind().equals(AvocadoCoupleInfo.Kind.SYSTEM) && info.getLabel().equals("cleaner")) {
								try {
									if (info.getInfo().getInt("always") == 1) {
										foundAutoCleanEnabled = true;
									}
									else {
										foundAutoCleanEnabled = false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Set the state
					anniversaryTime = foundAnniversaryTime;
					isAutoCleanEnabled = foundAutoCleanEnabled;

					// Update the menu
					if (getSherlockActivity() != null) {
						getSherlockActivity().supportInvalidateOptionsMenu();
					}
				}
			}
		};
		task.execute();
	}

	public void onAnniversaryTimeRequested() {
		CoupleInfoGetTask anniversaryTimeTask = new CoupleInfoGetTask(getAvocadoApp().getApiClient(), AvocadoCoupleInfo.Kind.SYSTEM, "anniversary") {
			@Override
			protected void onPostExecute(List<AvocadoCoupleInfo> infos) {
				// Uses the first returned entry and falls back to -1 when none is found or the
				// date is missing, then refreshes the rows.
				long anniversaryTime = -1;
				if (infos != null && infos.size() > 0) {
					AvocadoCoupleInfo anniversaryInfo = infos.get(0);
					JSONObject info = anniversaryInfo.getInfo();
					try {
						anniversaryTime = info.getLong("date");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (adapter != null) {
					adapter.setAnniversaryTime(anniversaryTime);
					adapter.notifyDataSetChanged();
				}
			}
		};
		anniversaryTimeTask.execute();
	}
}
