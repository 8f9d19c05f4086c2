/*
 * Shows one contiguous range of emoji as image cells, loading each bitmap from an asset named by
 * its 1-based number. The pager gives each page its own adapter with a min and max position. Every
 * cell is drawn through one shared matrix that scales and centers the bitmap, and a click reports
 * the bitmap and number to the keyboard's listener.
 */
package io.avocado.android.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.avocado.android.R;
import io.avocado.android.imageutils.BitmapUtils;

public class EmojiGridAdapter extends BaseAdapter {
	
	private EmojiKeyboard.OnEmojiSelectedListener mListener;
	
	public void setOnEmojiSelectedListener(EmojiKeyboard.OnEmojiSelectedListener listener) {
		mListener = listener;
	}

	private Context mContext;
	
	private final int mMinPosition;
	
	private final int mMaxPosition;
	
	private Matrix mMatrix;
	
	public EmojiGridAdapter(Context context, int min, int max) {
		super();
		mContext = context;
		mMinPosition = min;
		mMaxPosition = max;
		setupMatrix();
	}
	
	/**
	 * Scales to 80% of an eighth of the screen width, capped at 2x, then shifts by half the
	 * leftover space on both axes. With a 1080 px wide screen and a 64 px emoji: cell 135, scale
	 * 1.6875, drawn width 108, offset 13.5.
	 */
	private void setupMatrix() {
		mMatrix = new Matrix();
		
		// keep emoji aspect ratio, compute scale factor
		float gridItemWidth = mContext.getResources().getDisplayMetrics().widthPixels / 8.0f; // 8 columns per row
		float emojiWidth = mContext.getResources().getDimension(R.dimen.emoji_size);
		float scale = (gridItemWidth / emojiWidth) * 0.8f;  // reduce by a factor of 0.8f to leave some space
		if (scale>2f) {
			scale = 2f;
		}
		float newEmojiWidth = emojiWidth * scale;
		float translate = (gridItemWidth - newEmojiWidth) / 2.0f;
		
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(translate, translate);
	}

	@Override
	public int getCount() {
		// Bounds are inclusive, so 189 to 304 gives 116 cells.
		return mMaxPosition - mMinPosition + 1;
	}

	@Override
	public Object getItem(int position) {
		long emojiNum = getItemId(position);
		return BitmapUtils.getBitmapFromAsset(mContext, "emoji/" + emojiNum + ".png");
	}

	@Override
	public long getItemId(int position) {
		// Position 0 on a page starting at 189 gives id 190, which loads "emoji/190.png".
		return (mMinPosition + position) + 1; // emoji file names start at 1, not 0
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new EmojiGridItemImageView(mContext);
		} else {
			imageView = (ImageView) convertView;
		}
		
		final Bitmap emoji = (Bitmap) getItem(position);
		imageView.setImageBitmap(emoji);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(mMatrix);
		imageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A listener must be set before any cell is clicked; the number passed is the same
				// 1-based id used for the asset name.
				mListener.onEmojiSelected(emoji, (int) getItemId(position));				
			}
		});
		return imageView;
	}
}
