/*
 * Holds one news entry: four strings (title, sub, poptitle, popsub) on top of the date handling
 * inherited from DateItem. It is Parcelable so entries can be passed between Android components.
 * The parcel constructor reads the strings in the same order that writeToParcel writes them, each
 * after the superclass has handled its own part. Two entries count as equal when their formatted
 * date strings and titles match.
 */
package hk.edu.lorsatix.news;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

public class News extends DateItem {
  private String title;
  private String sub;

  private String poptitle;
  private String popsub;

  /**
   * Parcelable needs this CREATOR; it rebuilds each entry through the parcel constructor.
   */
  public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
    public News createFromParcel(Parcel parcel) {
      return new News(parcel);
    }

    public News[] newArray(int size) {
      return new News[size];
    }
  };

  /**
   * Fields start as empty strings, not null, because NewsXMLHandler appends text chunks onto them
   * with concat. The pattern given to DateItem is day/month/year.
   */
  public News() {
    super("dd/MM/yyyy");
    setTitle("");
    setSub("");
    setPoptitle("");
    setPopsub("");
  }

  /**
   * The reads must match the writes in writeToParcel: superclass data first, then title, sub,
   * poptitle and popsub. If the order differs, values land in the wrong fields.
   */
  public News(Parcel parcel) {
    super(parcel);
    setTitle(parcel.readString());
    setSub(parcel.readString());
    setPoptitle(parcel.readString());
    setPopsub(parcel.readString());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof News)) {
      return false;
    }
    // Only the date string and title are compared, so two entries that differ only in sub,
    // poptitle or popsub are equal.
    return ((News) obj).getSimpleDateString().equals(this.getSimpleDateString()) && ((News) obj).getTitle().equals(this.getTitle());
  }

  public String getPopsub() {
    return popsub;
  }

  public String getPoptitle() {
    return poptitle;
  }

  public String getSub() {
    return sub;
  }

  public String getTitle() {
    return title;
  }

  public void setPopsub(String popsub) {
    this.popsub = popsub;
  }

  public void setPoptitle(String poptitle) {
    this.poptitle = poptitle;
  }

  public void setSub(String sub) {
    this.sub = sub;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public void writeToParcel(Parcel dst, int flags) {
    super.writeToParcel(dst, flags);
    dst.writeString(getTitle());
    dst.writeString(getSub());
    dst.writeString(getPoptitle());
    dst.writeString(getPopsub());
  }
}
