package io.avocado.android.emoji;

import android.content.Context;
import android.widget.ImageView;

/**
 * One cell of an emoji page: a square as wide as its grid column, so the scale and centring matrix
 * in EmojiGridAdapter (which assumes square cells) lines up.
 */
public class EmojiGridItemImageView extends ImageView {

	public EmojiGridItemImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
