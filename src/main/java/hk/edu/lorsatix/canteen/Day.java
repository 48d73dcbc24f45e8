/*
 * Holds one day's title, subtitle and food list on top of a DateItem date. It parcels these fields
 * so day lists can travel between screens, and it derives the date from the title whenever the
 * title is set. Two Days are equal when their title (subtitle) strings match.
 */
package hk.edu.lorsatix.canteen;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

import java.util.ArrayList;
import java.util.Calendar;

public class Day extends DateItem {
	private String title;
	private String subtitle;
	private ArrayList<String> foods;
	
	public Day()
	{
		super("d-MMM-yyyy");
		setTitle("");
		setSubtitle("");
		setFoods(new ArrayList<String>());
	}
	
	public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
		public Day createFromParcel(Parcel in) {
			return new Day(in);
		}

		public Day[] newArray(int size) {
			return new Day[size];
		}
	};
	
	/**
	 * Reads fields in the same order writeToParcel writes them: the superclass data, then title,
	 * subtitle and foods.
	 */
	public Day(Parcel in) {
		super(in);
		setTitle(in.readString());
		setSubtitle(in.readString());
		setFoods(new ArrayList<String>());
		in.readStringList(getFoods());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(getTitle());
		dest.writeString(getSubtitle());
		dest.writeStringList(getFoods());
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public String getFullTitle()
	{
		return getTitle() + " (" + getSubtitle() + ")";
	}

	public ArrayList<String> getFoods() {
		return foods;
	}


	public void setTitle(String title) {
		// Titles containing 月 switch to the 月/日 format instead of the constructor's d-MMM-yyyy
		// one.
		if(title.contains("月")){
			setTitleBoarder(title);
            return;
		}
		
		this.title = title;
		
		// The current year is appended to fit the d-MMM-yyyy pattern passed to the constructor;
		// for example, title 5-Mar becomes 5-Mar- plus the year.
		setDate(title+"-"+Calendar.getInstance().get(Calendar.YEAR));
	}

	public void setTitleBoarder(String title) {
		this.title = title;
		setFromDateFormat("M'月'd'日'");
		BoarderDay.setDate(this, title+"-"+Calendar.getInstance().get(Calendar.YEAR));
	}
	
	public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
	}
	
	public void addFood(String item)
	{
		getFoods().add(item);
	}
	
	public void setFoods(ArrayList<String> foods) {
        this.foods = foods;
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Day))
			return false;
		
		Day d=(Day) o;
		
		return d.getFullTitle().equals(getFullTitle());
	}
}
