/*
 * Part of the stand-in school server (see SchoolServer): canteen menus (one feed per tab, dated
 * days in the "17-Dec" form or the boarders' "12月17日" form) and the remedial resources API with
 * its downloads.
 */
package stubserver;

import static stubserver.SchoolServer.*;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.*;

final class Menus {
	private static final Map<String, Object> MENUS = data("menus.json");
	private static final String[] WEEKDAYS_CHI = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

	private Menus() {
	}

	static void register() {
		route("canteen.example", "/iphone/canteen/*", Menus::canteen);
		route("cl.school.example", "/academicSupport/api/v2.1/get.php", Menus::remedial);
		route("cl.school.example", "/remedial/resources/*", Menus::resource);
		route("cl.school.example", "/res/image/pdf.png", q -> png("#e53935", 96, 96));
	}

	/** canteenN.xml: the menu of tab N, one item per day with title, subtitle and foods (m, or stitle and s). */
	@SuppressWarnings("unchecked")
	private static Res canteen(Req q) {
		String name = q.path.substring(q.path.lastIndexOf('/') + 1);
		List<Map<String, Object>> tabs = list(MENUS, "canteen");
		int n = name.matches("canteen\\d+\\.xml") ? Integer.parseInt(name.replaceAll("\\D", "")) : -1;
		if (n < 0 || n >= tabs.size()) throw new Fail(404, "no such menu: " + name);
		boolean boarder = s(tabs.get(n), "form").equals("boarder");
		StringBuilder x = new StringBuilder("<canteen>");
		for (Map<String, Object> d : list(tabs.get(n), "days")) {
			LocalDateTime t = at(d);
			x.append("<item>").append(el("title", boarder ? t.getMonthValue() + "月" + t.getDayOfMonth() + "日" : fmt(t, "d-MMM")))
					.append(el("subtitle", boarder ? WEEKDAYS_CHI[t.getDayOfWeek().ordinal()] : fmt(t, "EEEE")));
			if (boarder) {
				for (List<Object> section : (List<List<Object>>) d.get("sections")) {
					x.append(el("stitle", section.get(0)));
					for (Object food : section.subList(1, section.size())) x.append(el("s", food));
				}
			} else {
				for (Object food : (List<Object>) d.get("m")) x.append(el("m", food));
			}
			x.append("</item>");
		}
		return xml(x.append("</canteen>"));
	}

	/** get.php?type=xml&grade=&level=&subject= (an empty value or "all" matches everything). */
	private static Res remedial(Req q) {
		StringBuilder x = new StringBuilder("<remedial>");
		for (Map<String, Object> r : list(MENUS, "remedial")) {
			if (!matches(q.p("grade"), r, "grade") || !matches(q.p("level"), r, "lv") || !matches(q.p("subject"), r, "subject")) continue;
			x.append("<item>");
			for (String k : new String[] { "id", "title", "subject", "ch", "grade", "lv", "youtube", "link", "initial", "name" })
				if (r.get(k) != null) x.append(el(k, r.get(k)));
			x.append(el("time", fmt(at(r), "yyyy-MM-dd'T'HH:mm:ssZ"))).append("</item>");
		}
		return xml(x.append("</remedial>"));
	}

	private static boolean matches(String wanted, Map<String, Object> r, String key) {
		return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase("all") || wanted.equalsIgnoreCase(s(r, key));
	}

	static boolean isRemedialVideo(String id) {
		return find(list(MENUS, "remedial"), "youtube", id) != null;
	}

	private static Res resource(Req q) {
		String link = URLDecoder.decode(q.path.substring("/remedial/resources/".length()).replace("+", "%2B"), StandardCharsets.UTF_8);
		Map<String, Object> r = find(list(MENUS, "remedial"), "link", link);
		if (r == null) throw new Fail(404, "no such resource: " + link);
		return file(link, "%PDF-1.1\n% " + s(r, "title") + " (" + s(r, "ch") + ", level " + s(r, "lv") + ") by " + s(r, "name") + "\n%%EOF\n");
	}
}
