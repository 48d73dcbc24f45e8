/*
 * Holds one forum category (an id string, a display name and a topic count) so it can travel
 * through Android Parcels and Bundles, such as the saved list and the intent extras the category
 * screen uses. The parcel constructor reads the fields in the same order writeToParcel writes
 * them, and equality compares ids only.
 */
package hk.edu.lorsatix.forum.cate;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumCate implements Parcelable {
    /**
     * Android uses this to rebuild categories from a Parcel: single items go through the Parcel
     * constructor, and arrays are made empty at the requested size.
     */
    public static final Parcelable.Creator<ForumCate> CREATOR = new Creator<ForumCate>() {

        @Override
        public ForumCate createFromParcel(Parcel source) {
            return new ForumCate(source);
        }

        @Override
        public ForumCate[] newArray(int size) {
            return new ForumCate[size];
        }
    };
    private String id;
    private String name;
    private int topicCount;


    /**
     * Defaults give id "0", an empty name and zero topics, so a category built here has a non-null
     * id and name until a setter changes them.
     */
    public ForumCate() {
        setId("0");
        setName("");
        setTopicCount(0);
    }

    /**
     * Reads id, then name, then count, mirroring writeToParcel; changing one order without the
     * other shifts values into the wrong fields.
     */
    public ForumCate(Parcel parcel) {
        super();
        setId(parcel.readString());
        setName(parcel.readString());
        setTopicCount(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // Categories with the same id are equal even if their names or counts differ; this
        // category's id must be non-null or the call throws.
        return object instanceof ForumCate && getId().equals(((ForumCate) object).getId());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeInt(getTopicCount());
    }
}
