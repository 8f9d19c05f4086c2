/*
 * Maps emoji numbers to Unicode sequences and back, and swaps between the two forms in text.
 * Before any method runs, a static block builds a number-to-sequence array and a
 * sequence-to-number map from the hex table and records the longest sequence length.
 * replaceAllUnicodeEmojiWithCustomEmoji scans text against that map and inserts EmojiSpan
 * placeholders whose images come from a static LRU cache or the assets.
 * replaceAllCustomEmojiWithUnicodeEmoji walks the spans of edited text in start order and writes
 * each one back through the array.
 */
package io.avocado.android.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.LruCache;

import io.avocado.android.R;
import io.avocado.android.imageutils.BitmapUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between Unicode emoji and the app's own emoji images. Emoji number n (1 to 845) is the
 * image assets/emoji/n.png and the Unicode sequence EMOJI_CODES[n - 1]. In editable text a custom
 * emoji is one object replacement character carrying an EmojiSpan, so a single backspace removes
 * it; it turns back into its Unicode sequence before sending.
 */
public class EmojiUtils {

	/**
	 * The character a custom emoji occupies in text.
	 */
	private static final String PLACEHOLDER = "\uFFFC";

	/**
	 * Code points, in hex, of each emoji image in keyboard order. The five groups match the page
	 * ranges in EmojiPagerAdapter: 189 people, 116 nature, 230 objects, 101 places, 209 symbols.
	 */
	private static final String[] EMOJI_CODES = {
		// people: emoji 1 to 189
		"1F600", "1F603", "1F604", "1F601", "1F606", "1F605", "1F602", "1F609", "1F60A", "1F607",
		"1F60D", "1F618", "1F617", "263A FE0F", "1F61A", "1F619", "1F60B", "1F61B", "1F61C", "1F61D",
		"1F611", "1F636", "1F60F", "1F612", "1F62C", "1F60C", "1F614", "1F62A", "1F634", "1F637",
		"1F635", "1F60E", "1F615", "1F61F", "1F62E", "1F62F", "1F632", "1F633", "1F626", "1F627",
		"1F628", "1F630", "1F625", "1F622", "1F62D", "1F631", "1F616", "1F623", "1F61E", "1F613",
		"1F629", "1F62B", "1F624", "1F621", "1F620", "1F608", "1F47F", "1F480", "2620 FE0F", "1F4A9",
		"1F479", "1F47A", "1F47B", "1F47D", "1F47E", "1F63A", "1F638", "1F639", "1F63B", "1F63C",
		"1F63D", "1F640", "1F63F", "1F63E", "1F648", "1F649", "1F64A", "1F48C", "1F498", "1F49D",
		"1F496", "1F497", "1F493", "1F49E", "1F495", "1F49F", "1F494", "2764 FE0F", "1F49B", "1F49A",
		"1F499", "1F49C", "1F48B", "1F4AF", "1F4A2", "1F4A5", "1F4AB", "1F4A6", "1F4A8", "1F4AC",
		"1F4A4", "1F44B", "270B", "1F44C", "270C FE0F", "1F448", "1F449", "1F446", "1F447", "261D FE0F",
		"1F44D", "1F44E", "270A", "1F44A", "1F44F", "1F64C", "1F450", "1F64F", "1F485", "1F4AA", "1F442",
		"1F443", "1F440", "1F445", "1F444", "1F476", "1F466", "1F467", "1F471", "1F468", "1F469",
		"1F474", "1F475", "1F64D", "1F64E", "1F645", "1F646", "1F481", "1F64B", "1F647", "1F46E",
		"1F482", "1F477", "1F478", "1F473", "1F472", "1F470", "1F47C", "1F385", "1F486", "1F487",
		"1F6B6", "1F3C3", "1F483", "1F46F", "1F3C2", "1F3C4", "1F3CA", "1F6C0", "1F46B", "1F48F",
		"1F491", "1F46A", "1F464", "1F463", "1F453", "1F454", "1F455", "1F456", "1F457", "1F458",
		"1F459", "1F45A", "1F45B", "1F45C", "1F45D", "1F392", "1F45E", "1F45F", "1F460", "1F461",
		"1F462", "1F451", "1F452", "1F3A9", "1F393", "1F484", "1F48D", "1F48E",
		// nature: emoji 190 to 305
		"1F435", "1F412", "1F436", "1F429", "1F43A", "1F431", "1F42F", "1F405", "1F406", "1F434",
		"1F40E", "1F42E", "1F402", "1F403", "1F404", "1F437", "1F416", "1F417", "1F43D", "1F40F",
		"1F411", "1F410", "1F42A", "1F42B", "1F418", "1F42D", "1F401", "1F400", "1F439", "1F430",
		"1F407", "1F43B", "1F428", "1F43C", "1F43E", "1F414", "1F413", "1F423", "1F424", "1F425",
		"1F426", "1F427", "1F438", "1F40A", "1F422", "1F40D", "1F432", "1F409", "1F433", "1F40B",
		"1F42C", "1F41F", "1F420", "1F421", "1F419", "1F41A", "1F40C", "1F41B", "1F41C", "1F41D",
		"1F41E", "1F490", "1F338", "1F4AE", "1F339", "1F33A", "1F33B", "1F33C", "1F337", "1F331",
		"1F332", "1F333", "1F334", "1F335", "1F33E", "1F33F", "2618 FE0F", "1F340", "1F341", "1F342",
		"1F343", "1F344", "1F311", "1F312", "1F313", "1F314", "1F315", "1F316", "1F317", "1F318",
		"1F319", "1F31A", "1F31B", "2600 FE0F", "1F31D", "1F31E", "2B50", "1F31F", "1F320", "1F30C",
		"2601 FE0F", "26C5", "1F300", "1F308", "1F302", "2614", "26A1", "2744 FE0F", "26C4", "2604 FE0F",
		"1F525", "1F4A7", "1F30A", "1F415", "1F408", "1F31C",
		// objects: emoji 306 to 535
		"1F383", "1F384", "1F386", "1F387", "2728", "1F388", "1F389", "1F38A", "1F38B", "1F38D", "1F38E",
		"1F38F", "1F390", "1F391", "1F380", "1F381", "1F3AB", "1F3C6", "26BD", "26BE", "1F3C0", "1F3C8",
		"1F3C9", "1F3BE", "1F3B3", "26F3", "1F3A3", "1F3BD", "1F3BF", "1F3AF", "1F52B", "1F3B1", "1F52E",
		"1F3AE", "1F3B0", "1F3B2", "2660 FE0F", "2665 FE0F", "2666 FE0F", "2663 FE0F", "1F0CF", "1F004",
		"1F3B4", "1F3AD", "1F3A8", "1F507", "1F509", "1F50A", "1F4E2", "1F4E3", "1F4EF", "1F514",
		"1F515", "1F3BC", "1F3B5", "1F3B6", "1F3A4", "1F3A7", "1F4FB", "1F3B7", "1F3B8", "1F3B9",
		"1F3BA", "1F3BB", "1F4F1", "1F4F2", "260E FE0F", "1F4DE", "1F4DF", "1F4E0", "1F50B", "1F50C",
		"1F4BB", "2328 FE0F", "1F4BD", "1F4BE", "1F4BF", "1F4C0", "1F3A5", "1F3AC", "1F4FA", "1F4F7",
		"1F4F9", "1F4FC", "1F50D", "1F50E", "1F4A1", "1F526", "1F3EE", "1F4D4", "1F4D5", "1F4D6",
		"1F4D7", "1F4D8", "1F4D9", "1F4DA", "1F4D3", "1F4D2", "1F4C3", "1F4DC", "1F4C4", "1F4F0",
		"1F4D1", "1F516", "1F4B0", "1F4B4", "1F4B5", "1F4B6", "1F4B7", "1F4B8", "1F4B3", "1F4B9",
		"2709 FE0F", "1F4E7", "1F4E8", "1F4E9", "1F4E4", "1F4E5", "1F4E6", "1F4EB", "1F4EA", "1F4EE",
		"270F FE0F", "2712 FE0F", "1F4DD", "1F4BC", "1F4C1", "1F4C2", "1F4C5", "1F4C6", "1F4C7", "1F4C8",
		"1F4C9", "1F4CA", "1F4CB", "1F4CC", "1F4CD", "1F4CE", "1F4CF", "1F4D0", "2702 FE0F", "1F512",
		"1F513", "1F50F", "1F510", "1F511", "1F528", "2692 FE0F", "2694 FE0F", "1F4A3", "1F527", "1F529",
		"2699 FE0F", "2696 FE0F", "1F517", "2697 FE0F", "1F52C", "1F52D", "1F4E1", "1F489", "1F48A",
		"1F6AA", "1F6BD", "1F6BF", "1F6C1", "1F6AC", "26B0 FE0F", "26B1 FE0F", "1F5FF", "1F347", "1F348",
		"1F349", "1F34A", "1F34B", "1F34C", "1F34D", "1F34E", "1F34F", "1F350", "1F351", "1F352",
		"1F353", "1F345", "1F346", "1F33D", "1F330", "1F35E", "1F356", "1F357", "1F354", "1F35F",
		"1F355", "1F373", "1F372", "1F371", "1F358", "1F359", "1F35A", "1F35B", "1F35C", "1F35D",
		"1F360", "1F362", "1F363", "1F364", "1F365", "1F361", "1F366", "1F367", "1F368", "1F369",
		"1F36A", "1F382", "1F370", "1F36B", "1F36C", "1F36D", "1F36E", "1F36F", "1F37C", "2615", "1F375",
		"1F376", "1F377", "1F378", "1F379", "1F37A", "1F37B", "1F374", "1F52A",
		// places: emoji 536 to 636
		"1F30F", "1F310", "1F5FE", "1F30B", "1F5FB", "1F3E0", "1F3E1", "1F3E2", "1F3E3", "1F3E4",
		"1F3E5", "1F3E6", "1F3E8", "1F3E9", "1F3EA", "1F3EB", "1F3EC", "1F3ED", "1F3EF", "1F3F0",
		"1F492", "1F5FC", "1F5FD", "26EA", "26F2", "26FA", "1F301", "1F303", "1F304", "1F305", "1F306",
		"1F307", "1F309", "2668 FE0F", "1F3A0", "1F3A1", "1F3A2", "1F488", "1F3AA", "1F682", "1F683",
		"1F684", "1F685", "1F686", "1F687", "1F688", "1F689", "1F68A", "1F69D", "1F69E", "1F68B",
		"1F68C", "1F68E", "1F690", "1F691", "1F692", "1F693", "1F695", "1F696", "1F697", "1F699",
		"1F69A", "1F69B", "1F69C", "1F6B2", "1F68F", "26FD", "1F6A8", "1F6A5", "1F6A6", "1F6A7", "2693",
		"26F5", "1F6A4", "1F6A2", "2708 FE0F", "1F4BA", "1F681", "1F69F", "1F6A0", "1F6A1", "1F680",
		"1F3C1", "1F6A9", "1F38C", "1F1E8 1F1F3", "1F1E9 1F1EA", "1F1EA 1F1F8", "1F1EB 1F1F7",
		"1F1EC 1F1E7", "1F1EE 1F1F9", "1F1EF 1F1F5", "1F1F0 1F1F7", "1F1F7 1F1FA", "1F1FA 1F1F8",
		"1F30D", "1F30E", "26F0 FE0F", "26E9 FE0F", "1F68D", "1F694",
		// symbols: emoji 637 to 845
		"231B", "23F3", "231A", "23F0", "23F1 FE0F", "23F2 FE0F", "1F55B", "1F550", "1F551", "1F552",
		"1F553", "1F554", "1F555", "1F556", "1F557", "1F558", "1F559", "1F55A", "1F3E7", "1F6AE",
		"1F6B0", "267F", "1F6B9", "1F6BA", "1F6BB", "1F6BC", "1F6BE", "1F6C2", "1F6C3", "1F6C4", "1F6C5",
		"26A0 FE0F", "1F6B8", "26D4", "1F6AB", "1F6B3", "1F6AD", "1F6AF", "1F6B1", "1F6B7", "1F4F5",
		"1F51E", "2622 FE0F", "2623 FE0F", "2B06 FE0F", "2197 FE0F", "27A1 FE0F", "2198 FE0F",
		"2B07 FE0F", "2199 FE0F", "2B05 FE0F", "2196 FE0F", "2195 FE0F", "2194 FE0F", "21A9 FE0F",
		"21AA FE0F", "2934 FE0F", "2935 FE0F", "1F503", "1F504", "1F519", "1F51A", "1F51B", "1F51C",
		"1F51D", "269B FE0F", "2626 FE0F", "262E FE0F", "1F52F", "2648", "2649", "264A", "264B", "264C",
		"264D", "264E", "264F", "2650", "2651", "2652", "2653", "26CE", "1F500", "1F501", "1F502",
		"25B6 FE0F", "23E9", "23EF FE0F", "25C0 FE0F", "23EA", "1F53C", "23EB", "1F53D", "23EC",
		"23CF FE0F", "1F3A6", "1F505", "1F506", "1F4F6", "1F4F3", "1F4F4", "2716 FE0F", "2795", "2796",
		"2797", "203C FE0F", "2049 FE0F", "2753", "2754", "2755", "2757", "3030 FE0F", "1F4B1", "1F4B2",
		"267B FE0F", "269C FE0F", "1F531", "1F4DB", "1F530", "2B55", "2705", "2611 FE0F", "2714 FE0F",
		"274C", "274E", "27B0", "27BF", "303D FE0F", "2733 FE0F", "2734 FE0F", "2747 FE0F", "00A9 FE0F",
		"00AE FE0F", "2122 FE0F", "0023 FE0F 20E3", "0030 FE0F 20E3", "0031 FE0F 20E3", "0032 FE0F 20E3",
		"0033 FE0F 20E3", "0034 FE0F 20E3", "0035 FE0F 20E3", "0036 FE0F 20E3", "0037 FE0F 20E3",
		"0038 FE0F 20E3", "0039 FE0F 20E3", "1F51F", "1F520", "1F521", "1F522", "1F523", "1F524",
		"1F170 FE0F", "1F18E", "1F171 FE0F", "1F191", "1F192", "1F193", "2139 FE0F", "1F194",
		"24C2 FE0F", "1F195", "1F196", "1F17E FE0F", "1F197", "1F17F FE0F", "1F198", "1F199", "1F19A",
		"1F201", "1F202 FE0F", "1F237 FE0F", "1F236", "1F22F", "1F250", "1F239", "1F21A", "1F232",
		"1F251", "1F238", "1F234", "1F233", "3297 FE0F", "3299 FE0F", "1F23A", "1F235", "1F534", "1F535",
		"26AB", "26AA", "2B1B", "2B1C", "25FC FE0F", "25FB FE0F", "25FE", "25FD", "25AA FE0F",
		"25AB FE0F", "1F536", "1F537", "1F538", "1F539", "1F53A", "1F53B", "1F4A0", "1F518", "1F533",
		"1F532", "1F567", "1F55C"
	};

