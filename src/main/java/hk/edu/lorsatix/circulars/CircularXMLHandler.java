/*
 * Turns the circulars feed into Circular objects. The base class calls the Object-typed
 * onStartTag, onText and onEndTag, and each of these casts the item and passes it to the matching
 * typed handle method. An "a" element starts a new item, and text under "t", "d" and "l" fills in
 * the title, date and link. When "a" closes, the link is rewritten and the item is added to the
 * results.
 */
package hk.edu.lorsatix.circulars;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

import java.net.URLDecoder;

public class CircularXMLHandler extends XMLHandlerVolley {
	public static String url = "http://www.school.example/circulars/rss.php";

	public CircularXMLHandler(DoneListener<Circular> doneListener, boolean fromCache, boolean shouldCache) {
		super(Circular.class, url, "circulars_req", doneListener, fromCache, shouldCache);
	}

	/**
	 * Calls the base class's own onStartTag rather than the override, which would route straight
	 * back here.
	 */
	protected void handleItemStart(String tag, Circular item) {
		super.onStartTag(tag, item);
		if (tag.equals("a"))
			createItem(Circular.class);
	}

	/**
	 * Title and link are appended rather than set, because text for one tag can arrive in several
	 * pieces. The date is set outright.
	 */
	protected void handleText(String tag, Circular item, String value) {
		super.onText(tag, item, value);
		switch (tag) {
		case "t":
			item.setTitle(item.getTitle().concat(value));
			break;
		case "d":
			item.setDate(value);
			break;
		case "l":
			item.setLink(item.getLink().concat(value));
			break;
		}
	}

	@Override
	protected void onEndTag(String tag, Object item) {
		handleItemEnd(tag, (Circular) item);
	}

	@Override
	protected void onText(String tag, Object item, String value) {
		handleText(tag, (Circular) item, value);
	}

	protected void handleItemEnd(String tag, Circular item) {
		super.onEndTag(tag, item);
		if (tag.equals("a")) {
			try {
				// Take the target after "?url=" and decode everything before its last encoded slash
				String link = item.getLink().substring(item.getLink().indexOf("?url=") + 5).replace("+", "%20");
				int indexOfSlash = link.lastIndexOf("%2F");
				// For "x?url=a%2Fb+c%2Fd.pdf", the part after "?url=" becomes "a%2Fb%20c%2Fd.pdf".
				// Everything before the last "%2F" decodes to "a/b c", and the result is "a/b
				// c/d.pdf" with the last segment left encoded. If there is no "%2F", substring
				// throws, the exception is caught, and the link stays as it was read.
				String newLink = URLDecoder.decode(link.substring(0, indexOfSlash), "UTF-8") + "/" + link.substring(indexOfSlash + 3);
				item.setLink(newLink);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even when the rewrite failed, so the item is still listed with its raw link.
			addCurrentItem();
		}
	}

	@Override
	protected void onStartTag(String tag, Object item) {
		handleItemStart(tag, (Circular) item);
	}
}
