/*
 * Stand-in for the app's web service (the real one cannot be had). It answers the paths that
 * io.avocado.apiclient.AvocadoAPIClient requests, in the methods, fields, cookies and JSON shapes
 * the client and its model classes read, keeps each couple's state in memory, stores uploads and
 * serves them back, and pushes changes to the other partner over Socket.IO 0.9 (see SocketIo).
 * Every answer is computed from what the clients sent. Subscriptions answer unpaid: only a test's
 * own recordPurchase call records one.
 *
 * Runs on 127.0.0.1 at a port chosen at start. The API lives under <baseUrl()> =
 * http://127.0.0.1:<port>/api/ (paths without the /api prefix are answered too); the app reaches
 * it through Preferences.setAPIDomain(apiDomain()).
 *
 * Alone:  java -cp <classes> standin.StandInService [port]
 * Tests:  StandInService s = StandInService.start(); ... s.baseUrl(); ... s.stop();
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInService {

	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String SESSION_COOKIE = "avo_session";
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern URL_IN_TEXT = Pattern.compile("(https?://|www\\.)[^\\s]+");
	private static final Pattern OCCURRENCE = Pattern.compile("(.+)-(\\d+)");

	/** What a couple without a subscription may use. */
	static final int FREE_LIST_CREATION_LIMIT = 5;
	static final int FREE_VISIBLE_MEDIA_LIMIT = 100;
	/** The subscription products the service offers in the Google store. */
	static final List<String> PRODUCTS = Collections.unmodifiableList(java.util.Arrays.asList(
			"io.avocado.avocadoapp.subscription.google.monthly.new",
			"io.avocado.avocadoapp.subscription.google.yearly"));

	private final Http http;
	private final String base;
	private final Files files;
	private final SocketIo socket = new SocketIo();

	private final Map<String, Model.User> users = new ConcurrentHashMap<String, Model.User>();
	private final Map<String, Model.Couple> couples = new ConcurrentHashMap<String, Model.Couple>();
	/** Session cookie value to user id. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Calendar connect codes handed out on the connect page, to user id. */
	private final Map<String, String> calendarCodes = new ConcurrentHashMap<String, String>();
	private final Map<String, List<String>> outbox = new LinkedHashMap<String, List<String>>();
	private final List<Model.Place> places = new ArrayList<Model.Place>();
	private final List<Model.SearchImage> searchImages = new ArrayList<Model.SearchImage>();
	private final List<Map<String, Object>> analytics = new ArrayList<Map<String, Object>>();
	private volatile boolean down;

	private StandInService(int port) throws IOException {
		http = new Http(port, this::route);
		base = "http://127.0.0.1:" + http.port() + "/api/";
		files = new Files(base);
	}

	// ---------------------------------------------------------------- the Java API for tests

	public static StandInService start() throws IOException {
		return start(0);
	}

	public static StandInService start(int port) throws IOException {
		return new StandInService(port);
	}

	/** http://127.0.0.1:PORT/api/ */
	public String baseUrl() {
		return base;
	}

	/** 127.0.0.1:PORT, the value for Preferences.setAPIDomain. */
	public String apiDomain() {
		return "127.0.0.1:" + http.port();
	}

	public int port() {
		return http.port();
	}

	public void stop() {
		socket.stop();
		http.stop();
	}

	/** Marks the user verified, as the link in the verification email does. */
	public synchronized boolean verify(String email) {
		Model.User u = byEmail(email);
		if (u == null) {
			return false;
		}
		markVerified(u);
		return true;
	}

	/** The link the latest verification email to this address carries, or null. */
	public synchronized String verificationLink(String email) {
		Model.User u = byEmail(email);
		return u == null || u.verifyToken == null ? null : base + "verify?token=" + u.verifyToken;
	}

	/** The emails "sent" to this address, oldest first. */
	public synchronized List<String> sentEmails(String email) {
		List<String> mails = outbox.get(key(email));
		return mails == null ? new ArrayList<String>() : new ArrayList<String>(mails);
	}

	/** Makes a couple in which both partners have joined and are verified; returns its id. */
	public synchronized String createCouple(String yourFirstName, String yourEmail, String theirFirstName,
			String theirEmail, String password) {
		if (byEmail(yourEmail) != null || byEmail(theirEmail) != null) {
			throw new IllegalArgumentException("An address is already in use");
		}
		Model.Couple c = newCouple(yourFirstName, yourEmail, theirFirstName, theirEmail, password);
		for (String id : c.userIds) {
			users.get(id).joined = true;
			users.get(id).verified = true;
		}
		return c.id;
	}

	/**
	 * Records a purchase for the couple of this user, as the store would after a real payment.
	 * type is one_time, renewing or permanent; durationMillis is ignored for permanent.
	 */
	public synchronized String recordPurchase(String email, String productId, String type, long durationMillis) {
		Model.User u = byEmail(email);
		if (u == null) {
			throw new IllegalArgumentException("No user " + email);
		}
		Model.Couple c = couples.get(u.coupleId);
		long now = System.currentTimeMillis();
		Model.Subscription s = new Model.Subscription();
		s.id = Files.newId(16);
		s.userId = u.id;
		s.productId = productId;
		s.type = type;
		s.start = now;
		s.end = "permanent".equals(type) ? null : now + durationMillis;
		s.purchase = now;
		s.created = now;
		s.updated = now;
		c.subscriptions.add(s);
		Map<String, Object> data = Json.obj("id", s.id, "type", s.type, "addBehavior", "replace_existing",
				"expirationTime", s.end, "storeType", "google", "productId", s.productId);
		Model.Activity a = addActivity(c, u, "subscription", data);
		socket.emit(u.id, "conversation/updates", Json.arr(u.id, activityJson(a)));
		return s.id;
	}

	/** Device ids registered for push (gcm and c2dm) by this user. */
	public synchronized List<String> registeredDevices(String email) {
		Model.User u = byEmail(email);
		List<String> ids = new ArrayList<String>();
		if (u != null) {
			ids.addAll(u.gcmDevices);
			ids.addAll(u.c2dmDevices);
		}
		return ids;
	}

	/** Adds a venue that places/nearby can find. */
	public synchronized void addPlace(String name, String vicinity, double lat, double lon) {
		Model.Place p = new Model.Place();
		p.id = Files.newId(16);
		p.name = name;
		p.vicinity = vicinity;
		p.lat = lat;
		p.lon = lon;
		p.types.add("establishment");
		places.add(p);
	}

	/** Adds an image that imagesearch can find by words of its keywords. */
	public synchronized void addSearchImage(byte[] image, String keywords) {
		Model.SearchImage si = new Model.SearchImage();
		si.image = files.store(image, null);
		si.keywords = keywords;
		searchImages.add(si);
	}

	/** Sends a text message as this user, as the app's send does; returns the activity id. */
	public synchronized String sendMessageAs(String email, String text) {
		Model.User u = requireUser(email);
		Model.Activity a = addActivity(couples.get(u.coupleId), u, "message", Json.obj("text", text));
		return a.id;
	}

	/** Sets this user's typing state (none, typing or typed), as the app does. */
	public synchronized void setTypingAs(String email, String state) {
		Model.User u = requireUser(email);
		socket.emit(partner(u).id, "typing/updates", Json.arr(u.id, Json.obj("state", state)));
	}

	/** Sets this user's last read time, as the app does when the conversation is read. */
	public synchronized void markReadAs(String email, long time) {
		Model.User u = requireUser(email);
		u.lastReadTime = time;
		pushUser(u, u, "lastReadTime");
	}

	/** Open Socket.IO connections of this user. */
	public int realtimeConnections(String email) {
		Model.User u = byEmail(email);
		return u == null ? 0 : socket.openConnections(u.id);
	}

	/** Drops this user's Socket.IO connections, as a lost network would. */
	public synchronized void dropConnections(String email) {
		socket.disconnectUser(requireUser(email).id);
	}

	/** The analytics events the app posted, oldest first. */
	public synchronized List<Map<String, Object>> analyticsEvents() {
		return new ArrayList<Map<String, Object>>(analytics);
	}

	/** The events of this user's couple, one per series, as the calendar path shows them. */
	public synchronized List<Map<String, Object>> calendarEvents(String email) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Model.Event e : couples.get(requireUser(email).coupleId).events.values()) {
			out.add(eventJson(e, null));
		}
		return out;
	}

	/** Whether this user has connected calendar sync. */
	public synchronized boolean calendarConnected(String email) {
		return requireUser(email).googleConnected;
	}

	/** The lists of this user's couple with their items, as the lists path shows them. */
	public synchronized List<Map<String, Object>> lists(String email) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Model.TodoList l : couples.get(requireUser(email).coupleId).lists.values()) {
			out.add(listJson(l));
		}
		return out;
	}

	/** The photos and videos of this user's couple, oldest first, as the media path shows them. */
	public synchronized List<Map<String, Object>> media(String email) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Model.Media m : couples.get(requireUser(email).coupleId).media) {
			out.add(mediaJson(m));
		}
		return out;
	}

	/** Makes a list as this user, as the app's create does; returns the list id. */
	public synchronized String createListAs(String email, String name) {
		Model.User u = requireUser(email);
		return addList(couples.get(u.coupleId), u, name).id;
	}

	/** Makes a list as this user, tells the partner and adds its row to the conversation. */
	private Model.TodoList addList(Model.Couple c, Model.User u, String name) {
		Model.TodoList l = new Model.TodoList();
		l.id = Files.newId(16);
		l.name = name;
		l.userId = u.id;
		l.created = System.currentTimeMillis();
		l.updated = l.created;
		c.lists.put(l.id, l);
		pushList(u, Json.obj("listId", l.id, "action", "list-add", "data", listJson(l)));
		addActivity(c, u, "list", Json.obj("id", l.id, "name", l.name));
		return l;
	}

	/** Makes a one-hour event starting now as this user, as the app's create does; returns the event id. */
	public synchronized String createEventAs(String email, String title) {
		Model.User u = requireUser(email);
		Model.Event e = new Model.Event();
		e.id = Files.newId(16);
		e.userId = u.id;
		e.title = title;
		e.created = System.currentTimeMillis();
		e.start = e.created;
		e.end = e.start + 3600000L;
		couples.get(u.coupleId).events.put(e.id, e);
		addActivity(couples.get(u.coupleId), u, "event", Json.obj("id", e.id, "name", e.title));
		return e.id;
	}

	/** Adds an item at the end of a list as this user, as the app's add does; returns the item id. */
	public synchronized String addListItemAs(String email, String listId, String text) {
		Model.User u = requireUser(email);
		Model.TodoList l = couples.get(u.coupleId).lists.get(listId);
		Model.Item item = new Model.Item();
		item.id = Files.newId(16);
		item.text = text;
		item.userId = u.id;
		item.updated = System.currentTimeMillis();
		l.items.add(item);
		l.updated = item.updated;
		pushList(u, Json.obj("listId", l.id, "listItemId", item.id, "action", "item-add",
				"data", Json.obj("item", itemJson(item), "index", l.items.size() - 1)));
		return item.id;
	}

	/** Takes the API down (every request answers 503) or brings it back, keeping all state. */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** Gives this user's couple a profile in the partner app, as making one there would. */
	public synchronized void setPearsProfile(String email, boolean has) {
		couples.get(requireUser(email).coupleId).pearsProfile = has;
	}

	/** The conversation of this user's couple, oldest first, as the activities path shows it. */
	public synchronized List<Map<String, Object>> conversation(String email) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Model.Activity a : couples.get(requireUser(email).coupleId).activities) {
			out.add(activityJson(a));
		}
		return out;
	}

	public static void main(String[] args) throws Exception {
		StandInService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Stand-in web service running at " + s.baseUrl());
		System.out.println("API domain for Preferences.setAPIDomain: " + s.apiDomain());
		System.out.println("Socket.IO: " + "http://" + s.apiDomain() + "/api/stream/1/ (also /socket.io/1/)");
		System.out.println("Stop it with Ctrl-C.");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- routing

	private Http.Response route(Http.Request r) throws Exception {
		String path = r.path;
		if (SocketIo.handles(path)) {
			return socket.handle(r, userIdOf(r));
		}
		if (path.equals("/=/calendar/google-sync/on")) {
			return Http.Response.html(200, page("Calendar sync is on", "Your calendar is now synced."));
		}
		if (path.startsWith("/api/")) {
			path = path.substring(5);
		} else if (path.startsWith("/")) {
			path = path.substring(1);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String[] s = path.split("/");
		if (s.length >= 2 && s[0].equals("files") && r.method.equals("GET")) {
			Http.Response file = files.serve(s[1], s.length > 2 ? s[2] : null);
			return file != null ? file : notFound("file");
		}
		if (down) {
			return Http.Response.json(503, Json.obj("message", "The service is down for maintenance."));
		}
		Http.Response response;
		synchronized (this) {
			response = dispatch(r, s);
		}
		return response.header("X-Now", String.valueOf(System.currentTimeMillis()));
	}

	private static boolean is(Http.Request r, String method, String[] s, String... pattern) {
		if (!r.method.equals(method) || s.length != pattern.length) {
			return false;
		}
		for (int i = 0; i < pattern.length; i++) {
			if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) {
				return false;
			}
		}
		return true;
	}

	private Http.Response dispatch(Http.Request r, String[] s) throws Exception {
		// Open to anyone.
		if (is(r, "POST", s, "couple")) {
			return signUp(r);
		}
		if (is(r, "POST", s, "user")) {
			return acceptInvitation(r);
		}
		if (is(r, "POST", s, "authentication", "login")) {
			return login(r);
		}
		if (is(r, "POST", s, "authentication", "logout")) {
			String token = r.cookies.get(SESSION_COOKIE);
			if (token != null) {
				sessions.remove(token);
			}
			return ok();
		}
		if (is(r, "GET", s, "authentication", "check_email")) {
			return checkEmail(r);
		}
		if (is(r, "GET", s, "verify")) {
			return verifyLink(r);
		}
		if (is(r, "GET", s, "share", "*")) {
			return sharePage(s[1]);
		}
		if (is(r, "GET", s, "google", "calendar", "connect")) {
			return calendarConnectPage(r);
		}
		if (is(r, "GET", s, "google", "calendar", "oauth2callback")) {
			return calendarCallback(r);
		}

		Model.User me = users.get(userIdOrEmpty(r));
		if (me == null) {
			return Http.Response.json(401, Json.obj("message", "Please sign in."));
		}
		Model.Couple c = couples.get(me.coupleId);

		// Account, couple and user.
		if (is(r, "GET", s, "couple")) {
			return Http.Response.json(200, coupleJson(c, me));
		}
		if (is(r, "POST", s, "couple", "password")) {
			return changePassword(r, c, me);
		}
		if (is(r, "GET", s, "couple", "info")) {
			return Http.Response.json(200, c.infos);
		}
		if (is(r, "POST", s, "couple", "info")) {
			return setCoupleInfo(r, c);
		}
		if (is(r, "GET", s, "verify", "resend")) {
			return resendVerification(r, c);
		}
		if (s.length >= 2 && s[0].equals("user")) {
			Model.User target = users.get(s[1]);
			if (target == null || !target.coupleId.equals(c.id)) {
				return notFound("user");
			}
			if (is(r, "GET", s, "user", "*")) {
				return Http.Response.json(200, userJson(target));
			}
			if (is(r, "POST", s, "user", "*", "info")) {
				return setUserInfo(r, me, target);
			}
			if (target != me) {
				return Http.Response.json(403, Json.obj("message", "Only your own profile can be changed here."));
			}
			if (is(r, "POST", s, "user", "*", "avatar", "upload")) {
				return uploadAvatar(r, me);
			}
			if (is(r, "POST", s, "user", "*", "options")) {
				return setOptions(r, me);
			}
			if (is(r, "GET", s, "user", "*", "emoticon")) {
				return Http.Response.json(200, emoticonsOf(c, me));
			}
			if (is(r, "POST", s, "user", "*", "emoticon")) {
				return addEmoticon(r, c, me);
			}
			if (is(r, "POST", s, "user", "*", "emoticon", "*", "delete")) {
				return deleteEmoticon(c, me, s[3]);
			}
		}

		// Conversation.
		if (is(r, "GET", s, "activities")) {
			return listActivities(r, c);
		}
		if (is(r, "POST", s, "conversation")) {
			return postMessage(r, c, me);
		}
		if (is(r, "POST", s, "conversation", "hug")) {
			return Http.Response.json(200, activityJson(addActivity(c, me, "hug", Json.obj())));
		}
		if (is(r, "POST", s, "conversation", "kiss")) {
			return postKiss(r, c, me);
		}
		if (is(r, "POST", s, "conversation", "status")) {
			return postStatus(r, c, me);
		}
		if (is(r, "POST", s, "bookmarks", "create") || is(r, "POST", s, "bookmarks", "delete")) {
			return bookmark(r, c, me, s[1].equals("create"));
		}
		if (is(r, "POST", s, "activities", "lastread")) {
			return setLastRead(r, me);
		}
		if (is(r, "POST", s, "activities", "clean", "*")) {
			return clean(c, me, s[2]);
		}
		if (is(r, "POST", s, "activities", "*", "delete")) {
			return deleteActivity(c, me, s[1]);
		}
		if (is(r, "POST", s, "typing")) {
			String state = r.param("state");
			if (!"none".equals(state) && !"typing".equals(state) && !"typed".equals(state)) {
				return bad("Unknown typing state.");
			}
			socket.emit(partner(me).id, "typing/updates", Json.arr(me.id, Json.obj("state", state)));
			return ok();
		}

		// Lists.
		if (s[0].equals("lists")) {
			return lists(r, s, c, me);
		}

		// Media.
		if (is(r, "POST", s, "media")) {
			return uploadMedia(r, c, me);
		}
		if (is(r, "GET", s, "media")) {
			return listMedia(r, c);
		}
		if (is(r, "GET", s, "media", "stats")) {
			return Http.Response.json(200, Json.obj("count", c.media.size()));
		}
		if (is(r, "POST", s, "media", "*", "delete")) {
			return deleteMedia(c, me, s[1]);
		}

		// Calendar.
		if (s[0].equals("calendar")) {
			return calendar(r, s, c, me);
		}

		// Sharing.
		if (is(r, "POST", s, "share")) {
			return createShare(c, me);
		}
		if (is(r, "POST", s, "share", "*", "update")) {
			return updateShare(r, c, s[1]);
		}
		if (is(r, "POST", s, "share", "*", "delete")) {
			return c.shares.remove(s[1]) != null ? ok() : notFound("share");
		}

		// Subscriptions (unpaid unless a test recorded a purchase).
		if (s[0].equals("subscriptions")) {
			return subscriptions(r, s, c, me);
		}

		// Search.
		if (is(r, "GET", s, "imagesearch")) {
			return imageSearch(r, c);
		}
		if (is(r, "GET", s, "places", "nearby")) {
			return nearbyPlaces(r, c);
		}

		// Push registration.
		if ((s[0].equals("gcm") || s[0].equals("c2dm")) && s.length >= 3 && s[2].equals("deviceId")
				&& r.method.equals("POST")) {
			return registerDevice(r, s, me);
		}

		// Calendar sync and analytics.
		if (is(r, "POST", s, "google", "calendar", "disconnect")) {
			return calendarDisconnect(c, me);
		}
		if (is(r, "POST", s, "analytics", "android")) {
			Map<String, Object> event = new LinkedHashMap<String, Object>();
			event.put("userId", me.id);
			for (Map.Entry<String, List<String>> e : r.form.entrySet()) {
				event.put(e.getKey(), e.getValue().get(0));
			}
			analytics.add(event);
			return ok();
		}
		return notFound("path");
	}

	// ---------------------------------------------------------------- accounts

	private Http.Response signUp(Http.Request r) {
		String yourName = trim(r.param("your_first_name"));
		String yourEmail = trim(r.param("your_email"));
		String theirName = trim(r.param("their_first_name"));
		String theirEmail = trim(r.param("their_email"));
		String password = r.param("password");
		if (yourName.isEmpty()) {
			return bad("Please specify a first name for yourself.");
		}
		if (theirName.isEmpty()) {
			return bad("Please specify a first name for your boo.");
		}
		if (!EMAIL.matcher(yourEmail).matches()) {
			return bad("We can't understand your e-mail address.");
		}
		if (!EMAIL.matcher(theirEmail).matches()) {
			return bad("We can't understand their e-mail address.");
		}
		if (key(yourEmail).equals(key(theirEmail))) {
			return bad("You and your boo need different e-mail addresses.");
		}
		if (password == null || password.length() < 6) {
			return bad("Password must be at least 6 characters long.");
		}
		if (!password.equals(r.param("password_confirmation"))) {
			return bad("Password and confirmation must match.");
		}
		Model.User you = byEmail(yourEmail);
		if (you != null && you.joined) {
			return bad("There is already an account for your e-mail address. Please sign in.");
		}
		if (you != null) {
			return Http.Response.json(502, Json.obj("code", 4, "message", "You have already been invited."));
		}
		if (byEmail(theirEmail) != null) {
			return Http.Response.json(502, Json.obj("code", 5, "message", "Their e-mail address is already in use."));
		}
		Model.Couple c = newCouple(yourName, yourEmail, theirName, theirEmail, password);
		Model.User me = users.get(c.userIds[0]);
		Model.User them = users.get(c.userIds[1]);
		me.joined = true;
		sendVerification(me);
		mail(them, "Subject: " + me.firstName + " invited you\n\n" + me.firstName + " (" + me.email
				+ ") invited you to share the app as a couple. Open the app, enter " + them.email
				+ " and the password " + me.firstName + " chose for the two of you.");
		return Http.Response.json(200, coupleJson(c, me));
	}

	private Model.Couple newCouple(String yourName, String yourEmail, String theirName, String theirEmail,
			String password) {
		long now = System.currentTimeMillis();
		Model.Couple c = new Model.Couple();
		c.id = Files.newId(16);
		c.password = password;
		c.created = now;
		c.userIds[0] = newUser(c, yourName, yourEmail, now).id;
		c.userIds[1] = newUser(c, theirName, theirEmail, now).id;
		couples.put(c.id, c);
		return c;
	}

	private Model.User newUser(Model.Couple c, String firstName, String email, long now) {
		Model.User u = new Model.User();
		u.id = Files.newId(16);
		u.coupleId = c.id;
		u.firstName = firstName.trim();
		u.email = email.trim();
		u.createTime = now;
		users.put(u.id, u);
		return u;
	}

	private Http.Response acceptInvitation(Http.Request r) {
		Model.User u = byEmail(trim(r.param("your_email")));
		if (u == null) {
			return bad("We couldn't find an invitation for that e-mail address.");
		}
		if (u.joined) {
			return bad("You have already joined. Please sign in with your shared password.");
		}
		Model.Couple c = couples.get(u.coupleId);
		if (!c.password.equals(r.param("password"))) {
			return bad("That isn't the password your boo chose for the two of you.");
		}
		if (!trim(r.param("your_first_name")).isEmpty()) {
			u.firstName = trim(r.param("your_first_name"));
		}
		if (r.param("your_last_name") != null) {
			u.lastName = trim(r.param("your_last_name"));
		}
		u.joined = true;
		sendVerification(u);
		addActivity(c, u, "status", Json.obj("message", u.firstName + " joined", "statusType", "joined"));
		pushUser(u, u, "joined");
		return Http.Response.json(200, userJson(u));
	}

	private Http.Response login(Http.Request r) {
		String email = trim(r.param("email"));
		String password = r.param("password");
		if (email.isEmpty() || password == null || password.isEmpty()) {
			return bad("Please enter your e-mail address and password.");
		}
		Model.User u = byEmail(email);
		if (u == null) {
			return bad("There is no account for that e-mail address.");
		}
		if (!u.joined) {
			return bad("Please accept your invitation first.");
		}
		Model.Couple c = couples.get(u.coupleId);
		if (!c.password.equals(password)) {
			return bad("The password is incorrect.");
		}
		String token = Files.newId(32);
		sessions.put(token, u.id);
		return Http.Response.json(200, coupleJson(c, u))
				.header("Set-Cookie", "user_email=" + u.email + "; Path=/")
				.header("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
	}

	private Http.Response checkEmail(Http.Request r) {
		Model.User u = byEmail(trim(r.param("email")));
		if (u == null) {
			return Http.Response.json(200, Json.obj("status", "NOT_FOUND"));
		}
		if (u.joined) {
			return Http.Response.json(200, Json.obj("status", "USER"));
		}
		Model.User inviter = partner(u);
		return Http.Response.json(200, Json.obj("status", "INVITED", "info", Json.obj(
				"inviterName", inviter.firstName,
				"inviterAvatarUrl", inviter.avatar == null ? null : files.url(inviter.avatar, "medium"))));
	}

	private void sendVerification(Model.User u) {
		u.verifyToken = Files.newId(24);
		mail(u, "Subject: Please verify your e-mail address\n\nHi " + u.firstName
				+ ", open this link to verify your address: " + base + "verify?token=" + u.verifyToken);
	}

	/**
	 * No mail leaves the process in this stub: each message is only added to the outbox under the
	 * trimmed, lowercased address and printed, whereas the verification link handled below is
	 * meant to arrive in a real e-mail.
	 */
	private void mail(Model.User to, String text) {
		outbox.computeIfAbsent(key(to.email), k -> new ArrayList<String>()).add(text);
		System.out.println("[stand-in] mail to " + to.email + ":\n" + text + "\n");
	}

	private Http.Response verifyLink(Http.Request r) {
		String token = r.param("token");
		for (Model.User u : users.values()) {
			if (token != null && token.equals(u.verifyToken)) {
				markVerified(u);
				return Http.Response.html(200, page("Thanks!", "Your e-mail address " + u.email + " is verified."));
			}
		}
		return Http.Response.html(404, page("Link expired", "This verification link is not valid any more."));
	}

	private void markVerified(Model.User u) {
		u.verified = true;
		u.verifyToken = null;
		pushUser(u, u, "verified");
	}

	private Http.Response resendVerification(Http.Request r, Model.Couple c) {
		Model.User u = byEmail(trim(r.param("email")));
		if (u == null || !u.coupleId.equals(c.id)) {
			return bad("We can't find that e-mail address.");
		}
		if (u.verified) {
			return Http.Response.json(200, Json.obj("message", u.email + " is already verified."));
		}
		sendVerification(u);
		return Http.Response.json(200, Json.obj("message", "We sent a new verification e-mail to " + u.email + "."));
	}

	private Http.Response changePassword(Http.Request r, Model.Couple c, Model.User me) {
		String newPassword = r.param("new_password");
		if (!c.password.equals(r.param("password"))) {
			return bad("Your current password is incorrect.");
		}
		if (newPassword == null || newPassword.length() < 6) {
			return bad("Password must be at least 6 characters long.");
		}
		if (!newPassword.equals(r.param("new_password_confirmation"))) {
			return bad("Password and confirmation must match.");
		}
		c.password = newPassword;
		return Http.Response.json(200, coupleJson(c, me));
	}

	private Http.Response setCoupleInfo(Http.Request r, Model.Couple c) {
		String kind = "system".equals(r.param("kind")) ? "system" : "user";
		String label = r.param("label");
		if (label == null) {
			return bad("A label is needed.");
		}
		Object info;
		try {
			String text = r.param("info");
			info = text == null || text.isEmpty() ? Json.obj() : Json.parse(text);
		} catch (IllegalArgumentException e) {
			return bad("The info is not valid JSON.");
		}
		if (!(info instanceof Map)) {
			return bad("The info must be a JSON object.");
		}
		return Http.Response.json(200, putInfo(c, kind, label, info));
	}

	/** Replaces the couple's info entry of this kind and label. */
	private static Map<String, Object> putInfo(Model.Couple c, String kind, String label, Object info) {
		c.infos.removeIf(i -> kind.equals(i.get("kind")) && label.equals(i.get("label")));
		Map<String, Object> entry = Json.obj("kind", kind, "label", label, "info", info);
		c.infos.add(entry);
		return entry;
	}

	private Http.Response setUserInfo(Http.Request r, Model.User me, Model.User target) {
		List<String> changed = new ArrayList<String>();
		if (r.has("first_name")) {
			if (trim(r.param("first_name")).isEmpty()) {
				return bad("A first name is needed.");
			}
			target.firstName = trim(r.param("first_name"));
			changed.add("firstName");
		}
		if (r.has("last_name")) {
			target.lastName = trim(r.param("last_name"));
			changed.add("lastName");
		}
		if (r.has("birthday")) {
			Long birthday = parseLong(r.param("birthday"));
			if (birthday == null) {
				return bad("The birthday must be a time in milliseconds.");
			}
			target.birthday = birthday;
			changed.add("birthday");
		}
		if (r.has("timezone")) {
			target.timezone = r.param("timezone");
			changed.add("timezone");
		}
		pushUser(me, target, changed.toArray(new String[0]));
		return Http.Response.json(200, userJson(target));
	}

	private Http.Response uploadAvatar(Http.Request r, Model.User me) {
		Http.Part part = r.file();
		if (part == null) {
			return bad("No image was sent.");
		}
		me.avatar = files.store(part.data, part.contentType);
		Model.Activity a = notice(me, "user", "edit", Json.obj("attribute", "avatar"));
		socket.emit(partner(me).id, "conversation/updates", Json.arr(me.id, activityJson(a)));
		return Http.Response.json(200, userJson(me));
	}

	private Http.Response setOptions(Http.Request r, Model.User me) {
		List<String> changed = new ArrayList<String>();
		for (Map.Entry<String, List<String>> e : r.form.entrySet()) {
			String v = e.getValue().get(0);
			me.options.put(e.getKey(), "1".equals(v) || "true".equalsIgnoreCase(v));
			changed.add(e.getKey());
		}
		pushUser(me, me, "options");
		return Http.Response.json(200, userJson(me));
	}

	private List<Object> emoticonsOf(Model.Couple c, Model.User u) {
		List<Object> list = new ArrayList<Object>();
		for (Model.Emoticon e : c.emoticons) {
			if (e.userId.equals(u.id)) {
				list.add(emoticonJson(e));
			}
		}
		return list;
	}

	private Http.Response addEmoticon(Http.Request r, Model.Couple c, Model.User me) {
		Http.Part part = r.file();
		String text = r.param("text");
		if (text == null || text.isEmpty()) {
			return bad("An emoticon needs a text.");
		}
		if (part == null) {
			return bad("No image was sent.");
		}
		Model.Emoticon e = new Model.Emoticon();
		e.id = Files.newId(16);
		e.userId = me.id;
		e.text = text;
		e.image = files.store(part.data, part.contentType);
		c.emoticons.add(e);
		return Http.Response.json(200, emoticonJson(e));
	}

	private Http.Response deleteEmoticon(Model.Couple c, Model.User me, String id) {
		boolean removed = c.emoticons.removeIf(e -> e.id.equals(id) && e.userId.equals(me.id));
		return removed ? ok() : notFound("emoticon");
	}

	// ---------------------------------------------------------------- conversation

	/** Adds an activity by actor, and sends it to the partner's open connections. */
	private Model.Activity addActivity(Model.Couple c, Model.User actor, String type, Map<String, Object> data) {
		Model.Activity a = new Model.Activity();
		a.id = Files.newId(16);
		a.userId = actor.id;
		a.type = type;
		long now = System.currentTimeMillis();
		// Strictly increasing times keep the conversation's order as sent.
		if (!c.activities.isEmpty()) {
			now = Math.max(now, c.activities.get(c.activities.size() - 1).timeCreated + 1);
		}
		a.timeCreated = now;
		a.data = data;
		c.activities.add(a);
		socket.emit(partner(actor).id, "conversation/updates", Json.arr(actor.id, activityJson(a)));
		return a;
	}

	private Http.Response listActivities(Http.Request r, Model.Couple c) {
		Long before = parseLong(r.param("before"));
		Long after = parseLong(r.param("after"));
		boolean onlyBookmarked = "true".equals(r.param("only_bookmarked"));
		boolean includeBookmarked = "true".equals(r.param("include_bookmarks"));
		String exclude = r.param("exclude_type");
		List<Model.Activity> all = new ArrayList<Model.Activity>(c.activities);
		Collections.reverse(all);
		List<Object> out = new ArrayList<Object>();
		List<String> ids = new ArrayList<String>();
		for (Model.Activity a : all) {
			if (a.type.equals(exclude) || (onlyBookmarked && !a.bookmarked)) {
				continue;
			}
			if (before != null && a.timeCreated >= before || after != null && a.timeCreated <= after) {
				continue;
			}
			if (onlyBookmarked || after != null ? out.size() < 200 : out.size() < 50) {
				out.add(activityJson(a));
				ids.add(a.id);
			}
		}
		if (includeBookmarked && !onlyBookmarked) {
			for (Model.Activity a : all) {
				if (a.bookmarked && !ids.contains(a.id)) {
					out.add(activityJson(a));
				}
			}
		}
		return Http.Response.json(200, out);
	}

	private Http.Response postMessage(Http.Request r, Model.Couple c, Model.User me) {
		String text = r.param("message");
		if (text == null || text.isEmpty()) {
			return bad("Cannot send an empty message.");
		}
		Map<String, Object> data = Json.obj("text", text);
		List<Object> urls = new ArrayList<Object>();
		Matcher m = URL_IN_TEXT.matcher(text);
		while (m.find()) {
			urls.add(m.group());
		}
		if (!urls.isEmpty()) {
			data.put("urls", urls);
		}
		List<Object> emoticons = new ArrayList<Object>();
		for (Model.Emoticon e : c.emoticons) {
			if (e.userId.equals(me.id) && text.contains(e.text)) {
				emoticons.add(emoticonJson(e));
			}
		}
		if (!emoticons.isEmpty()) {
			data.put("emoticons", emoticons);
		}
		if (r.has("name") || r.has("address") || r.has("lat")) {
			Map<String, Object> location = Json.obj("name", r.param("name"), "address", r.param("address"));
			Double lat = parseDouble(r.param("lat"));
			Double lon = parseDouble(r.param("long"));
			if (lat != null && lon != null) {
				location.put("lat", lat);
				location.put("long", lon);
			}
			data.put("location", location);
		}
		return Http.Response.json(200, activityJson(addActivity(c, me, "message", data)));
	}

	private Http.Response postKiss(Http.Request r, Model.Couple c, Model.User me) {
		List<String> xs = r.params("x");
		List<String> ys = r.params("y");
		List<String> rotations = r.params("rotation");
		if (xs.size() != ys.size() || xs.size() != rotations.size()) {
			return bad("Each kiss needs x, y and rotation.");
		}
		List<Object> kisses = new ArrayList<Object>();
		for (int i = 0; i < xs.size(); i++) {
			Double x = parseDouble(xs.get(i));
			Double y = parseDouble(ys.get(i));
			Double rot = parseDouble(rotations.get(i));
			if (x == null || y == null || rot == null) {
				return bad("Kiss positions must be numbers.");
			}
			kisses.add(Json.obj("x", x, "y", y, "rotation", rot));
		}
		Map<String, Object> imageUrls;
		Http.Part part = r.file();
		if (part != null) {
			imageUrls = files.imageUrls(files.store(part.data, part.contentType));
		} else if (r.param("media_url") != null) {
			String url = r.param("media_url");
			imageUrls = Json.obj("small", url, "medium", url, "large", url);
		} else if (me.avatar != null) {
			imageUrls = files.imageUrls(me.avatar);
		} else {
			imageUrls = Json.obj("medium", "");
		}
		Map<String, Object> data = Json.obj("kisses", kisses, "imageUrls", imageUrls);
		return Http.Response.json(200, activityJson(addActivity(c, me, "kiss", data)));
	}

	private Http.Response postStatus(Http.Request r, Model.Couple c, Model.User me) {
		String message = r.param("message");
		String type = r.param("statusType");
		if (message == null || message.isEmpty() || type == null || type.isEmpty()) {
			return bad("A status needs a message and a type.");
		}
		Map<String, Object> images = Json.obj(
				"normal", me.avatar == null ? "" : files.url(me.avatar, "small"),
				"retina", me.avatar == null ? "" : files.url(me.avatar, "medium"));
		Map<String, Object> data = Json.obj("message", message, "statusType", type, "imageUrls", images);
		return Http.Response.json(200, activityJson(addActivity(c, me, "status", data)));
	}

	private Http.Response bookmark(Http.Request r, Model.Couple c, Model.User me, boolean add) {
		Model.Activity target = activity(c, r.param("activity_id"));
		if (target == null) {
			return notFound("activity");
		}
		target.bookmarked = add;
		tellBoth(c, notice(me, "bookmark", add ? "add" : "delete", Json.obj("destId", target.id)));
		return Http.Response.json(200, activityJson(target));
	}

	private Http.Response setLastRead(Http.Request r, Model.User me) {
		Long time = parseLong(r.param("time"));
		if (time == null) {
			return bad("The time must be in milliseconds.");
		}
		me.lastReadTime = time;
		pushUser(me, me, "lastReadTime");
		return Http.Response.json(200, userJson(me));
	}

	private Http.Response deleteActivity(Model.Couple c, Model.User me, String id) {
		Model.Activity a = activity(c, id);
		if (a == null) {
			return notFound("activity");
		}
		removeActivity(c, me, a);
		return ok();
	}

	/** Removes the activity and tells both partners with an "activity" delete notice. */
	private void removeActivity(Model.Couple c, Model.User actor, Model.Activity a) {
		c.activities.remove(a);
		tellBoth(c, notice(actor, "activity", "delete", Json.obj("id", a.id)));
	}

	/** An update that the partners' devices are told of but that the conversation does not keep. */
	private static Model.Activity notice(Model.User by, String type, String action, Map<String, Object> data) {
		Model.Activity notice = new Model.Activity();
		notice.id = Files.newId(16);
		notice.userId = by.id;
		notice.type = type;
		notice.action = action;
		notice.timeCreated = System.currentTimeMillis();
		notice.data = data;
		return notice;
	}

	private void tellBoth(Model.Couple c, Model.Activity notice) {
		// The request names no source device, so every device of both partners hears of it.
		for (String id : c.userIds) {
			socket.emit(id, "conversation/updates", Json.arr(notice.userId, activityJson(notice)));
		}
	}

	private Http.Response clean(Model.Couple c, Model.User me, String when) {
		String statusType;
		String message;
		if (when.equals("always")) {
			// The app reads the setting from the couple's info (system entry "cleaner").
			putInfo(c, "system", "cleaner", Json.obj("always", 1));
			statusType = "cleaning-on";
			message = me.firstName + " turned on auto clean";
		} else if (when.equals("never")) {
			putInfo(c, "system", "cleaner", Json.obj("always", 0));
			statusType = "cleaning-off";
			message = me.firstName + " turned off auto clean";
		} else if (when.equals("now")) {
			for (Model.Activity a : new ArrayList<Model.Activity>(c.activities)) {
				removeActivity(c, me, a);
			}
			statusType = "cleaning-now";
			message = me.firstName + " cleaned the conversation";
		} else {
			return notFound("path");
		}
		addActivity(c, me, "status", Json.obj("message", message, "statusType", statusType,
				"imageUrls", Json.obj("normal", "", "retina", "")));
		return ok();
	}

	// ---------------------------------------------------------------- lists

	private Http.Response lists(Http.Request r, String[] s, Model.Couple c, Model.User me) {
		long now = System.currentTimeMillis();
		if (is(r, "GET", s, "lists")) {
			List<Object> out = new ArrayList<Object>();
			for (Model.TodoList l : c.lists.values()) {
				out.add(listJson(l));
			}
			return Http.Response.json(200, out);
		}
		if (is(r, "POST", s, "lists")) {
			String name = trim(r.param("name"));
			if (name.isEmpty()) {
				return bad("A list needs a name.");
			}
			return Http.Response.json(200, listJson(addList(c, me, name)));
		}
		Model.TodoList l = s.length > 1 ? c.lists.get(s[1]) : null;
		if (l == null) {
			return notFound("list");
		}
		if (is(r, "GET", s, "lists", "*")) {
			return Http.Response.json(200, listJson(l));
		}
		if (is(r, "POST", s, "lists", "*", "delete")) {
			c.lists.remove(l.id);
			pushList(me, Json.obj("listId", l.id, "action", "list-delete", "data", Json.obj("name", l.name)));
			return ok();
		}
		if (is(r, "POST", s, "lists", "*")) {
			if (r.has("text") || r.file() != null) {
				String text = r.param("text");
				if ((text == null || text.isEmpty()) && r.file() == null) {
					return bad("An item needs a text.");
				}
				Model.Item item = new Model.Item();
				item.id = Files.newId(16);
				item.text = text == null ? "" : text;
				item.userId = me.id;
				item.updated = now;
				if (r.file() != null) {
					item.image = files.store(r.file().data, r.file().contentType);
				}
				int index = clampIndex(parseIndex(r.param("index")), l.items.size());
				l.items.add(index, item);
				l.updated = now;
				pushList(me, Json.obj("listId", l.id, "listItemId", item.id, "action", "item-add",
						"data", Json.obj("item", itemJson(item), "index", index)));
				return Http.Response.json(200, itemJson(item));
			}
			String name = trim(r.param("name"));
			if (name.isEmpty()) {
				return bad("A list needs a name.");
			}
			l.name = name;
			l.updated = now;
			pushList(me, Json.obj("listId", l.id, "action", "list-edit", "data", Json.obj("name", l.name)));
			return Http.Response.json(200, listJson(l));
		}
		Model.Item item = null;
		for (Model.Item i : l.items) {
			if (s.length > 2 && i.id.equals(s[2])) {
				item = i;
			}
		}
		if (item == null) {
			return notFound("item");
		}
		if (is(r, "POST", s, "lists", "*", "*", "delete")) {
			int index = l.items.indexOf(item);
			l.items.remove(item);
			l.updated = now;
			pushList(me, Json.obj("listId", l.id, "listItemId", item.id, "action", "item-delete",
					"data", Json.obj("item", itemJson(item), "index", index)));
			return Http.Response.json(200, listJson(l));
		}
		if (is(r, "POST", s, "lists", "*", "*", "copy")) {
			Model.TodoList dest = c.lists.get(r.param("destination_list_id"));
			if (dest == null) {
				return notFound("list");
			}
			Model.Item copy = item.copy(Files.newId(16), now);
			copy.userId = me.id;
			dest.items.add(copy);
			dest.updated = now;
			pushList(me, Json.obj("listId", dest.id, "listItemId", copy.id, "action", "item-add",
					"data", Json.obj("item", itemJson(copy), "index", dest.items.size() - 1)));
			return Http.Response.json(200, listJson(dest));
		}
		if (is(r, "POST", s, "lists", "*", "*")) {
			if (r.has("text")) {
				if (trim(r.param("text")).isEmpty()) {
					return bad("An item needs a text.");
				}
				item.text = r.param("text");
			}
			if (r.has("complete")) {
				item.complete = isTrue(r.param("complete"));
			}
			if (r.has("important")) {
				item.important = isTrue(r.param("important"));
			}
			if (isTrue(r.param("delete_image"))) {
				item.image = null;
			}
			if (r.file() != null) {
				item.image = files.store(r.file().data, r.file().contentType);
			}
			if (r.has("index")) {
				l.items.remove(item);
				l.items.add(clampIndex(parseIndex(r.param("index")), l.items.size()), item);
			}
			item.updated = now;
			l.updated = now;
			pushList(me, Json.obj("listId", l.id, "listItemId", item.id, "action", "item-edit",
					"data", Json.obj("item", itemJson(item), "index", l.items.indexOf(item))));
			return Http.Response.json(200, listJson(l));
		}
		return notFound("path");
	}

	/** Leading digits of an index value; the app sends e.g. "3$1". Missing gives -1. */
	private static int parseIndex(String value) {
		if (value == null) {
			return -1;
		}
		Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(value);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	private static int clampIndex(int index, int size) {
		return index < 0 || index > size ? size : index;
	}

	// ---------------------------------------------------------------- media

	private Http.Response uploadMedia(Http.Request r, Model.Couple c, Model.User me) {
		Http.Part part = r.file();
		if (part == null || part.data.length == 0) {
			return bad("No file was sent.");
		}
		Files.Stored stored = files.store(part.data, part.contentType);
		boolean video = stored.contentType.startsWith("video/");
		if (!video && !stored.isImage()) {
			return bad("Only photos and videos can be uploaded.");
		}
		long now = System.currentTimeMillis();
		Model.Media m = new Model.Media();
		m.id = Files.newId(16);
		m.userId = me.id;
		m.caption = r.param("caption") == null ? "" : r.param("caption");
		m.type = video ? "video" : "photo";
		m.file = stored;
		m.picture = video ? files.placeholderImage(stored.width, stored.height) : stored;
		m.created = now;
		m.updated = now;
		c.media.add(m);
		Map<String, Object> data = mediaJson(m);
		data.put("thumbnailUrl", files.url(m.picture, "small"));
		if (!video) {
			data.put("url", files.url(m.picture, "medium"));
		}
		Model.Activity a = addActivity(c, me, m.type, data);
		a.mediaId = m.id;
		m.activityId = a.id;
		return Http.Response.json(200, mediaJson(m));
	}

	private Http.Response listMedia(Http.Request r, Model.Couple c) {
		Long before = parseLong(r.param("before"));
		Long after = parseLong(r.param("after"));
		List<Model.Media> visible = new ArrayList<Model.Media>(c.media);
		visible.sort(Comparator.comparingLong((Model.Media m) -> m.created).reversed());
		if (activeSubscription(c) == null && visible.size() > FREE_VISIBLE_MEDIA_LIMIT) {
			visible = visible.subList(0, FREE_VISIBLE_MEDIA_LIMIT);
		}
		List<Object> out = new ArrayList<Object>();
		for (Model.Media m : visible) {
			if (before != null && m.created >= before || after != null && m.created <= after) {
				continue;
			}
			if (out.size() < 50) {
				out.add(mediaJson(m));
			}
		}
		return Http.Response.json(200, out);
	}

	private Http.Response deleteMedia(Model.Couple c, Model.User me, String id) {
		Model.Media m = null;
		for (Model.Media x : c.media) {
			if (x.id.equals(id)) {
				m = x;
			}
		}
		if (m == null) {
			return notFound("media");
		}
		c.media.remove(m);
		Model.Activity a = activity(c, m.activityId);
		if (a != null) {
			removeActivity(c, me, a);
		}
		return ok();
	}

	// ---------------------------------------------------------------- calendar

	private Http.Response calendar(Http.Request r, String[] s, Model.Couple c, Model.User me) {
		if (is(r, "GET", s, "calendar")) {
			List<Object> out = new ArrayList<Object>();
			String series = r.param("from_series");
			if (series != null) {
				Object[] found = findEvent(c, series);
				if (found == null) {
					return notFound("event");
				}
				Model.Event e = (Model.Event) found[0];
				for (int n : e.occurrences(e.start, e.start + 2 * 366 * DAY, 200)) {
					out.add(eventJson(e, e.repeat == null ? null : n));
				}
				return Http.Response.json(200, out);
			}
			Long start = parseLong(r.param("start"));
			Long days = parseLong(r.param("days"));
			long now = System.currentTimeMillis();
			long from = start != null ? start : now - 366 * DAY;
			long to = start != null ? start + (days != null && days > 0 ? days : 31) * DAY : now + 366 * DAY;
			for (Model.Event e : c.events.values()) {
				for (int n : e.occurrences(from, to, 1000)) {
					out.add(eventJson(e, e.repeat == null ? null : n));
				}
			}
			return Http.Response.json(200, out);
		}
		if (is(r, "POST", s, "calendar")) {
			Model.Event e = new Model.Event();
			e.id = Files.newId(16);
			e.userId = me.id;
			e.created = System.currentTimeMillis();
			Http.Response error = applyEventFields(r, e, me, true);
			if (error != null) {
				return error;
			}
			String repeat = r.param("repeat");
			e.repeat = java.util.Arrays.asList("daily", "weekly", "monthly", "yearly").contains(repeat) ? repeat : null;
			c.events.put(e.id, e);
			addActivity(c, me, "event", Json.obj("id", e.id, "name", e.title));
			return Http.Response.json(200, eventJson(e, e.repeat == null ? null : 0));
		}
		Object[] found = s.length > 1 ? findEvent(c, s[1]) : null;
		if (found == null) {
			return notFound("event");
		}
		Model.Event e = (Model.Event) found[0];
		Integer n = (Integer) found[1];
		boolean wholeSeries = "all".equals(r.param("apply_to_series")) || e.repeat == null || n == null;
		if (is(r, "GET", s, "calendar", "*")) {
			return Http.Response.json(200, eventJson(e, n));
		}
		if (is(r, "POST", s, "calendar", "*", "delete")) {
			if (wholeSeries) {
				c.events.remove(e.id);
			} else {
				e.excluded.add(n);
			}
			return ok();
		}
		if (is(r, "POST", s, "calendar", "*")) {
			if (wholeSeries) {
				long occurrence = n == null ? e.start : e.occurrenceStart(n);
				long duration = e.end - e.start;
				Long newStart = parseLong(r.param("start"));
				Long newEnd = parseLong(r.param("end"));
				Http.Response error = applyEventFields(r, e, me, false);
				if (error != null) {
					return error;
				}
				// Times sent for one occurrence move the whole series by the same amount.
				if (newStart != null) {
					e.start += newStart - occurrence;
				}
				if (newEnd != null) {
					duration = newEnd - (newStart != null ? newStart : occurrence);
				}
				e.end = e.start + duration;
				return Http.Response.json(200, eventJson(e, n));
			}
			// One occurrence of a series becomes an event of its own, which keeps the occurrence's id.
			Model.Event single = new Model.Event();
			single.id = e.id + "-" + n;
			single.userId = e.userId;
			single.created = System.currentTimeMillis();
			single.title = e.title;
			single.description = e.description;
			single.location = e.location;
			single.start = e.occurrenceStart(n);
			single.end = single.start + (e.end - e.start);
			single.allDay = e.allDay;
			single.timezone = e.timezone;
			single.attending = new ArrayList<String>(e.attending);
			single.reminders = new ArrayList<Model.Reminder>(e.reminders);
			Http.Response error = applyEventFields(r, single, me, false);
			if (error != null) {
				return error;
			}
			Long newStart = parseLong(r.param("start"));
			Long newEnd = parseLong(r.param("end"));
			if (newStart != null) {
				single.end = newStart + (single.end - single.start);
				single.start = newStart;
			}
			if (newEnd != null) {
				single.end = newEnd;
			}
			e.excluded.add(n);
			c.events.put(single.id, single);
			return Http.Response.json(200, eventJson(single, null));
		}
		return notFound("path");
	}

	/** Copies the sent event fields; on create, title, start and end are required. */
	private Http.Response applyEventFields(Http.Request r, Model.Event e, Model.User me, boolean create) {
		Long start = parseLong(r.param("start"));
		Long end = parseLong(r.param("end"));
		if (create && (start == null || end == null)) {
			return bad("An event needs a start and an end.");
		}
		if (create && trim(r.param("title")).isEmpty()) {
			return bad("An event needs a title.");
		}
		if (start != null && end != null && end < start) {
			return bad("An event cannot end before it starts.");
		}
		if (r.has("title")) {
			e.title = trim(r.param("title"));
		}
		if (r.has("description")) {
			e.description = r.param("description");
		}
		if (r.has("location")) {
			e.location = r.param("location");
		}
		if (create) {
			e.start = start;
			e.end = end;
		}
		if (r.has("all_day")) {
			e.allDay = isTrue(r.param("all_day"));
		}
		if (r.has("timezone")) {
			e.timezone = r.param("timezone");
		}
		if (r.has("attending")) {
			e.attending = new ArrayList<String>();
			for (String id : r.params("attending")) {
				if (!id.isEmpty() && !e.attending.contains(id)) {
					e.attending.add(id);
				}
			}
		}
		List<Model.Reminder> reminders = new ArrayList<Model.Reminder>();
		for (int i = 0; r.has("reminders[" + i + "][interval]") || r.has("reminders[" + i + "][type]"); i++) {
			String prefix = "reminders[" + i + "]";
			Model.Reminder rem = new Model.Reminder();
			// A new reminder comes with the id -1; a kept one with an interval of -1 is removed. An
			// occurrence's reminder id "<reminder>-<n>" names the series' reminder.
			String id = r.param(prefix + "[id]");
			Matcher occurrence = OCCURRENCE.matcher(id == null ? "" : id);
			rem.id = id == null || id.equals("-1") ? Files.newId(16) : occurrence.matches() ? occurrence.group(1) : id;
			rem.userId = r.param(prefix + "[user][id]") != null ? r.param(prefix + "[user][id]") : me.id;
			Long interval = parseLong(r.param(prefix + "[interval]"));
			rem.interval = interval == null ? 0 : interval;
			if (rem.interval >= 0) {
				reminders.add(rem);
			}
		}
		e.reminders = reminders;
		e.updated = System.currentTimeMillis();
		return null;
	}

	/**
	 * {event, occurrence number or null} for an event id or an occurrence id "<series>-<n>"; an
	 * occurrence split off from its series is stored under its occurrence id.
	 */
	private static Object[] findEvent(Model.Couple c, String id) {
		Model.Event e = c.events.get(id);
		if (e != null) {
			return new Object[] { e, null };
		}
		Matcher m = OCCURRENCE.matcher(id);
		if (m.matches()) {
			e = c.events.get(m.group(1));
			int n = Integer.parseInt(m.group(2));
			if (e != null && e.repeat != null && !e.excluded.contains(n)) {
				return new Object[] { e, n };
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- sharing

	private Http.Response createShare(Model.Couple c, Model.User me) {
		Model.Share sh = new Model.Share();
		sh.id = Files.newId(16);
		sh.userId = me.id;
		sh.created = System.currentTimeMillis();
		c.shares.put(sh.id, sh);
		return Http.Response.json(200, shareJson(c, sh));
	}

	private Http.Response updateShare(Http.Request r, Model.Couple c, String id) {
		Model.Share sh = c.shares.get(id);
		if (sh == null) {
			return notFound("share");
		}
		if (r.has("caption")) {
			sh.caption = r.param("caption");
		}
		if (r.has("activity_id")) {
			String target = r.param("activity_id");
			for (Model.Media m : c.media) {
				if (m.id.equals(target) && m.activityId != null) {
					target = m.activityId;
				}
			}
			if (activity(c, target) == null) {
				return notFound("activity");
			}
			sh.activityId = target;
		}
		return Http.Response.json(200, shareJson(c, sh));
	}

	private Http.Response sharePage(String id) {
		for (Model.Couple c : couples.values()) {
			Model.Share sh = c.shares.get(id);
			if (sh != null) {
				StringBuilder body = new StringBuilder();
				body.append("<p>").append(esc(sh.caption == null ? "" : sh.caption)).append("</p>");
				Model.Activity a = activity(c, sh.activityId);
				if (a != null && a.data.get("imageUrls") instanceof Map) {
					body.append("<img src=\"").append(esc(String.valueOf(((Map<?, ?>) a.data.get("imageUrls")).get("large"))))
							.append("\">");
				} else if (a != null && a.data.get("text") != null) {
					body.append("<blockquote>").append(esc(String.valueOf(a.data.get("text")))).append("</blockquote>");
				}
				return Http.Response.html(200, pageRaw("Shared by " + coupleName(c), body.toString()));
			}
		}
		return Http.Response.html(404, page("Not found", "Nothing is shared here."));
	}

	// ---------------------------------------------------------------- subscriptions

	private Http.Response subscriptions(Http.Request r, String[] s, Model.Couple c, Model.User me) {
		if (is(r, "GET", s, "subscriptions", "available")) {
			List<Object> out = new ArrayList<Object>();
			for (String id : PRODUCTS) {
				out.add(Json.obj("id", id, "storeType", "google"));
			}
			return Http.Response.json(200, out);
		}
		if (is(r, "GET", s, "subscriptions")) {
			boolean completed = "1".equals(r.param("include_completed"));
			long now = System.currentTimeMillis();
			List<Object> out = new ArrayList<Object>();
			for (Model.Subscription sub : c.subscriptions) {
				if (completed || sub.end == null || sub.end > now) {
					out.add(subscriptionJson(c, sub));
				}
			}
			return Http.Response.json(200, out);
		}
		if (is(r, "GET", s, "subscriptions", "quotas")) {
			return Http.Response.json(200, Json.obj("unsubscribed", Json.obj(
					"listCreationLimit", FREE_LIST_CREATION_LIMIT, "visibleMediaLimit", FREE_VISIBLE_MEDIA_LIMIT)));
		}
		if (is(r, "GET", s, "subscriptions", "nag")) {
			boolean show = activeSubscription(c) == null
					&& (c.lists.size() >= FREE_LIST_CREATION_LIMIT || c.media.size() >= FREE_VISIBLE_MEDIA_LIMIT);
			return Http.Response.json(200, Json.obj("show", show));
		}
		if (is(r, "GET", s, "subscriptions", "latest")) {
			if (c.subscriptions.isEmpty()) {
				return Http.Response.json(404, Json.obj("message", "There is no subscription."));
			}
			return Http.Response.json(200, subscriptionJson(c, c.subscriptions.get(c.subscriptions.size() - 1)));
		}
		if (is(r, "POST", s, "subscriptions", "latest", "cancel")) {
			if (c.subscriptions.isEmpty()) {
				return Http.Response.json(404, Json.obj("message", "There is no subscription."));
			}
			Model.Subscription sub = c.subscriptions.get(c.subscriptions.size() - 1);
			sub.status = "canceled";
			sub.updated = System.currentTimeMillis();
			return ok();
		}
		if (is(r, "POST", s, "subscriptions")) {
			// The store's receipt cannot be checked here, so no purchase is ever applied.
			return bad("The purchase could not be verified with the store.");
		}
		return notFound("path");
	}

	/** The latest purchased subscription that has not run out, or null. */
	private static Model.Subscription activeSubscription(Model.Couple c) {
		long now = System.currentTimeMillis();
		for (int i = c.subscriptions.size() - 1; i >= 0; i--) {
			Model.Subscription sub = c.subscriptions.get(i);
			if (!"refunded".equals(sub.status) && (sub.end == null || sub.end > now)) {
				return sub;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- search

	private Http.Response imageSearch(Http.Request r, Model.Couple c) {
		String term = trim(r.param("searchTerm")).toLowerCase(Locale.ROOT);
		Long num = parseLong(r.param("numToGet"));
		Long offset = parseLong(r.param("startIndex"));
		List<Object[]> candidates = new ArrayList<Object[]>();
		for (Model.SearchImage si : searchImages) {
			candidates.add(new Object[] { si.image, si.keywords });
		}
		for (Model.Media m : c.media) {
			if (m.type.equals("photo")) {
				candidates.add(new Object[] { m.picture, m.caption });
			}
		}
		List<Object> results = new ArrayList<Object>();
		int skipped = 0;
		for (Object[] cand : candidates) {
			if (!matches(String.valueOf(cand[1]), term)) {
				continue;
			}
			if (offset != null && skipped++ < offset) {
				continue;
			}
			if (results.size() >= (num == null || num <= 0 ? 10 : num)) {
				break;
			}
			Files.Stored img = (Files.Stored) cand[0];
			double f = Math.min(1.0, (double) Files.SIZES.get("small") / Math.max(1, Math.max(img.width, img.height)));
			results.add(Json.obj("url", files.url(img), "width", img.width, "height", img.height,
					"thumbnailUrl", files.url(img, "small"),
					"thumbnailWidth", (int) Math.round(img.width * f), "thumbnailHeight", (int) Math.round(img.height * f)));
		}
		return Http.Response.json(200, Json.obj("searchEngine", "stand-in", "results", results));
	}

	/**
	 * Nothing is looked up in an outside places service in this stub. The candidates are the
	 * venues added with addPlace plus the named locations found in the couple's messages. Radius
	 * is then applied by great-circle distance, and keyword by plain word matching.
	 */
	private Http.Response nearbyPlaces(Http.Request r, Model.Couple c) {
		Double lat = parseDouble(r.param("latitude"));
		Double lon = parseDouble(r.param("longitude"));
		Double radius = parseDouble(r.param("radius"));
		String keyword = trim(r.param("keyword")).toLowerCase(Locale.ROOT);
		List<Model.Place> candidates = new ArrayList<Model.Place>(places);
		for (Model.Activity a : c.activities) {
			Object loc = a.data.get("location");
			if (loc instanceof Map && ((Map<?, ?>) loc).get("lat") != null && ((Map<?, ?>) loc).get("name") != null) {
				Map<?, ?> l = (Map<?, ?>) loc;
				Model.Place p = new Model.Place();
				p.id = a.id;
				p.name = String.valueOf(l.get("name"));
				p.vicinity = l.get("address") == null ? "" : String.valueOf(l.get("address"));
				p.lat = ((Number) l.get("lat")).doubleValue();
				p.lon = ((Number) l.get("long")).doubleValue();
				boolean known = false;
				for (Model.Place q : candidates) {
					known |= q.name.equals(p.name) && Math.abs(q.lat - p.lat) < 1e-6 && Math.abs(q.lon - p.lon) < 1e-6;
				}
				if (!known) {
					candidates.add(p);
				}
			}
		}
		List<Object> out = new ArrayList<Object>();
		for (Model.Place p : candidates) {
			if (lat != null && lon != null && radius != null && distanceMeters(lat, lon, p.lat, p.lon) > radius) {
				continue;
			}
			if (!matches(p.name + " " + p.vicinity, keyword)) {
				continue;
			}
			out.add(Json.obj("id", p.id, "reference", p.id, "name", p.name, "vicinity", p.vicinity,
					"types", new ArrayList<Object>(p.types),
					"geometry", Json.obj("location", Json.obj("lat", p.lat, "lng", p.lon))));
		}
		return Http.Response.json(200, out);
	}

	private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** True when every word of the term occurs in the text (an empty term matches everything). */
	private static boolean matches(String text, String term) {
		String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
		for (String word : term.split("\\s+")) {
			if (!word.isEmpty() && !lower.contains(word)) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- push and calendar sync

	private Http.Response registerDevice(Http.Request r, String[] s, Model.User me) {
		if (!s[1].equals(me.id)) {
			return Http.Response.json(403, Json.obj("message", "Devices can only be registered for yourself."));
		}
		List<String> devices = s[0].equals("gcm") ? me.gcmDevices : me.c2dmDevices;
		String deviceId = r.param("deviceId");
		if (deviceId == null || deviceId.isEmpty()) {
			return bad("A deviceId is needed.");
		}
		if (s.length == 4 && s[3].equals("unregister")) {
			devices.remove(deviceId);
			return ok();
		}
		if (s.length != 3) {
			return notFound("path");
		}
		if (r.param("expiredDeviceId") != null) {
			devices.remove(r.param("expiredDeviceId"));
		}
		if (!devices.contains(deviceId)) {
			devices.add(deviceId);
		}
		System.out.println("[stand-in] " + s[0] + " device registered for " + me.email + ": " + deviceId);
		return ok();
	}

	/**
	 * In this stub, the consent page is served by the service itself rather than by the calendar
	 * provider. The code it hands out maps straight to the signed-in user, with no provider
	 * account or token exchange behind it.
	 */
	private Http.Response calendarConnectPage(Http.Request r) {
		Model.User me = users.get(userIdOrEmpty(r));
		if (me == null) {
			return Http.Response.html(401, page("Please sign in", "Sign in to the app first."));
		}
		String code = Files.newId(24);
		calendarCodes.put(code, me.id);
		return Http.Response.html(200, pageRaw("Connect your calendar",
				"<p>Let the app sync the calendar of " + esc(me.firstName) + "?</p>"
						+ "<p><a href=\"" + base + "google/calendar/oauth2callback?code=" + code + "\">Allow</a> "
						+ "<a href=\"" + base + "google/calendar/oauth2callback?error=access_denied\">Deny</a></p>"));
	}

	private Http.Response calendarCallback(Http.Request r) {
		String userId = r.param("code") == null ? null : calendarCodes.remove(r.param("code"));
		Model.User me = userId == null ? null : users.get(userId);
		if (me == null) {
			return Http.Response.html(200, page("Not connected", "Calendar sync was not turned on."));
		}
		Model.Couple c = couples.get(me.coupleId);
		// The calendar id and tokens are random strings made here, and nothing ever uses them
		// against a calendar service. Events stay in memory and are always answered with isGoogle
		// false.
		c.calendarId = Files.newId(16) + "@calendar";
		c.calendarAccessToken = Files.newId(32);
		c.calendarRefreshToken = Files.newId(32);
		me.googleConnected = true;
		pushUser(me, me, "googleInfo");
		return Http.Response.redirect("http://" + apiDomain() + "/=/calendar/google-sync/on");
	}

	private Http.Response calendarDisconnect(Model.Couple c, Model.User me) {
		c.calendarId = null;
		c.calendarAccessToken = null;
		c.calendarRefreshToken = null;
		for (String id : c.userIds) {
			users.get(id).googleConnected = false;
		}
		pushUser(me, me, "googleInfo");
		return Http.Response.json(200, coupleJson(c, me));
	}

	// ---------------------------------------------------------------- JSON shapes

	private Map<String, Object> userJson(Model.User u) {
		Map<String, Object> o = Json.obj("id", u.id, "firstName", u.firstName, "lastName", u.lastName,
				"email", u.email, "avatarUrl", u.avatar == null ? "" : files.url(u.avatar, "medium"),
				"verified", u.verified, "joined", u.joined, "options", new LinkedHashMap<String, Object>(u.options),
				"createTime", u.createTime);
		if (u.avatar != null) {
			o.put("avatarImageUrls", files.imageUrls(u.avatar));
		}
		if (u.birthday != null) {
			o.put("birthday", u.birthday);
		}
		if (u.timezone != null) {
			o.put("timezone", u.timezone);
		}
		if (u.lastReadTime != null) {
			o.put("lastReadTime", u.lastReadTime);
		}
		if (u.googleConnected) {
			Model.Couple c = couples.get(u.coupleId);
			o.put("googleInfo", Json.obj("id", u.id, "email", u.email, "name", (u.firstName + " " + u.lastName).trim(),
					"given_name", u.firstName, "family_name", u.lastName, "calendarId", c.calendarId,
					"accessToken", c.calendarAccessToken, "refreshToken", c.calendarRefreshToken,
					"verified_email", true, "locale", "en"));
		}
		return o;
	}

	private Map<String, Object> coupleJson(Model.Couple c, Model.User viewer) {
		Map<String, Object> o = Json.obj("id", c.id, "currentUser", userJson(viewer),
				"otherUser", userJson(partner(viewer)), "hasPearsProfile", c.pearsProfile);
		Model.Subscription sub = activeSubscription(c);
		if (sub != null) {
			o.put("subscription", Json.obj("type", sub.type, "expirationTime", sub.end == null ? 0L : sub.end));
		}
		if (c.calendarId != null) {
			o.put("googleCalendarInfo", Json.obj("calendarId", c.calendarId,
					"accessToken", c.calendarAccessToken, "refreshToken", c.calendarRefreshToken));
		}
		return o;
	}

	private static Map<String, Object> activityJson(Model.Activity a) {
		return Json.obj("id", a.id, "userId", a.userId, "type", a.type, "action", a.action,
				"timeCreated", a.timeCreated, "timeUpdated", a.timeCreated, "bookmarked", a.bookmarked,
				"sendState", "success", "data", copy(a.data));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> copy(Map<String, Object> map) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object v = e.getValue();
			out.put(e.getKey(), v instanceof Map ? copy((Map<String, Object>) v) : v);
		}
		return out;
	}

	private Map<String, Object> listJson(Model.TodoList l) {
		List<Object> items = new ArrayList<Object>();
		for (Model.Item i : l.items) {
			items.add(itemJson(i));
		}
		return Json.obj("id", l.id, "name", l.name, "userId", l.userId, "timeCreated", l.created,
				"timeUpdated", l.updated, "items", items);
	}

	private Map<String, Object> itemJson(Model.Item i) {
		Map<String, Object> o = Json.obj("id", i.id, "text", i.text, "userId", i.userId, "complete", i.complete,
				"important", i.important, "timeUpdated", i.updated);
		if (i.image != null) {
			o.put("imageUrls", files.imageUrls(i.image));
			o.put("imageInfo", Json.obj("width", i.image.width, "height", i.image.height,
					"aspectRatio", i.image.height == 0 ? 0.0 : (double) i.image.width / i.image.height,
					"format", i.image.format(), "size", i.image.data.length));
		}
		return o;
	}

	private Map<String, Object> mediaJson(Model.Media m) {
		Map<String, Object> o = Json.obj("id", m.id, "userId", m.userId, "caption", m.caption, "type", m.type,
				"fileName", m.file.id + "." + m.file.format(), "timeCreated", m.created, "timeUpdated", m.updated,
				"imageUrls", files.imageUrls(m.picture));
		int w = m.file.width;
		int h = m.file.height;
		if (m.type.equals("video")) {
			o.put("url", files.url(m.file));
			o.put("info", Json.obj("video", Json.obj("resolution", Json.obj("w", w, "h", h), "rotate", m.file.rotate,
					"aspect", h == 0 ? 0.0 : (double) w / h), "format", m.file.format(), "size", m.file.data.length));
		} else {
			o.put("info", Json.obj("width", w, "height", h, "aspectRatio", h == 0 ? 0.0 : (double) w / h,
					"format", m.file.format(), "size", m.file.data.length));
		}
		return o;
	}

	private Map<String, Object> eventJson(Model.Event e, Integer n) {
		long start = n == null ? e.start : e.occurrenceStart(n);
		List<Object> reminders = new ArrayList<Object>();
		for (Model.Reminder r : e.reminders) {
			// Each occurrence has reminders of its own, named as its own id is.
			reminders.add(Json.obj("id", n == null ? r.id : r.id + "-" + n, "userId", r.userId, "interval", r.interval,
					"type", r.type));
		}
		return Json.obj("id", n == null ? e.id : e.id + "-" + n, "userId", e.userId, "title", e.title,
				"description", e.description, "location", e.location, "startTime", start,
				"endTime", start + (e.end - e.start), "recurrenceType", e.repeat, "allDay", e.allDay,
				"isGoogle", false, "timezone", e.timezone, "recurringEventId", e.repeat == null ? "" : e.id,
				"timeCreated", e.created, "timeUpdated", e.updated,
				"attending", new ArrayList<Object>(e.attending), "reminders", reminders);
	}

	private Map<String, Object> emoticonJson(Model.Emoticon e) {
		return Json.obj("id", e.id, "userId", e.userId, "text", e.text, "imageUrls", files.imageUrls(e.image));
	}

	private Map<String, Object> shareJson(Model.Couple c, Model.Share sh) {
		Model.User u = users.get(sh.userId);
		return Json.obj("id", sh.id, "publicUrl", base + "share/" + sh.id, "caption", sh.caption,
				"coupleName", coupleName(c), "coupleId", c.id, "userId", u.id, "userName", u.firstName,
				"activityId", sh.activityId);
	}

	private static Map<String, Object> subscriptionJson(Model.Couple c, Model.Subscription s) {
		return Json.obj("id", s.id, "coupleId", c.id, "userId", s.userId, "productId", s.productId,
				"storeType", "google", "subscriptionType", s.type, "subscriptionStatus", s.status,
				"startTime", s.start, "endTime", s.end, "purchaseTime", s.purchase,
				"timeCreated", s.created, "timeUpdated", s.updated, "environment", "sandbox");
	}

	// ---------------------------------------------------------------- helpers

	private String coupleName(Model.Couple c) {
		return users.get(c.userIds[0]).firstName + " & " + users.get(c.userIds[1]).firstName;
	}

	private void pushList(Model.User actor, Map<String, Object> update) {
		socket.emit(partner(actor).id, "lists/updates", Json.arr(update));
	}

	/** Tells the actor's partner that user changed (its id, its JSON and the changed names). */
	private void pushUser(Model.User actor, Model.User changed, String... properties) {
		socket.emit(partner(actor).id, "user/updates",
				Json.arr(changed.id, userJson(changed), new ArrayList<Object>(java.util.Arrays.asList(properties))));
	}

	private Model.User partner(Model.User u) {
		Model.Couple c = couples.get(u.coupleId);
		return users.get(c.userIds[0].equals(u.id) ? c.userIds[1] : c.userIds[0]);
	}

	private static Model.Activity activity(Model.Couple c, String id) {
		for (Model.Activity a : c.activities) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	private Model.User byEmail(String email) {
		if (email == null) {
			return null;
		}
		for (Model.User u : users.values()) {
			if (key(u.email).equals(key(email))) {
				return u;
			}
		}
		return null;
	}

	private Model.User requireUser(String email) {
		Model.User u = byEmail(email);
		if (u == null) {
			throw new IllegalArgumentException("No user " + email);
		}
		return u;
	}

	private String userIdOf(Http.Request r) {
		String token = r.cookies.get(SESSION_COOKIE);
		return token == null ? null : sessions.get(token);
	}

	private String userIdOrEmpty(Http.Request r) {
		String id = userIdOf(r);
		return id == null ? "" : id;
	}

	private static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static boolean isTrue(String s) {
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static Long parseLong(String s) {
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			Double d = parseDouble(s);
			return d == null ? null : d.longValue();
		}
	}

	private static Double parseDouble(String s) {
		try {
			return s == null ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Http.Response ok() {
		return Http.Response.json(200, Json.obj("success", true));
	}

	private static Http.Response bad(String message) {
		return Http.Response.json(400, Json.obj("message", message));
	}

	private static Http.Response notFound(String what) {
		return Http.Response.json(404, Json.obj("message", "No such " + what + "."));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String text) {
		return pageRaw(title, "<p>" + esc(text) + "</p>");
	}

	private static String pageRaw(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}
}
