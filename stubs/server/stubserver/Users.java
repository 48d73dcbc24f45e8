/*
 * Part of the stand-in school server (see SchoolServer): the users. Login data (eauth), statuses,
 * classmates, mail, push registrations, student cards, and the teachers' EARS and room-booking
 * feeds.
 */
package stubserver;

import static stubserver.SchoolServer.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Users {
	private static final String CL = "cl.school.example";
	private static final Map<String, Object> USERS = data("users.json"), ADMIN = data("admin.json");
	private static final Map<String, String> STATUS = new ConcurrentHashMap<>();
	/**
	 * Push registrations by reg_id, the form as it came. Tests read it; it is kept in the JVM's properties
	 * so that a test in another Robolectric sandbox (another class loader) sees the server's one.
	 */
	@SuppressWarnings("unchecked")
	public static final Map<String, Map<String, String>> PUSH = (Map<String, Map<String, String>>) System.getProperties()
			.computeIfAbsent("stubserver.push", k -> new ConcurrentHashMap<String, Map<String, String>>());

	private Users() {
	}

	static void register() {
		for (Map<String, Object> u : list(USERS, "users")) STATUS.put(s(u, "uid"), s(u, "status"));
		route("eclass.school.example", "/help/auth/eauth-json.php", q -> eauth(q, true));
		route("eclass.school.example", "/help/auth/eauth-jsons.php", q -> eauth(q, false));
		route(CL, "/mobile/common/social/status.php", Users::status);
		route(CL, "/mobile/common/social/update_status.php", Users::updateStatus);
		route(CL, "/mobile/common/social/classmate.php", Users::classmates);
		route(CL, "/mobile/common/mail/mail.php", Users::mail);
		route(Forum.HOSTS, "/mobile/android/gcm/register.php", Users::registerPush);
		route("cards.school.example", "/studcard.php", Users::cards);
		route("events.example", "/poller/event.php", Users::events);
		route("m-poll.example", "/poller/class.php", Users::classEvents);
		route("eclass.example", "/help/eclass_tt.php", Users::bookings);
	}

	/** The user with that uid (any case), or null. */
	static Map<String, Object> user(String uid) {
		return find(list(USERS, "users"), "uid", uid);
	}

	/** The user named by the request's sid, whose token must be md5(prefix + sid + suffix). */
	static Map<String, Object> signed(Req q, String prefix, String suffix) {
		String sid = q.need("sid");
		if (!q.need("token").equals(md5(prefix + sid + suffix))) throw new Fail(403, "bad token");
		Map<String, Object> u = user(sid);
		if (u == null) throw new Fail(403, "unknown user " + sid);
		return u;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Teachers have uids of 8 characters or fewer and ask eauth-json.php; students ask eauth-jsons.php. */
	private static Res eauth(Req q, boolean teacher) {
		Map<String, Object> u = user(q.need("uid"));
		if (u == null || (s(u, "uid").length() <= 8) != teacher) throw new Fail(404, "{\"error\":\"no such user\"}");
		String uid = s(u, "uid").toLowerCase(Locale.ROOT), pw = s(u, "password").toLowerCase(Locale.ROOT);
		return json(Json.obj("uid", u.get("uid"), "ClassName", u.get("ClassName"), "NameEng", u.get("NameEng"), "NameChi", u.get("NameChi"),
				"cash", md5(uid + "|CASH_SALT_PLACEHOLDER|" + md5(pw)), "hash", md5(uid + pw + "HASH_SALT_PLACEHOLDER")));
	}

	private static Res status(Req q) {
		return json(Json.obj("sid", q.need("sid"), "status", STATUS.get(s(signed(q, "STATUS_TOKEN_SALT", ""), "uid"))));
	}

	private static Res updateStatus(Req q) {
		Map<String, Object> u = signed(q, "UPDATE_TOKEN_SALT", "UPDATE_TOKEN_SALT");
		String status = q.need("status").trim();
		if (status.isEmpty() || status.length() > 145) throw new Fail(400, "status must be 1 to 145 characters");
		STATUS.put(s(u, "uid"), status);
		return json(Json.obj("result", "ok", "status", status));
	}

	/** Members of a class; their sid is the student number, whose last digits follow "dbs" in the uid. */
	private static Res classmates(Req q) {
		String cl = q.need("cl");
		if (!q.need("token").equals(md5("TOKEN_SALT" + cl))) throw new Fail(403, "bad token");
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> u : list(USERS, "users"))
			if (s(u, "ClassName").equalsIgnoreCase(cl))
				out.add(Json.obj("sid", "20" + s(u, "uid").substring(3), "name_eng", u.get("NameEng"), "name_chi", u.get("NameChi"), "status", STATUS.get(s(u, "uid"))));
		return json(out);
	}

	/** Mail of a user whose password comes as EncryptUtil.encryptAES256 made it, with the pad count. */
	private static Res mail(Req q) throws Exception {
		Map<String, Object> u = user(q.need("username"));
		int pad = Integer.parseInt(q.need("pad"));
		byte[] enc = Base64.getMimeDecoder().decode(q.need("password"));
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY____".getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec("REPLACE_WITH_IV_".getBytes(StandardCharsets.UTF_8)));
		String plain = new String(c.doFinal(enc), StandardCharsets.UTF_8);
		if (u == null || pad < 1 || pad > plain.length() || !plain.substring(0, plain.length() - pad).equalsIgnoreCase(s(u, "password")))
			throw new Fail(403, "wrong user name or password");
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Map<String, Object> m : list(USERS, "mail"))
			if (s(m, "to").equalsIgnoreCase(s(u, "uid"))) mine.add(m);
		mine.sort(Comparator.comparing(SchoolServer::at).reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : mine)
			out.add(Json.obj("fromName", m.get("fromName"), "fromAddr", m.get("fromAddr"), "subject", m.get("subject"), "content", m.get("content"), "udate", unix(at(m))));
		return json(out);
	}

	private static Res registerPush(Req q) {
		Map<String, String> reg = new LinkedHashMap<>(q.form);
		PUSH.put(q.need("reg_id"), reg);
		return json(Json.obj("success", 1L, "sid", q.need("sid"), "registrations", Long.valueOf(PUSH.size())));
	}

	/** Student cards: card id to student number, which the app turns into the uid ("dbs" for its first two characters). */
	private static Res cards(Req q) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> u : list(USERS, "users"))
			if (u.get("card") != null) out.add(Json.obj("id_smartcard", u.get("card"), "id_student", "20" + s(u, "uid").substring(3)));
		return json(out);
	}

	// ---- EARS (events of students out of lessons) and room bookings ----

	private static String who(Object uid) {
		Map<String, Object> u = user(String.valueOf(uid));
		return u == null ? String.valueOf(uid) : s(u, "NameEng") + " (" + s(u, "ClassName") + ")";
	}

	/** Events d days from today; the first item is a header, which the client drops. */
	@SuppressWarnings("unchecked")
	private static Res events(Req q) {
		long d = Long.parseLong(q.need("d"));
		StringBuilder x = new StringBuilder("<events><item>" + el("title", "EARS events") + el("period", "d=" + d) + "</item>");
		for (Map<String, Object> e : list(ADMIN, "events"))
			if (day(e) == d) {
				x.append("<item>").append(el("title", e.get("title"))).append(el("location", e.get("location"))).append(el("period", e.get("period")));
				for (Object sid : (List<Object>) e.get("students")) x.append(el("s", who(sid)));
				x.append("</item>");
			}
		return xml(x.append("</events>"));
	}

	/** Students of class c away in period p today; the first item is a header, which the client drops. */
	@SuppressWarnings("unchecked")
	private static Res classEvents(Req q) {
		String c = q.need("c");
		int p = Integer.parseInt(q.need("p"));
		StringBuilder x = new StringBuilder("<class><item>" + el("stud", c) + el("period", p) + "</item>");
		for (Map<String, Object> e : list(ADMIN, "events")) {
			String[] range = s(e, "period").split("-");
			if (day(e) != 0 || p < Integer.parseInt(range[0]) || p > Integer.parseInt(range[range.length - 1])) continue;
			for (Object sid : (List<Object>) e.get("students")) {
				Map<String, Object> u = user(String.valueOf(sid));
				if (u != null && s(u, "ClassName").equalsIgnoreCase(c))
					x.append("<item>").append(el("stud", u.get("NameEng"))).append(el("title", e.get("title"))).append(el("period", e.get("period")))
							.append(el("location", e.get("location"))).append("</item>");
			}
		}
		return xml(x.append("</class>"));
	}

	/** Bookings of room rm on day d, where d is days from today plus 2. */
	private static Res bookings(Req q) {
		long day = Long.parseLong(q.need("d")) - 2;
		String rm = q.need("rm");
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> b : list(ADMIN, "bookings"))
			if (day(b) == day && s(b, "room").equals(rm)) found.add(b);
		found.sort(Comparator.comparing(b -> Integer.valueOf(s(b, "period"))));
		StringBuilder x = new StringBuilder("<bookings>");
		for (Map<String, Object> b : found) {
			x.append("<item>");
			for (String k : new String[] { "period", "timerange", "teacher", "remark" }) x.append(el(k, b.get(k)));
			x.append("</item>");
		}
		return xml(x.append("</bookings>"));
	}
}
