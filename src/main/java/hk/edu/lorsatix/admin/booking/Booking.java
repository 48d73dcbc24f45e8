/*
 * Holds one booked session as four strings (period, time range, teacher, remark) and makes it
 * Parcelable. This lets lists of bookings be saved in and restored from a Bundle. writeToParcel
 * and the Parcel constructor must read and write the fields in the same order.
 */
package hk.edu.lorsatix.admin.booking;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implementation of booking object
 *
 * @see android.os.Parcelable
 */
public class Booking implements Parcelable {
    private String period;
    private String timerange;
    private String teacher;
    private String remark;

    /**
     * Fields start as empty strings, so getters return "" rather than null until a setter is
     * called.
     */
    public Booking() {
        setPeriod("");
        setTimerange("");
        setTeacher("");
        setRemark("");
    }

    /**
     * Reads in the order writeToParcel writes: period, timerange, teacher, remark. Changing either
     * order mixes up the fields.
     */
    public Booking(Parcel in) {
        setPeriod(in.readString());
        setTimerange(in.readString());
        setTeacher(in.readString());
        setRemark(in.readString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    public String getPeriod() {
        return period;
    }

    public String getRemark() {
        return remark;
    }

    public String getTeacher() {
        return teacher;
    }

    public String getTimerange() {
        return timerange;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public void setTimerange(String timerange) {
        this.timerange = timerange;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPeriod());
        dest.writeString(getTimerange());
        dest.writeString(getTeacher());
        dest.writeString(getRemark());
    }

    /**
     * CREATOR is what Bundle.getParcelableArrayList uses to rebuild bookings when a list is
     * restored.
     */
    public static final Creator<Booking> CREATOR = new Creator<Booking>() {
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };
}
