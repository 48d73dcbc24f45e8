/*
 * Appends the current year to a month-day string marked with 月 and 日, parses it and stores the
 * date on the given Day. A parse failure only prints a trace.
 */
package hk.edu.lorsatix.canteen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BoarderDay {

	public static void setDate(Day d, String date)
	{
		date=date.concat("-"+Calendar.getInstance().get(Calendar.YEAR));
		
		final SimpleDateFormat sdf = new SimpleDateFormat("L'月'd'日'-yyyy",Locale.US);
		
		try
		{
			d.setDate(sdf.parse(date));
		}
		catch(ParseException p)
		{
			p.printStackTrace();
		}
	}
	
}