	/**
	 * Index n - 1 holds emoji n as a Java string, so each code point above FFFF takes two chars as
	 * a surrogate pair.
	 */
	private static final String[] sUnicodeEmoji = new String[EMOJI_CODES.length];

	/**
	 * Reverse of sUnicodeEmoji, from sequence to emoji number; a sequence listed twice would keep
	 * the later number, since put replaces the earlier entry.
	 */
	private static final Map<String, Integer> sEmojiNumbers = new HashMap<String, Integer>();

	/**
	 * Length in chars of the longest sequence, which bounds the search at each text position.
	 */
	private static int sLongestEmoji = 0;

	/**
	 * Decoded images by emoji number, so rows re-bound while scrolling do not read assets again.
	 */
	private static final LruCache<Integer, Bitmap> sBitmapCache = new LruCache<Integer, Bitmap>(128);

	static {
		// Runs once when the class loads, after the field initializers above it in textual order,
		// so the arrays and the zero start of sLongestEmoji must stay declared before this block.
		for (int i = 0; i < EMOJI_CODES.length; i++) {
			StringBuilder sb = new StringBuilder();
			// Each space-separated hex group is one code point, and appendCodePoint writes two
			// chars for values above FFFF; a group that is not valid hex would throw here and fail
			// class initialization.
			for (String hex : EMOJI_CODES[i].split(" ")) {
				sb.appendCodePoint(Integer.parseInt(hex, 16));
			}
			String emoji = sb.toString();
			sUnicodeEmoji[i] = emoji;
			sEmojiNumbers.put(emoji, i + 1);
			// Measured in chars rather than code points, because the search below slices text by
			// char index.
			sLongestEmoji = Math.max(sLongestEmoji, emoji.length());
		}
	}

