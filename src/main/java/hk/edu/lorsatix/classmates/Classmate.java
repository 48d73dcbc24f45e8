/*
 * A plain record for one classmate, holding a student id, an English name, a Chinese name and a
 * status. It can be written to and read back from a Parcel, so lists of classmates can be kept in
 * saved instance state.
 */
package hk.edu.lorsatix.classmates;

import android.os.Parcel;
import android.os.Parcelable;

public class Classmate implements Parcelable {
	private String sid;
	private String engname;
	private String chiname;
	private String status;

	/**
	 * Starts every field as an empty string, so a default record's getters return empty text
	 * rather than null.
	 */
	public Classmate() {
		setSid("");
		setEngname("");
		setChiname("");
		setStatus("");
	}

	/**
	 * Equality depends on sid alone. Two records with the same sid but different names or status
	 * count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Classmate && ((Classmate) o).getSid().equals(getSid());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getChiname() {
		return chiname;
	}

	public String getEngname() {
		return engname;
	}

	public String getSid() {
		return sid;
	}

	public String getStatus() {
		return status;
	}

	public void setChiname(String chiname) {
		this.chiname = chiname;
	}

	public void setEngname(String engname) {
		this.engname = engname;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Reads in the same order that writeToParcel writes: sid, English name, Chinese name, status.
	 * Changing one order without the other scrambles the fields.
	 */
	public Classmate(Parcel in) {
		setSid(in.readString());
		setEngname(in.readString());
		setChiname(in.readString());
		setStatus(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getSid());
		dest.writeString(getEngname());
		dest.writeString(getChiname());
		dest.writeString(getStatus());
	}

	public static final Parcelable.Creator<Classmate> CREATOR = new Parcelable.Creator<Classmate>() {
		@Override
		public Classmate createFromParcel(Parcel in) {
			return new Classmate(in);
		}

		@Override
		public Classmate[] newArray(int size) {
			return new Classmate[size];
		}
	};
}
