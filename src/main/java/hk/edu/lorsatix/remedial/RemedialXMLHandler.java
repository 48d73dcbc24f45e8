/*
 * Parses the remedial XML feed into Remedial objects through the callbacks of its Volley-based XML
 * base class, with the grade, level and subject filters added to the request URL as query
 * parameters. An opening item tag creates a new entry and element text fills its fields. The
 * closing item tag sets the thumbnail and adds the entry through addCurrentItem.
 */
package hk.edu.lorsatix.remedial;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

/**
 * Remedial XML handler class
 *
 */
public class RemedialXMLHandler extends XMLHandlerVolley {

	public static String url = "http://cl.school.example/academicSupport/api/v2.1/get.php?type=xml";

	public RemedialXMLHandler(DoneListener<Remedial> listener, String grade, String level, String subject) {
		// Filter values are appended to the URL as they are, after the fixed type parameter.
		super(Remedial.class, url + "&grade=" + grade + "&level=" + level + "&subject=" + subject,
                "remedial_req", listener, false, false);
	}

    protected void handleItemEnd(String endtag, Remedial item) {
        super.onEndTag(endtag, item);
		// A YouTube entry's link holds the text of its youtube element, which is placed into the
		// thumbnail image URL; every other entry gets the fixed PDF icon.
		if (endtag.equals("item")) {
            if(item.isYoutube()) {
                item.setThumbnail("http://i1.ytimg.com/vi/" + item.getLink() + "/0.jpg");
            } else {
                item.setThumbnail("http://cl.school.example/res/image/pdf.png");
            }
            addCurrentItem();
		}
    }

	/**
	 * Runs on start tags. An opening "item" starts a fresh Remedial that the following text fills.
	 */
	protected void handleItemStart(String starttag, Remedial item) {
        super.onStartTag(starttag, item);
		if (starttag.equals("item")) {
			createItem(Remedial.class);
		}
	}

	protected void handleElementText(String currentTag, Remedial item, String string) {
        super.onText(currentTag, item, string);
		// Most fields append, so an element whose text arrives in several callbacks is joined.
		// link and youtube replace the link instead, and youtube also sets the flag. Tags not
		// listed are ignored.
		switch(currentTag) {
			case "title":
				item.setTitle(item.getTitle().concat(string));
				break;
			case "id":
				item.setId(item.getId().concat(string));
				break;
			case "subject":
				item.setSubject(item.getSubject().concat(string));
				break;
            case "ch":
                item.setChapter(item.getChapter().concat(string));
                break;
            case "grade":
                item.setGrade(item.getGrade().concat(string));
                break;
            case "lv":
                item.setLv(item.getLv().concat(string));
                break;
            case "youtube":
				item.setLink(string);
				item.setYoutube(true);
				break;
			case "link":
				item.setLink(string);
				break;
            case "initial":
                item.setInitial(item.getInitial().concat(string));
                break;
            case "name":
                item.setName(item.getName().concat(string));
                break;
			case "time":
                item.setDate(string);
				break;
		}
	}

	/**
	 * These overrides cast the base class's Object item to Remedial and pass it on to the typed
	 * handlers above.
	 */
	@Override
	protected void onEndTag(String endtag, Object item) {
		handleItemEnd(endtag, (Remedial) item);
	}

	@Override
	protected void onText(String currentTag, Object item, String string) {
		handleElementText(currentTag, (Remedial) item, string);
	}

	@Override
	protected void onStartTag(String starttag, Object item) {
		handleItemStart(starttag, (Remedial) item);
	}

}
