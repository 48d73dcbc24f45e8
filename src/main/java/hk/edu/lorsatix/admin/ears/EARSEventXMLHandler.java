/*
 * Parses the server's event XML into a list of EARSEvent objects for a given day offset. The
 * request address is the static url with the offset appended. Each item tag starts a new event,
 * and its child tags fill that event's fields. At the end of the document the first collected
 * entry is dropped.
 */
package hk.edu.lorsatix.admin.ears;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

public class EARSEventXMLHandler extends XMLHandlerVolley<EARSEvent> {

    public static String url = "http://events.example/poller/event.php?d=";

    /**
     * Builds the request from url and days, e.g. days = 3 gives url followed by "3".
     */
    public EARSEventXMLHandler(DoneListener<EARSEvent> doneListener, int days) {
        super(EARSEvent.class, url + days, "ears_event_req", doneListener, false, false);
    }

    @Override
    protected void onStartTag(String localName, EARSEvent current) {
        super.onStartTag(localName, current);
        // Each item start tag creates a fresh EARSEvent, which later callbacks receive as current.
        if(localName.equals("item"))
            createItem(EARSEvent.class);
    }

    @Override
    protected void onText(String localName, EARSEvent current, String text) {
        super.onText(localName, current, text);
        switch(localName) {
            case "title":
                // Text is appended rather than assigned, so a value split across several text
                // callbacks ends up whole. This needs the getters to return a non-null starting
                // string.
                current.setTitle(current.getTitle().concat(text));
                break;
            case "location":
                current.setLocation(current.getLocation().concat(text));
                break;
            case "period":
                current.setPeriod(current.getPeriod().concat(text));
                break;
            case "s":
                // Each s element adds one student, so repeated s tags build the list in document
                // order.
                current.addStudent(text);
                break;
        }
    }

    @Override
    protected void onEndTag(String localName, EARSEvent current) {
        super.onEndTag(localName, current);
        // Adds the finished event to the results only when its item tag closes.
        if(localName.equals("item"))
            addCurrentItem();
    }

    @Override
    protected void onDocumentEnd(String localName, EARSEvent current) {
        super.onDocumentEnd(localName, current);
        getDatas().remove(0); // Drop first data
    }

}
