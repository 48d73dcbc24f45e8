/*
 * Holds one row of a class's lesson list: a student's name, event, lesson and location, all as
 * strings. It is Parcelable so EARSClassDetailFragment can store a whole list in its saved state.
 * The no-argument constructor starts every field empty so the XML handler can append text to them.
 */
package hk.edu.lorsatix.admin.ears;

import android.os.Parcel;
import android.os.Parcelable;

public class EARSClassStudent implements Parcelable
{
	private String name;
	private String event;
	private String period;
	private String location;

	/**
	 * Fields start as empty strings, not null, so EARSClassXMLHandler can call concat on them.
	 */
	public EARSClassStudent()
	{
		setName("");
		setEvent("");
		setPeriod("");
		setLocation("");
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them: name, event, period, location.
	 * Changing one order without the other would mix up the fields.
	 */
	public EARSClassStudent(Parcel parcel)
	{
		setName(parcel.readString());
		setEvent(parcel.readString());
		setPeriod(parcel.readString());
		setLocation(parcel.readString());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getEvent()
	{
		return event;
	}

	public String getLocation()
	{
		return location;
	}

	public String getName()
	{
		return name;
	}

	public String getPeriod()
	{
		return period;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPeriod(String period)
	{
		this.period = period;
	}

	@Override
	public void writeToParcel(Parcel out, int flag)
	{
		out.writeString(getName());
		out.writeString(getEvent());
		out.writeString(getPeriod());
		out.writeString(getLocation());
	}

	/**
	 * Android uses this creator to rebuild objects read from a parcel, such as the list restored
	 * by getParcelableArrayList.
	 */
	public static final Parcelable.Creator<EARSClassStudent> CREATOR = new Parcelable.Creator<EARSClassStudent>()
	{
		public EARSClassStudent createFromParcel(Parcel in)
		{
			return new EARSClassStudent(in);
		}

		public EARSClassStudent[] newArray(int size)
		{
			return new EARSClassStudent[size];
		}
	};
}
