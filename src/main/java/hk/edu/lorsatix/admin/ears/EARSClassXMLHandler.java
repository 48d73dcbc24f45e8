/*
 * Builds the request for one class's students in one lesson and turns the XML reply into
 * EARSClassStudent objects. Each opening "item" tag starts a new object. Text in stud, title,
 * period and location is appended to its name, event, period and location, and the closing "item"
 * tag adds the object to the collected list. When the document ends, the first collected entry is
 * removed.
 */
package hk.edu.lorsatix.admin.ears;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

public class EARSClassXMLHandler extends XMLHandlerVolley<EARSClassStudent>
{
	public static String url = "http://m-poll.example/poller/class.php?c=";

	public EARSClassXMLHandler(
			DoneListener<EARSClassStudent> doneListener,
			String className, int period)
	{
		// The class name and lesson go straight into the query string: "G10D" and lesson 3 give
		// url + "G10D&p=3".
		super(EARSClassStudent.class, url + className + "&p=" + period,
				"ears_class_req", doneListener, false, false);
	}

	@Override
	protected void onStartTag(String localName,
			EARSClassStudent currentData)
	{
		super.onStartTag(localName, currentData);

		if (localName.equals("item"))
			createItem(EARSClassStudent.class);
	}

	@Override
	protected void onText(String localName,
			EARSClassStudent currentData, String appendText)
	{
		super.onText(localName, currentData, appendText);

		switch (localName)
		{
		// Tag names differ from field names: "stud" fills the name and "title" fills the event.
		case "stud":
			currentData.setName(currentData.getName().concat(appendText));
			break;
		case "title":
			currentData.setEvent(currentData.getEvent().concat(appendText));
			break;
		case "period":
			currentData.setPeriod(currentData.getPeriod().concat(appendText));
			break;
		case "location":
			currentData.setLocation(currentData.getLocation().concat(
					appendText));
			break;
		}
	}

	@Override
	protected void onEndTag(String localName,
			EARSClassStudent currentData)
	{
		super.onEndTag(localName, currentData);

		if (localName.equals("item"))
			addCurrentItem();
	}
	
	@Override
	protected void onDocumentEnd(String localName,
			EARSClassStudent currentData)
	{
		// The base class's end-of-document handling runs first, and only then is the list trimmed.
		super.onDocumentEnd(localName, currentData);

		// drop the first collected entry
		getDatas().remove(0);
	}
}
