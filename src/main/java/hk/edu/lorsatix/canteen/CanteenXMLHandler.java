/*
 * Parses one canteen's XML feed into Day objects. The feed address is the base url plus which plus
 * .xml, under the request tag canteen_<which>_req; for example, which 2 reads canteen2.xml. Each
 * hook runs the superclass step before its own handling.
 */
package hk.edu.lorsatix.canteen;

import hk.edu.lorsatix.dbsandroidlibrary.tools.XMLHandlerVolley;

public class CanteenXMLHandler extends XMLHandlerVolley<Day>{
	public static String url = "http://canteen.example/iphone/canteen/canteen";
	
	public CanteenXMLHandler(XMLHandlerVolley.DoneListener<Day> dl, boolean allowCache, boolean forceServerDownload, int which) {
		super(Day.class, url+which+".xml", "canteen_"+which+"_req", dl, allowCache, forceServerDownload);
	}

	@Override
	protected void onStartTag(String tag, Day current) {
		handleItemStart(tag, current);
	}

	@Override
	protected void onText(String tag, Day current, String text) {
		readElementText(tag, current, text);
	}

	@Override
	protected void onEndTag(String tag, Day current) {
		flushItem(tag, current);
	}

	protected void handleItemStart(String tag, Day current)
	{
		super.onStartTag(tag, current);
		// Both item and canteen start tags begin a new Day.
		if(tag.equals("item") || tag.equals("canteen"))
		{
			createItem(Day.class);
		}
	}
	
	protected void readElementText(String tag, Day current, String text)
	{
		super.onText(tag, current, text);
		switch(tag)
		{
		case "title":
			// Text is appended rather than set, so several text callbacks for one title are
			// joined.
			current.setTitle(current.getTitle().concat(text));
			break;
		case "subtitle":
			current.setSubtitle(current.getSubtitle().concat(text));
			break;
		// Each m, stitle or s element adds its text as a separate food.
		case "m":
		case "stitle":
		case "s":
			current.addFood(text);
			break;
		}
	}
	
	protected void flushItem(String tag, Day current)
	{
		super.onEndTag(tag, current);
		// Only keep items that actually list some food
		if(tag.equals("item"))
			if(current.getFoods().size()>0)
				addCurrentItem();
	}
}