	/**
	 * One custom emoji image standing in for the character it spans.
	 */
	public static class EmojiSpan extends ImageSpan {

		/**
		 * The number, not the image, is what turns back into Unicode when text is converted for
		 * sending.
		 */
		private final int mEmojiNum;

		public EmojiSpan(Context context, Bitmap emoji, int emojiNum) {
			// ALIGN_BOTTOM sets the image on the bottom of the line rather than on the text
			// baseline.
			super(getEmojiDrawable(context, emoji), ImageSpan.ALIGN_BOTTOM);
			mEmojiNum = emojiNum;
		}

		public int getEmojiNum() {
			return mEmojiNum;
		}
	}

	/**
	 * Drawn at the height of message text.
	 */
	private static BitmapDrawable getEmojiDrawable(Context context, Bitmap emoji) {
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), emoji);
		// The square side is 1.25 times the body_text dimension in pixels, with the fraction
		// truncated; for example, 16 px text gives (int) 20.0 = 20 px each way.
		int size = (int) (context.getResources().getDimension(R.dimen.body_text) * 1.25f);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}

	/**
	 * The Unicode sequence for an emoji number, or null outside 1 to 845.
	 */
	private static String getUnicodeEmoji(int emojiNum) {
		// Maps the one-based number onto the zero-based array; 0, negatives and numbers past the
		// end give null, which the reverse conversion treats as a span to skip.
		if (emojiNum < 1 || emojiNum > sUnicodeEmoji.length) {
			return null;
		}
		return sUnicodeEmoji[emojiNum - 1];
	}

	private static Bitmap getEmojiBitmap(Context context, int emojiNum) {
		// The cache is checked first and the asset is decoded only on a miss; a null decode is not
		// cached, so a missing image is looked up again on each call.
		Bitmap bitmap = sBitmapCache.get(emojiNum);
		if (bitmap == null) {
			bitmap = BitmapUtils.getBitmapFromAsset(context, "emoji/" + emojiNum + ".png");
			if (bitmap != null) {
				sBitmapCache.put(emojiNum, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * One custom emoji, ready to insert into editable text.
	 */
	public static Spanned getEmojiSpannedFromBitmap(Context context, int emojiNum, Bitmap emoji) {
		SpannableString spanned = new SpannableString(PLACEHOLDER);
		// With a null bitmap, the result is a bare placeholder character that carries no span.
		if (emoji != null) {
			// Seeding the cache lets a later text conversion of the same number reuse this bitmap
			// instead of reading the asset.
			sBitmapCache.put(emojiNum, emoji);
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed just before or after the emoji from
			// growing into its span.
			spanned.setSpan(new EmojiSpan(context, emoji, emojiNum), 0, PLACEHOLDER.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanned;
	}

	/**
	 * Replaces every Unicode emoji that has an image with that image, taking the longest match at
	 * each position. Returns null for null text.
	 */
	public static Spanned replaceAllUnicodeEmojiWithCustomEmoji(Context context, String text) {
		if (text == null) {
			return null;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// i indexes the chars of text, while the builder grows separately, since each matched
		// sequence shrinks to one placeholder char.
		int i = 0;
		while (i < text.length()) {
			int matchLength = 0;
			Integer emojiNum = null;
			// Candidates are capped by the longest table sequence and by the chars left, so
			// substring never runs past the end of text.
			int maxLength = Math.min(sLongestEmoji, text.length() - i);
			// Trying the longest length first picks the longest match when a sequence and a longer
			// one beginning with it are both in the table. Example: with 5 chars left and
			// sLongestEmoji at 7, lengths 5, 4, 3, 2 and 1 are tried in that order.
			for (int length = maxLength; length > 0; length--) {
				emojiNum = sEmojiNumbers.get(text.substring(i, i + length));
				if (emojiNum != null) {
					matchLength = length;
					break;
				}
			}
			// If a match's image cannot be loaded, the else branch copies only its first char, and
			// each later char is searched again on its own pass.
			Bitmap emoji = (emojiNum != null) ? getEmojiBitmap(context, emojiNum) : null;
			if (emoji != null) {
				int start = builder.length();
				builder.append(PLACEHOLDER);
				builder.setSpan(new EmojiSpan(context, emoji, emojiNum), start, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Advancing by the matched length consumes the whole sequence, which now sits
				// behind one placeholder.
				i += matchLength;
			} else {
				builder.append(text.charAt(i));
				i++;
			}
		}
		return builder;
	}

	/**
	 * Plain text with every custom emoji written as its Unicode sequence.
	 */
	public static String replaceAllCustomEmojiWithUnicodeEmoji(Editable text) {
		if (text == null) {
			return null;
		}
		// The sort puts the spans in text order, which the single left-to-right pass below relies
		// on.
		EmojiSpan[] spans = text.getSpans(0, text.length(), EmojiSpan.class);
		final Spanned spanned = text;
		Arrays.sort(spans, new Comparator<EmojiSpan>() {
			@Override
			public int compare(EmojiSpan a, EmojiSpan b) {
				// Subtracting cannot overflow, since both starts are char indexes within the text.
				return spanned.getSpanStart(a) - spanned.getSpanStart(b);
			}
		});
		StringBuilder sb = new StringBuilder();
		// position is the first char of text not yet written out.
		int position = 0;
		for (EmojiSpan span : spans) {
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			String unicode = getUnicodeEmoji(span.getEmojiNum());
			// A span left over an emptied range, or overlapping one already written, is skipped.
			if (unicode == null || start < position || end <= start) {
				continue;
			}
			// Copies the plain text between the previous emoji and this one, then writes the
			// sequence in place of the placeholder, and moving position to end drops the
			// placeholder. Example: for "hi", a placeholder and "!", with one span from 2 to 3,
			// this writes "hi" and then the sequence, and the final append adds "!".
			sb.append(text, position, start);
			sb.append(unicode);
			position = end;
		}
		// Copies whatever follows the last emoji; with no spans, this is the whole text.
		sb.append(text, position, text.length());
		return sb.toString();
	}
}
