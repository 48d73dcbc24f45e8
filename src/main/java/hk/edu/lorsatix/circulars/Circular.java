/*
 * Holds one circular's title and link on top of a date handled by the superclass with the "MMMM dd
 * yyyy" pattern. It writes all three to an Android Parcel and reads them back, so lists of
 * circulars can be kept in saved instance state.
 */
package hk.edu.lorsatix.circulars;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

public class Circular extends DateItem {
	private String title;
	private String link;

	/**
	 * Both fields start as empty strings because the feed handler builds them by appending text
	 * pieces with concat.
	 */
	public Circular() {
		super("MMMM dd yyyy");
		setTitle("");
		setLink("");
	}

	/**
	 * Two circulars are equal when both their formatted date and their title match, and the link
	 * is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Circular && ((Circular) o).getSimpleDateString().equals(getSimpleDateString()) && ((Circular) o).getTitle().equals(getTitle());
	}

	public String getLink() {
		return link;
	}

	public String getTitle() {
		return title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Reads the superclass fields first, then the title, then the link. This is the order
	 * writeToParcel writes them, so changing one without the other mixes up the fields.
	 */
	public Circular(Parcel in) {
		super(in);
		setTitle(in.readString());
		setLink(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(getTitle());
		dest.writeString(getLink());
	}

	public static final Parcelable.Creator<Circular> CREATOR = new Parcelable.Creator<Circular>() {
		@Override
		public Circular createFromParcel(Parcel in) {
			return new Circular(in);
		}

		@Override
		public Circular[] newArray(int size) {
			return new Circular[size];
		}
	};
}
