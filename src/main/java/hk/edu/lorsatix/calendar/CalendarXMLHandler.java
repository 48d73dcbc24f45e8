/*
 * Parses the raw calendar resource into Day objects through the XMLHandler callbacks. Each event
 * element opens a Day, the text of its start, end, desc and holi children fills it, and closing
 * the event adds it to the results.
 */
package hk.edu.lorsatix.calendar;

import android.content.Context;

import hk.edu.lorsatix.R;
import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandler;

public class CalendarXMLHandler extends XMLHandler<Day> {
    public CalendarXMLHandler(Context context) {
        super(Day.class, context, R.raw.calendar);
    }

    @Override
    protected void onStartElement() {
        if (currTag.equals("event")) {
            createItem(Day.class);
        }
    }

    @Override
    protected void onText(String str) {
        switch (currTag) {
            case "start": currItem.setStartDate(str); break;
            case "end": currItem.setEndDate(str); break;
            // Description text is appended, so text delivered in several pieces joins into one
            // title.
            case "desc": currItem.setTitle(currItem.getTitle().concat(str)); break;
            case "holi":
                // Once true, the holiday flag stays true; it is set when the text contains "Y".
                if (!currItem.isHoliday()) {
                    currItem.setHoliday(str.contains("Y"));
                } break;
        }
    }

    @Override
    protected void onEndElement() {
        if (currTag.equals("event")) {
            addCurrentItem();
        }
    }
}
