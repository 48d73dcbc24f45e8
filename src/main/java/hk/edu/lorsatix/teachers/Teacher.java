/*
 * Holds a teacher's name and initials and carries them across a Parcel, and its identity rests on
 * the initials alone. The Parcel constructor reads fields in the same order writeToParcel writes
 * them, name then initials. CREATOR rebuilds instances from that stream.
 */
package hk.edu.lorsatix.teachers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of staff: English name and initials.
 */
public class Teacher implements Parcelable {
    private String name;
    private String init;

    /**
     * Empty strings here let a teacher built this way be compared and hashed without a null
     * initials field.
     */
    public Teacher() {
        setName("");
        setInit("");
    }

    /**
     * Must read in writeToParcel's order; swapping either side would swap name and initials on the
     * restored copy.
     */
    public Teacher(Parcel in) {
        setName(in.readString());
        setInit(in.readString());
    }

    /**
     * Same initials, same teacher: the search compares restored copies with the listed ones.
     */
    @Override
    public boolean equals(Object o) {
        // The name is ignored, so two teachers with equal initials but different names count as
        // equal.
        return o instanceof Teacher && ((Teacher) o).getInit().equals(getInit());
    }

    @Override
    public int hashCode() {
        // Hashing the initials alone keeps hashCode consistent with equals for hash-based
        // collections.
        return getInit().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getInit() {
        return init;
    }

    public String getName() {
        return name;
    }

    public void setInit(String init) {
        this.init = init;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getInit());
    }

    /**
     * The Parcelable framework looks up this field to rebuild teachers and arrays of them.
     */
    public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };
}
