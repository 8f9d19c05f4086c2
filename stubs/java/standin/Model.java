/*
 * Stand-in for the app's web service (the real one cannot be had): what it keeps in memory for each
 * couple. Plain records; StandInService turns them into the JSON the app reads.
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Model {

	private Model() {
	}

	static final class User {
		String id;
		String coupleId;
		String email;
		String firstName;
		String lastName = "";
		/** False while the user is only invited by the partner. */
		boolean joined;
		boolean verified;
		String verifyToken;
		Long birthday;
		String timezone;
		Files.Stored avatar;
		Long lastReadTime;
		long createTime;
		final Map<String, Boolean> options = new LinkedHashMap<String, Boolean>();
		final List<String> gcmDevices = new ArrayList<String>();
		final List<String> c2dmDevices = new ArrayList<String>();
		boolean googleConnected;
	}

	static final class Couple {
		String id;
		String password;
		final String[] userIds = new String[2];
		long created;
		/** Set by the partner app when the couple makes a profile there (see setPearsProfile). */
		boolean pearsProfile;
		String calendarId;
		String calendarAccessToken;
		String calendarRefreshToken;
		final List<Activity> activities = new ArrayList<Activity>();
		final Map<String, TodoList> lists = new LinkedHashMap<String, TodoList>();
		final List<Media> media = new ArrayList<Media>();
		final Map<String, Event> events = new LinkedHashMap<String, Event>();
		final Map<String, Share> shares = new LinkedHashMap<String, Share>();
		final List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
		final List<Subscription> subscriptions = new ArrayList<Subscription>();
		final List<Emoticon> emoticons = new ArrayList<Emoticon>();
	}

	static final class Activity {
		String id;
		String userId;
		String type;
		String action = "add";
		long timeCreated;
		boolean bookmarked;
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		/** The media an activity shows, so deleting one removes the other. */
		String mediaId;
	}

	static final class TodoList {
		String id;
		String name;
		String userId;
		long created;
		long updated;
		final List<Item> items = new ArrayList<Item>();
	}

	static final class Item {
		String id;
		String text;
		String userId;
		boolean complete;
		boolean important;
		long updated;
		Files.Stored image;

		Item copy(String newId, long now) {
			Item i = new Item();
			i.id = newId;
			i.text = text;
			i.userId = userId;
			i.complete = complete;
			i.important = important;
			i.updated = now;
			i.image = image;
			return i;
		}
	}

	static final class Media {
		String id;
		String userId;
		String caption;
		/** "photo" or "video". */
		String type;
		Files.Stored file;
		/** For a video, its thumbnail image; for a photo, the photo itself. */
		Files.Stored picture;
		long created;
		long updated;
		String activityId;
	}

	static final class Reminder {
		String id;
		String userId;
		long interval;
		String type = "push";
	}

	static final class Event {
		String id;
		String userId;
		String title;
		String description;
		String location;
		long start;
		long end;
		/** daily, weekly, monthly, yearly or null. */
		String repeat;
		boolean allDay;
		String timezone;
		long created;
		long updated;
		List<String> attending = new ArrayList<String>();
		List<Reminder> reminders = new ArrayList<Reminder>();
		/** Occurrence numbers taken out of a repeating series. */
		final Set<Integer> excluded = new HashSet<Integer>();

		/** Start of occurrence n of a repeating event, counted in the event's own time zone. */
		long occurrenceStart(int n) {
			if (repeat == null || n == 0) {
				return start;
			}
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone == null ? "UTC" : timezone));
			cal.setTimeInMillis(start);
			switch (repeat) {
			case "daily": cal.add(Calendar.DAY_OF_MONTH, n); break;
			case "weekly": cal.add(Calendar.DAY_OF_MONTH, 7 * n); break;
			case "monthly": cal.add(Calendar.MONTH, n); break;
			case "yearly": cal.add(Calendar.YEAR, n); break;
			default: return start;
			}
			return cal.getTimeInMillis();
		}

		/** Occurrence numbers that overlap [from, to); at most max of them. */
		List<Integer> occurrences(long from, long to, int max) {
			List<Integer> result = new ArrayList<Integer>();
			long duration = end - start;
			int limit = repeat == null ? 1 : 5000;
			for (int n = 0; n < limit && result.size() < max; n++) {
				long s = occurrenceStart(n);
				if (s >= to) {
					break;
				}
				if (s + Math.max(duration, 1) > from && !excluded.contains(n)) {
					result.add(n);
				}
			}
			return result;
		}
	}

	static final class Share {
		String id;
		String userId;
		String caption;
		String activityId;
		long created;
	}

	static final class Subscription {
		String id;
		String userId;
		String productId;
		/** one_time, permanent or renewing. */
		String type;
		/** purchased, canceled or refunded. */
		String status = "purchased";
		long start;
		Long end;
		long purchase;
		long created;
		long updated;
	}

	static final class Emoticon {
		String id;
		String userId;
		String text;
		Files.Stored image;
	}

	static final class Place {
		String id;
		String name;
		String vicinity;
		double lat;
		double lon;
		List<String> types = new ArrayList<String>();
	}

	static final class SearchImage {
		Files.Stored image;
		String keywords;
	}
}
