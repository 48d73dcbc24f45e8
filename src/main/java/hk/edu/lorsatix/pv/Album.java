/*
 * Carries an album between screens in a Parcel: Video's parcel layout followed by one int for the
 * photo count. PJSONHandler fills it from JSON, and PAlbumDetailActivity reads it back from an
 * intent extra.
 */
package hk.edu.lorsatix.pv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo album: a Video (id, title, date, thumbnail) with the number of photos in it.
 */
public class Album extends Video {

    private int count;

    public Album() {
        super();
        setCount(0);
    }

    public Album(Parcel in) {
        super(in);
        // Read after the Video fields, in the order writeToParcel writes them.
        setCount(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(getCount());
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
