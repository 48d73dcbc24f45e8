/*
 * Builds a request for the bookings of one day and one room, and turns the XML reply into Booking
 * objects. Each opening "item" tag starts a new Booking. Text inside period, timerange, teacher
 * and remark is appended to that Booking's matching field. The closing "item" tag adds the Booking
 * to the collected results that go to the done listener.
 */
package hk.edu.lorsatix.admin.booking;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

public class BookingXMLHandler extends XMLHandlerVolley<Booking>
{
	public static String url = "http://eclass.example/help/eclass_tt.php?d=";

	public BookingXMLHandler(DoneListener<Booking> doneListener,
			int day, int room)
	{
		// The day and room go straight into the query string: day 3 and room 12 give url +
		// "3&rm=12".
		super(Booking.class, url + day + "&rm=" + room, "booking_req",
				doneListener, false, false);
	}

	@Override
	protected void onStartTag(String localName, Booking currentData)
	{
		super.onStartTag(localName, currentData);

		if (localName.equals("item"))
			createItem(Booking.class);
	}

	@Override
	protected void onText(String localName, Booking currentData,
			String appendText)
	{
		super.onText(localName, currentData, appendText);

		switch (localName)
		{
		case "period":
			// Text for one tag can arrive over several callbacks, so each chunk is appended rather
			// than assigned.
			currentData.setPeriod(currentData.getPeriod().concat(appendText));
			break;
		case "timerange":
			currentData.setTimerange(currentData.getTimerange().concat(
					appendText));
			break;
		case "teacher":
			currentData.setTeacher(currentData.getTeacher().concat(appendText));
			break;
		case "remark":
			currentData.setRemark(currentData.getRemark().concat(appendText));
			break;
		}
	}

	@Override
	protected void onEndTag(String localName, Booking currentData)
	{
		super.onEndTag(localName, currentData);

		if (localName.equals("item"))
			addCurrentItem();
	}
}
