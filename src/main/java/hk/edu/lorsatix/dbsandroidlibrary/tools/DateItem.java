/*
 * Keeps a Date together with a SimpleDateFormat pattern, and formats, parses, compares and parcels
 * that date through the pattern. The pattern constructor stamps the current time. The Parcel
 * constructor rebuilds an item by reading the pattern and then parsing the date string written by
 * writeToParcel, so any detail the pattern does not show is lost in a round trip. compareTo orders
 * later dates first, and equals compares the dates as formatted text.
 */
package hk.edu.lorsatix.dbsandroidlibrary.tools;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import hk.edu.lorsatix.dbsandroidlibrary.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * this is a super class for objects that carry a date.
 **/

public class DateItem implements Parcelable, Comparable<DateItem>
{
    private String fromDateFormat = "";
    private Date date;

    public DateItem(String fromDateFormat)
    {
        date = new Date();
        this.fromDateFormat = fromDateFormat;
    }

    /**
     * Must read in the same order writeToParcel writes: pattern first, then the formatted date. If
     * parsing fails the date stays null, because this constructor sets no default.
     */
    public DateItem(Parcel in) {
        setFromDateFormat(in.readString());
        setDate(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getFromDateFormat());
        dest.writeString(this.getDateStringInFrom());
    }

    public static final Creator<DateItem> CREATOR = new Creator<DateItem>() {
        @Override
        public DateItem createFromParcel(Parcel in) {
            return new DateItem(in);
        }

        @Override
        public DateItem[] newArray(int size) {
            return new DateItem[size];
        }
    };

    // comparable methods
    @Override
    public int compareTo(@NonNull DateItem another)
    {
        // Either date null gives 0. Negating Date.compareTo sorts newer first: Jan 2 against Jan 1
        // gives 1, returned as -1.
        if(this.getDate() != null && another.getDate() != null)
            return this.getDate().compareTo(another.getDate()) * -1;
        else return 0;
    }

    //all get & set methods below
    public Date getDate()
    {
        return this.date;
    }
    public String getDateStringInFrom()
    {
        return new SimpleDateFormat(fromDateFormat, Locale.US).format(this.date);
    }
    public String getFromDateFormat()
    {
        return this.fromDateFormat;
    }
    public String getSimpleDateString()
    {
        return DateFormat.getDateInstance().format(this.date);
    }
    public String getSimpleDateWithTimeString()
    {
        return DateFormat.getDateTimeInstance().format(this.date);
    }
    //return time difference string (e.g 4 days ago)
    public String getTimeDifferenceString(Context context)
    {
        String string = "";
        // Splits the elapsed whole seconds into days and remainders: 90061 s gives days 1, hours
        // 25-24=1, minutes 1501-1500=1, seconds 90061-90060=1, so the days branch wins with no
        // plural suffix.
        int currSeconds = (int)(System.currentTimeMillis() / 1000);
        int dateSeconds = (int)(this.date.getTime()/1000);
        int secondsDifference = currSeconds - dateSeconds;
        int days = (int)TimeUnit.SECONDS.toDays(secondsDifference);
        int hours = (int)(TimeUnit.SECONDS.toHours(secondsDifference) - (days*24));
        int minutes = (int)(TimeUnit.SECONDS.toMinutes(secondsDifference) - (TimeUnit.SECONDS.toHours(secondsDifference)*60));
        int seconds = secondsDifference - (int)(TimeUnit.SECONDS.toMinutes(secondsDifference)*60);
        // Only the largest unit is shown, with a year counted as 365 days and a month as 30, so
        // 400 days gives 1 year. Under 10 seconds, or a future date where every part is negative,
        // gives the justnow string.
        if(days >= 365)
        {
            string = (days / 365) + context.getString(R.string.year) + (days / 365 == 1 ? "" : context.getString(R.string.plural)) + context.getString(R.string.ago);
        }
        else if(days >= 30)
        {
            string = (days / 30) + context.getString(R.string.month) + (days/30 == 1 ? "" : context.getString(R.string.plural)) + context.getString(R.string.ago);
        }
        else if(days >= 1)
        {
            string = (days) + context.getString(R.string.day) + (days == 1 ? "" : context.getString(R.string.plural)) + context.getString(R.string.ago);
        }
        else if(hours >= 1)
        {
            string = (hours) + context.getString(R.string.hour) + (hours == 1 ? "" : context.getString(R.string.plural)) + context.getString(R.string.ago);
        }
        else if(minutes >= 1)
        {
            string = (minutes) + context.getString(R.string.minute) + (minutes == 1 ? "" : context.getString(R.string.plural)) + context.getString(R.string.ago);
        }
        else if(seconds >= 10)
        {
            string = (seconds) + context.getString(R.string.second) + (seconds == 1 ? "" : context.getString(R.string.plural)) + context.getString(R.string.ago);
        }
        else
        {
            string = context.getString(R.string.justnow);
        }
        return string;
    }

    public void setDate(long date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        setDate(calendar.getTime());
    }
    public void setDate(String dateString)
    {
        // Locale.US makes month names in the pattern read as English; on a parse error the trace
        // is printed and the date is left as it was.
        SimpleDateFormat format = new SimpleDateFormat(fromDateFormat, Locale.US);
        try
        {
             Date date = format.parse(dateString);
             setDate(date);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    public void setDate(Date date)
    {
        this.date = date;
    }
    public void setFromDateFormat(String fromDateFormat)
    {
        this.fromDateFormat = fromDateFormat;
    }
    // equals
    @Override
    public boolean equals(Object obj)
    {
        // Items are equal when their dates print the same under each one's own pattern; with "MMM
        // dd yyyy" two times on the same day are equal.
        return (obj instanceof DateItem) && getDateStringInFrom().equals(((DateItem) obj).getDateStringInFrom());
    }
}
