/*
 * Holds a video's title, id and thumbnail on top of DateItem's date. They pass through a Parcel
 * after DateItem's own fields, and Album extends this and appends its count.
 */
package hk.edu.lorsatix.pv;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

/**
 * A video of the school's playlist. Its date is the item's publishedAt, e.g. "2015-06-16T08:31:41Z".
 */
public class Video extends DateItem {

    private String title, id, thumbnail;

    public Video() {
        // The pattern is handed to DateItem for the publishedAt string; X accepts an ISO 8601 zone
        // such as Z.
        super("yyyy-MM-dd'T'HH:mm:ssX");
        setTitle("");
        setId("");
        setThumbnail("");
    }

    public Video(Parcel in) {
        super(in);
        // Read in the order writeToParcel writes them: title, id, thumbnail.
        setTitle(in.readString());
        setId(in.readString());
        setThumbnail(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getTitle());
        dest.writeString(getId());
        dest.writeString(getThumbnail());
    }

    /**
     * Items of the same kind with the same id are the same video (or album).
     */
    @Override
    public boolean equals(Object obj) {
        // Comparing getClass rather than using instanceof keeps a Video "a1" and an Album "a1"
        // unequal.
        return obj != null && obj.getClass() == getClass() && ((Video) obj).getId().equals(getId());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
