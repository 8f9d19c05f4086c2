package io.avocado.android.textutils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

/**
 * Text styling helpers for TextViews.
 */
public class AvocadoTextUtils {

    /**
     * A link span that draws its link without the underline.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Replaces each link in the view's text (as Linkify leaves them) with one drawn without an
     * underline, at the same range. Text without links is left as it is.
     */
    public static void stripUnderlines(TextView textView) {
        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) text;
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
        }
        textView.setText(spannable);
    }

    /**
     * Shows text with every occurrence of highlightText drawn in highlightColor. Without a
     * highlight, or when it does not occur, the text is shown plain.
     */
    public static void setHighlightedText(TextView textView, String text, String highlightText,
            int highlightColor) {
        if (text == null) {
            textView.setText(null);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(highlightText)) {
            int start = text.indexOf(highlightText);
            while (start >= 0) {
                int end = start + highlightText.length();
                spannable.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf(highlightText, end);
            }
        }
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}
