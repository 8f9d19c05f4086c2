/*
 * Shows a grid of twelve photocon slots and lets the user send, replace or delete the picture in
 * each one. Slot positions come from a text-to-index map in the app prefs: renderEmoticons pins
 * the four default texts to slots 0 to 3, gives other server emoticons free slots, saves the map
 * and rebuilds the table. Tapping a filled slot returns its text as the activity result. Tapping
 * an empty slot, or long-pressing any slot, records that slot in emoticonIndex, emoticonText and
 * selectedEmoticon. Those fields carry through the picker, cropper, upload and delete callbacks,
 * which rewrite the map and redraw the grid.
 */
package io.avocado.android.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoEmoticon;
import io.avocado.apiclient.AvocadoNotLoggedInException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotoconLeaf extends TitleBarActivity implements EmoticonUploader.Listener, ImagePicker.Listener, PhotoconOptionsDialog.DialogListener {
	  public static final String EMOTICON_TEXT = "emoticonText";
	  public static final String EMOTICON_INDEX = "emoticonIndex";
	  public static final String SELECTED_EMOTICON = "selectedEmoticon";
	/**
	 * Request code for PhotoconCustomFaceLeaf; its result assigns the chosen text to the slot
	 * being edited.
	 */
	private static final int PHOTOCON_EDIT_LEAF = 5;
	private List<AvocadoEmoticon> emoticons = new ArrayList<AvocadoEmoticon>();
	
	/**
	 * Fixed slot count; with 4 per row that is three rows, and with 6 per row it is two.
	 */
	private static final int MAX_PHOTOCONS = 12;
	public static final int PHOTOCON_SIZE = 200;
	/**
	 * Text, slot index and emoticon of the slot being edited; onSaveInstanceState keeps them, so
	 * the picker and cropper results still know the target slot after recreation.
	 */
	private String emoticonText = null;
	private int emoticonIndex = 0;
	private AvocadoEmoticon selectedEmoticon;
	/**
	 * Set in onCreate to 4, or to 6 when the layout contains the tablet landscape marker view; it
	 * drives both the row breaks and the photocon width.
	 */
	private int PHOTOCONS_PER_ROW= 4;
	
	/**
	 * Their array positions are the fixed slots 0 to 3, and any slot index below length counts as
	 * a default slot elsewhere.
	 */
	private static final String[] defaultPhotocons = new String[] { ":)", "lol", "<3", "omg" };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.photocon_leaf);
        setCustomCancelStringResource(R.string.button_close);
		setSaveButtonHidden(true);

		
		if (findViewById(R.id.photocon_leaf_tablet_landsdcape_id) == null) {
			PHOTOCONS_PER_ROW = 4;
		} else {
			PHOTOCONS_PER_ROW = 6;
		}
		
	    // Saved state is read before the intent, so the intent text only fills emoticonText when
	    // nothing non-empty was restored.
	    if (savedInstanceState != null) {
	    	emoticonText = savedInstanceState.getString(EMOTICON_TEXT);
	    	emoticonIndex = savedInstanceState.getInt(EMOTICON_INDEX, 0);
	    	selectedEmoticon = savedInstanceState.getParcelable(SELECTED_EMOTICON);
	    }
	    
	    
		Intent data = this.getIntent();
		if (data != null && TextUtils.isEmpty(emoticonText)) {
	    	emoticonText = data.getStringExtra(EMOTICON_TEXT);
		}
			
		// Stale keys are pruned before rendering, so they cannot keep occupying slots that server
		// emoticons would otherwise take.
		removeMissingLocalEmoticons();
		renderEmoticons();
	}

	@Override
	protected void onCancelClicked() {
	    finish();
	}

	@Override
	protected void onSaveClicked() {
		// Do nothing
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EMOTICON_TEXT, emoticonText);
		outState.putInt(EMOTICON_INDEX, emoticonIndex);
		outState.putParcelable(SELECTED_EMOTICON, selectedEmoticon);
	}
	
	@Override
	protected void onDestroy() {
	    Log.i("AvocadoApp","PhotoconLeaf onDestroy");
		super.onDestroy();
	}

	/**
	 * Only sets the result; the click handler calls finish right after this.
	 */
	private void publishMessage(String messageText) {
		// Set the result in the calling activity
		Intent publishMessageIntent = new Intent();
		publishMessageIntent.putExtra("message", messageText);
		this.setResult(Activity.RESULT_OK, publishMessageIntent);

	}


	private AvocadoEmoticon getEmoticonByTextIgnoreCase(String text) {
	    if (emoticons != null) {
    		for (AvocadoEmoticon emoticon: emoticons) {
    			if (text.equalsIgnoreCase(emoticon.getText())) {
    				return emoticon;
    			}
    		}
	    }
		
		return null;
	}

	/**
	 * Drops any key in the stored order whose text, compared case-sensitively, is not among the
	 * server emoticons, and saves the map only when something was removed.
	 */
	private void removeMissingLocalEmoticons() {
		emoticons = getAvocadoApp().getEmoticons();
	    Map<String, Integer> localOrder = getAvocadoApp().getPrefs().getPhotoconOrder();
		
	    List<String> serverPhotocons = new ArrayList<String>();
		if (emoticons == null || emoticons.size() == 0) {
			localOrder.clear();
		} else {
			for (AvocadoEmoticon emoticon : emoticons) {
				serverPhotocons.add(emoticon.getText());
			}
			
			Set<String> localEmoticons = new HashSet<String>();
			localEmoticons.addAll(localOrder.keySet());
			for (String removeMe : serverPhotocons) {
				localEmoticons.remove(removeMe);
			}
			if (localEmoticons.size() > 0) {
				for (String emoticon: localEmoticons) {
					localOrder.remove(emoticon);
				}
			    getAvocadoApp().getPrefs().setPhotoconOrder(localOrder);
			}
		}	
	
	}

	
	/**
	 * Default texts are written to indices 0 to 3 on every render, replacing whatever those texts
	 * held before.
	 */
	private void renderEmoticons() {
		emoticons = getAvocadoApp().getEmoticons();
	    Log.i("AvocadoApp", "Found " + (emoticons == null ? 0 : emoticons.size()) + " emoticons.");
		
	    Map<String, Integer> localOrder = getAvocadoApp().getPrefs().getPhotoconOrder();
		int nextIndex = 0;
		for (String defaultPhotocon : defaultPhotocons) {
			localOrder.put(defaultPhotocon, nextIndex++);
		}
		
		if (emoticons != null) {
			for (int i=0; i < emoticons.size(); i++) {
				String emoticonString = emoticons.get(i).getText();
				  // Server emoticons not already present (ignoring case) take the first unused index
				  // from 4 onward. Existing keys keep their stored index.
				  if (!containsKeyIgnoreCase(localOrder.keySet(), emoticonString)) {
					  while (localOrder.containsValue(nextIndex)) {
						  nextIndex++;
					  }
					  localOrder.put(emoticonString, nextIndex++);
				  }
			}
		}
		getAvocadoApp().getPrefs().setPhotoconOrder(localOrder);		
		
		getEmoticonParentLayout().removeAllViews();
		
		TableLayout table = new TableLayout(this);
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);
		TableRow row1 = null;
		TableRow row2 = null;
		// Each new row of buttons is paired with a label row, so at 4 per row slots 0, 4 and 8
		// each add two table rows.
		for (int index = 0; index < MAX_PHOTOCONS; index++) {
	        if (index % PHOTOCONS_PER_ROW == 0) {
	            row1 = new TableRow(this);
	            row1.setGravity(Gravity.CENTER_HORIZONTAL);
	            table.addView(row1);
	            
	            row2 = new TableRow(this);
	            table.addView(row2);
	            
	            // Button rows after the first get a 20-unit top margin, converted through the
	            // app's pixel helper, to space out the pairs.
	            if (index > 0) {
	                TableRow.LayoutParams params = new TableRow.LayoutParams();
	                params.topMargin = convertPixelsInXdpToPixelsInMyDp(20);
	                row1.setLayoutParams(params);
	            }

	        }
	        
	        // Finds the key whose stored index equals this slot; if no key has it, the slot's
	        // label stays blank.
	        String emoticonString = "";
	        for (String key : localOrder.keySet()) {
	        	int sortedIndex = localOrder.get(key);
	        	if (sortedIndex == index) {
	        		emoticonString = key;	
	        		break;
	        	}
	        }
			
			// The match ignores case, so a stored key such as "LOL" still finds a server emoticon
			// whose text is "lol".
			AvocadoEmoticon emoticon = getEmoticonByTextIgnoreCase(emoticonString);
	        
            row1.addView(getEmoticonButton(emoticon, emoticonString, index));
            
            // Text description
            row2.addView(getEmoticonLabel(emoticonString));

			
		}
		
		getEmoticonParentLayout().addView(table);
		
		setThinTypefaceByViewId(R.id.emoticons_title_view);
		setDefaultTypefaceByViewId(R.id.emoticons_help_view);
	}
	private boolean containsKeyIgnoreCase(Set<String> keys, String comparison) {
		for (String key : keys) {
			if (key.equalsIgnoreCase(comparison)) {
				return true;
			}
		}
		return false;
	}
	private TextView getEmoticonLabel(String emoticonText) {
		TextView labelView = new TextView(this);
		labelView.setGravity(Gravity.CENTER_HORIZONTAL);
		labelView.setText(emoticonText);
        setDefaultTypeface(labelView);
        labelView.setTextColor(getResources().getColor(R.color.body_text));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.body_text));

        TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.gravity = Gravity.TOP;
		labelView.setLayoutParams(params);
		return labelView;
	}

	
	/**
	 * Shared base for both button kinds: the default avatar is scaled to the computed width, which
	 * an empty slot keeps as its image.
	 */
	private ImageView getEmoticonImageButtonFramework () {
		
		ImageView button = new ImageView(this);
		
		button.setAdjustViewBounds(true);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Set a reasonable default...  Just use default_avatar_left.  It doesn't matter.
        Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_left);
        Bitmap prettyIcon = getAvocadoApp().scaleBitmapToFit(defaultIcon, calculatePhotoconWidth(PHOTOCONS_PER_ROW));
		button.setImageBitmap(prettyIcon);
		
	    return button;
	}
	private ImageView getDefaultEmoticonButton(String emoticonText) {
		ImageView button = getEmoticonImageButtonFramework();
        button.setTag(R.id.emoticon_button_tag, "messages.setphotocon");
        button.setTag(R.id.emoticon_button_tag_text, emoticonText);
	    return button;
	}

	/**
	 * Picasso shows the scaled placeholder until the small image loads, then crops it to a square
	 * of the computed size and cuts a circle out of it.
	 */
	private ImageView getPopulatedEmoticonButton(AvocadoEmoticon emoticon) {
		ImageView button = getEmoticonImageButtonFramework();
		button.setTag(emoticon);
        int photoconSize = calculatePhotoconWidth(PHOTOCONS_PER_ROW);
        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_left);
        Bitmap resizedPlaceholder = getAvocadoApp().scaleBitmapToFit(placeholder, photoconSize);
        Drawable placeholderDrawable = new BitmapDrawable(getResources(), resizedPlaceholder);
		
        Picasso.with(this)
        	.load(emoticon.getSmallUrl().toString())
        	.placeholder(placeholderDrawable)
			.resize(photoconSize, photoconSize)
        	.centerCrop()
        	.transform(new CropCircleTransformation())
        	.noFade()
        	.into(button);

	    return button;
	}
	/**
	 * Splits the screen width evenly among the row's slots, minus spacing. Example: at 720 px and
	 * 4 per row, if 3 dp converts to 6 px and 2 dp to 4 px, padding = 4*6-1 = 23, margin = 2*4 =
	 * 8, size = 180-23-8 = 149.
	 */
	private int calculatePhotoconWidth(int photoconsPerRow) {
        // Calculate an exact width from the screen width.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float widthPixels = dm.widthPixels;
        
        int dpBetweenImages = 3;
        int dpMargin = 2;

        int padding = (photoconsPerRow * getAvocadoApp().convertDpToPixels(dpBetweenImages)) - 1;
        int margin = 2 * getAvocadoApp().convertDpToPixels(dpMargin); 
        int size = (int) ((widthPixels / photoconsPerRow)) - padding - margin;

        return size;
	}
	
	private ImageView getEmoticonButton(AvocadoEmoticon emoticon, String emoticonText, final int displayIndex) {
		ImageView button;

		if (emoticon == null) {
			button = getDefaultEmoticonButton(emoticonText);
		} else {
			button = getPopulatedEmoticonButton(emoticon);
		}
		// Sets the plain tag to the emoticon, or to null for an empty slot; both listeners read
		// this tag to choose their path.
		button.setTag(emoticon);

		
		button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AvocadoEmoticon clickedEmoticon = (AvocadoEmoticon) v.getTag();
				doLongClick(clickedEmoticon, displayIndex);
				return true;
			}
		});
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
            	AvocadoEmoticon emoticon = (AvocadoEmoticon) view.getTag();

            	// A filled slot sends its text back to the caller and closes; an empty slot goes
            	// down the same edit path as a long press.
            	if (emoticon != null) {
                	String messageText = emoticon.getText();
                	
                    publishMessage(messageText);
                    
                    finish();	
				} else {
					doLongClick(emoticon, displayIndex);
					
				}
            }
        });
        return button;
	}
	/**
	 * Records the target slot before any dialog opens, because the later callbacks read
	 * emoticonIndex and emoticonText. An empty default slot keeps its default text; for example,
	 * slot 2 gives "<3". Any other empty slot gets null, so a text is chosen later.
	 */
	private void doLongClick(AvocadoEmoticon emoticon, final int displayIndex) {
		emoticonIndex = displayIndex;
		selectedEmoticon = emoticon;
		if (emoticon == null) {
			if (displayIndex < defaultPhotocons.length) {
				emoticonText = defaultPhotocons[displayIndex];
			} else {
				emoticonText = null;
			}
			launchImagePicker();
		} else {
		  	emoticonText = emoticon.getText();
			PhotoconOptionsDialog options = new PhotoconOptionsDialog();
			options.showDialog(this);
		}
	  }
	private RelativeLayout getEmoticonParentLayout() {
		return (RelativeLayout)findViewById(R.id.message_input_emoticons);
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Log.i("AvocadoApp", "PhotoconLeaf onActivityResult");
		 boolean handled = true;
		if (resultCode == Activity.RESULT_OK) {
		   	// 10: result of the image picker
		   	if (requestCode == BitmapUtils.CROP_REQUEST_CODE) {
		   		  // Empty text or a custom slot (index 4 or up) sends the cropped result to
		   		  // PhotoconCustomFaceLeaf to pick a text; a default slot uploads the bitmap
		   		  // straight away under its fixed text.
		   		  if (TextUtils.isEmpty(emoticonText) || emoticonIndex >= defaultPhotocons.length) {
			    	// This code path is handled by the Image Cropper functionality.
			    	data.setClass(this, PhotoconCustomFaceLeaf.class);
			    	data.putExtra(EMOTICON_TEXT, emoticonText);
			    	if (selectedEmoticon != null) {
				    	data.putExtra(SELECTED_EMOTICON, selectedEmoticon);
			    	}
			    	startActivityForResult(data, PHOTOCON_EDIT_LEAF);
		   		  } else {
	 				if (data != null) {
						Bitmap bmp = data.getParcelableExtra("data");
						if (bmp == null) {
			                Log.i("AvocadoApp", "$$ Error onMediaPicked returned no bitmap");
		    	            Toast.makeText(getApplicationContext(), "Sorry, failed to find image", Toast.LENGTH_LONG).show();
		    	            return;
						}
				  		// Simpler image picker: Just upload the bitmap as-is.  
						EmoticonUploader photoconUploader = new EmoticonUploader(this, selectedEmoticon, this);
						photoconUploader.setEmoticonText(emoticonText);
						photoconUploader.setEmoticonText(emoticonText);
						photoconUploader.uploadImage(bmp);
	 				}
		   		}
	    	} else  if (requestCode == PHOTOCON_EDIT_LEAF) {
			  	if (data != null) {
			  		emoticonText = data.getStringExtra(EMOTICON_TEXT);
			  		setNewPhotoconOrder(emoticonText);
			  	}
			  	onPhotoconsFetched();			  	
			} else {
			    handled = false;
			}
		}
		
		// Only an OK result with an unknown request code reaches the superclass; other results are
		// dropped here.
		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	Intent parentActivityIntent = new Intent(this, TabBarActivity.class);
        	// CLEAR_TOP returns to an existing tab activity instead of stacking a new one on top.
        	parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
        	startActivity(parentActivityIntent);
        	finish();
        	break;
        default:
        	consumed = super.onOptionsItemSelected(item);
        	break;
        }
        return consumed;
    }

	@Override
	public void onPhotoconUploaded(AvocadoEmoticon emoticon) {
	  	if (emoticon != null) {
	  		setNewPhotoconOrder(emoticon.getText());			
	  	}
        return;
	}
	/**
	 * Gives slot emoticonIndex to newText. Example: with emoticonIndex 5 and order holding
	 * "wave"=5, "wave" is removed and newText is put at 5. The break stops the loop right after
	 * the removal, so the loop never goes on over the key set it just changed.
	 */
	private void setNewPhotoconOrder(String newText) {
		if (newText == null) {
			return;
		}
		  
  		Map<String, Integer> order = getAvocadoApp().getPrefs().getPhotoconOrder();
  		for (String key : order.keySet()) {
  			Integer index = order.get(key);
  			if (index == emoticonIndex) {
  				order.remove(key);
  				break;
  			}
  		}
  		order.put(newText, emoticonIndex);
		getAvocadoApp().getPrefs().setPhotoconOrder(order);
	}

	@Override
	public void onPhotoconUploadStarted(Uri imageUri) {
		// Do nothing.
	}

	@Override
	public void onPhotoconUploadProgress(Integer progress) {
		// Do nothing.
	}

	@Override
	public void onPhotoconsFetched() {
        renderEmoticons();
	}

	  private void launchImagePicker() {
		    ImagePicker imagePicker = new ImagePicker();
                        
            Bundle bundle = new Bundle();
            bundle.putString("send_button_text", getString(R.string.button_save));            
            imagePicker.setArguments(bundle);
            imagePicker.showDialog(this);	  }

		/**
		 * Writes the bitmap to a cache file so it can take the same URI path into the cropper.
		 */
		@Override
		public void onMediaPicked(Bitmap bmp) {
			// Meh, we're gonna have to save this. 
			File f = BitmapUtils.getNewCacheFileFromBitmap(bmp, "a_photo_from_avocado" + bmp.toString(), this);
			Uri imageUri = Uri.fromFile(f);
	    	onMediaPicked(imageUri, null);
		}
		@Override
		public void onMediaPicked(Uri uri, Intent intent) {
			// This code path does things the hard way -- it uses the image cropper
			BitmapUtils.startImageCropper(this, uri, 255, 255);
		}

		@Override
		public void changeFace() {
			launchImagePicker();
		}

		@Override
		public void delete() {
			// Deletes the emoticon recorded by the last long press.
			DeletePhotoconTask deleteTask = new DeletePhotoconTask(selectedEmoticon);
			deleteTask.execute();
		}

		/**
		 * Runs the delete call off the UI thread, then updates the prefs and refetches on the UI
		 * thread.
		 */
		private class DeletePhotoconTask extends AsyncTask<Void, Void, Void> {
			private AvocadoEmoticon emoticon;
			private boolean deleted = false;
			public DeletePhotoconTask(AvocadoEmoticon emoticon) {
				this.emoticon = emoticon;
			}
		    @Override
		    protected Void doInBackground(Void... voids) {
		        try {
		            // On either exception, deleted stays false, so onPostExecute keeps the order
		            // entry.
		            deleted = getAvocadoApp().getApiClient().deleteEmoticon(emoticon);
		        } catch (AvocadoNotLoggedInException e) {
		            Log.e("AvocadoApp", "Emoticon can't be uploaded. We're not logged in..", e);
		        } catch (AvocadoAPIException e) {
		            Log.e("AvocadoApp", "An unknown API error happened while deleting an emoticon.", e);
		        }
    			
    			return null;
		    }
		    @Override
		    protected void onPostExecute(Void aVoid) {
		    	try {
					AvocadoApplication app = getAvocadoApp();	
					if (app != null) {
				    	Map<String, Integer> order = app.getPrefs().getPhotoconOrder();
				    	Integer index = order.get(emoticon.getText());
				    	// Only custom slots (index 4 and up) that the server deleted lose their order
				    	// entry. Default slots keep their text so the slot stays labelled.
				    	if (deleted && index != null && index >= defaultPhotocons.length) {
					    	order.remove(emoticon.getText());
					    	getAvocadoApp().getPrefs().setPhotoconOrder(order);
				    	}
						// Refetches even when the delete failed, so the grid is rebuilt from
						// current server data.
						getAvocadoApp().fetchEmoticons(PhotoconLeaf.this);
					}
		    	} catch (AvocadoNotLoggedInException e) {
		        } catch (AvocadoAPIException e) {
		    	}
		    }
		}
}
