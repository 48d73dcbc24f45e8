/*
 * Holds one calendar event: start and end dates, a title and a holiday flag. Dates are read from
 * and parcelled as US "MM/dd/yyyy" strings but displayed in the default locale format. Setting the
 * start date also sets DateItem's date.
 */
package hk.edu.lorsatix.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Day extends DateItem {
    public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
        @Override public Day createFromParcel(Parcel parcel) {
            return new Day(parcel);
        }

        @Override public Day[] newArray(int i) {
            return new Day[i];
        }
    };

    private Date startDate, endDate;
    private String title;
    private boolean holiday;

    public Day() {
        super("");
        setStartDate(new Date());
        setEndDate(new Date());
        setTitle("");
        setHoliday(false);
    }

    public Day(Parcel parcel) {
        super(parcel);
        setStartDate(parcel.readString());
        setEndDate(parcel.readString());
        setTitle(parcel.readString());
        // The holiday flag is stored inverted: writeToParcel writes 0 for true, and this reads 0
        // back as true.
        setHoliday(parcel.readInt() == 0);
    }

    /**
     * The holiday flag is not compared. Dates are compared through their formatted strings, so
     * only the calendar date counts, not the time.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Day && ((Day) o).getStartDateString().equals(getStartDateString()) && ((Day) o).getEndDateString().equals(getEndDateString()) && ((Day) o).getTitle().equals(getTitle());
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEndDateString() {
        return DateFormat.getDateInstance().format(getEndDate());
    }

    public String getEndDateStringInOriginal() {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(getEndDate());
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartDateString() {
        return DateFormat.getDateInstance().format(getStartDate());
    }

    public String getStartDateStringInOriginal() {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(getStartDate());
    }

    public String getTitle() {
        return title;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public boolean isOneDay() {
        // Dates parsed from "MM/dd/yyyy" fall at midnight, so equal times mean the event starts
        // and ends on the same day.
        return getStartDate().compareTo(getEndDate()) == 0;
    }

    /**
     * A string that fails to parse is only logged, and the previous end date stays in place.
     */
    public void setEndDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        try {
            setEndDate(simpleDateFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEndDate(Date date) {
        this.endDate = date;
    }

    public void setHoliday(boolean holiday) {
        this.holiday = holiday;
    }

    public void setStartDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        try {
            setStartDate(simpleDateFormat.parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStartDate(Date date) {
        this.startDate = date;
        // Keeps DateItem's date in step with the start date.
        setDate(date);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Dates go out in the same "MM/dd/yyyy" form the string setters parse, so the time of day
        // is dropped.
        parcel.writeString(getStartDateStringInOriginal());
        parcel.writeString(getEndDateStringInOriginal());
        parcel.writeString(getTitle());
        parcel.writeInt(isHoliday() ? 0 : 1);
    }
}
