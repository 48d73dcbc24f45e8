/*
 * Holds one remedial resource entry, a dated item with text fields and a YouTube flag, that can
 * travel through an Android Parcel. The no-argument and pattern constructors start every string
 * field as empty. The Parcel constructor and writeToParcel handle the fields in one fixed order,
 * after the parent's own data. CREATOR rebuilds instances from a Parcel, and two entries count as
 * equal when their simple date string and id match.
 */
package hk.edu.lorsatix.remedial;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

/**
 * Special data class for saving remedial items
 *
 */
public class Remedial extends DateItem {

    /**
     * The pattern constructor starts every one of these as an empty string, so a caller can concat
     * onto a getter's result on a fresh object without a null check.
     */
    private String title, id, subject, chapter, grade, lv, link, thumbnail, initial, name;
    private boolean youtube;

    public String getChapter() {
        return chapter;
    }

    public String getGrade() {
        return grade;
    }

    public String getId() {
        return id;
    }

    public String getInitial() {
        return initial;
    }

    public String getLink() {
        return link;
    }

    public String getLv() {
        return lv;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public boolean isYoutube() {
        return youtube;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYoutube(boolean youtube) {
        this.youtube = youtube;
    }

    public Remedial() {
        // Delegates with a timestamp pattern of date, a literal T, time and a numeric zone offset,
        // which the parent receives.
        this("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public Remedial(String pattern) {
        super(pattern);
        setTitle("");
        setId("");
        setSubject("");
        setChapter("");
        setGrade("");
        setLv("");
        setLink("");
        setYoutube(false);
        setThumbnail("");
        setName("");
        setInitial("");
    }

    /**
     * Reads the parent's data first, then these fields in exactly the order writeToParcel writes
     * them; youtube is stored as an int where any nonzero value means true. Changing either order
     * alone shifts every later value.
     */
    public Remedial(Parcel in) {
        super(in);
        setTitle(in.readString());
        setId(in.readString());
        setSubject(in.readString());
        setChapter(in.readString());
        setGrade(in.readString());
        setLv(in.readString());
        setLink(in.readString());
        setYoutube(in.readInt() != 0);
        setThumbnail(in.readString());
        setName(in.readString());
        setInitial(in.readString());
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-Remedial argument gives false; title, link and the other fields take no
        // part in equality.
        return o instanceof Remedial &&
                ((Remedial) o).getSimpleDateString().equals(this.getSimpleDateString()) &&
                ((Remedial) o).getId().equals(this.getId());
    }

    /**
     * Android needs this for Parcelable types; the fragment's getParcelableArrayList relies on it
     * to rebuild saved lists.
     */
    public static final Parcelable.Creator<Remedial> CREATOR = new Parcelable.Creator<Remedial>() {
        @Override
        public Remedial createFromParcel(Parcel source) {
            return new Remedial(source);
        }

        @Override
        public Remedial[] newArray(int size) {
            return new Remedial[size];
        }
    };

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        // The parent writes first, matching super(in) reading first in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(getTitle());
        dest.writeString(getId());
        dest.writeString(getSubject());
        dest.writeString(getChapter());
        dest.writeString(getGrade());
        dest.writeString(getLv());
        dest.writeString(getLink());
        dest.writeInt(isYoutube() ? 1 : 0);
        dest.writeString(getThumbnail());
        dest.writeString(getName());
        dest.writeString(getInitial());
    }
}
