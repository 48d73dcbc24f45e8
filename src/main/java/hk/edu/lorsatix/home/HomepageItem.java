/*
 * Holds one homepage entry: title, HTML content, id, header image and attachment file names, on
 * top of the date kept by DateItem. It travels between activities as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order. Two items count as
 * equal when their date string and title match.
 */
package hk.edu.lorsatix.home;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomepageItem extends DateItem {
	
	private String title, content, id, image;
	private ArrayList<String> attachments;
	
	/**
	 * Every field starts non-null, so callers can call equals or size on them without checks.
	 */
	public HomepageItem() {
		super("yyyy-MM-dd'T'HH:mm:ssZ");
		this.setTitle("");
		this.setContent("");
		this.setId("");
		this.setAttachments(new ArrayList<String>());
		this.setImage("");
	}
	
	public HomepageItem(Parcel in) {
		// Reads the DateItem fields first, then title, content, id, attachments and image, in
		// exactly the order writeToParcel writes them; any mismatch would shift every later value.
		super(in);
		this.setTitle(in.readString());
		this.setContent(in.readString());
		this.setId(in.readString());
		this.setAttachments(new ArrayList<String>());
		in.readStringList(this.getAttachments());
		this.setImage(in.readString());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(this.getTitle());
		dest.writeString(this.getContent());
		dest.writeString(this.getId());
		dest.writeStringList(this.getAttachments());
		dest.writeString(this.getImage());
	}
	
	public void addAttachment(String file) {
		// The file is silently dropped if setAttachments was given null.
		if (this.getAttachments() != null) {
			this.getAttachments().add(file);
		}
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setAttachments(ArrayList<String> attachments) {
		this.attachments = attachments;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getId() {
		return id;
	}
	
	public ArrayList<String> getAttachments() {
		return attachments;
	}
	
	public String getImage() {
		return image;
	}
	
	public ArrayList<Map<String, String>> getAttachmentsInMap() {
		ArrayList<Map<String, String>> list = new ArrayList<>();
		// Wraps each file name in its own map under "att", the row form SimpleAdapter reads; a
		// null list throws here.
		for (String file : attachments) {
			Map<String, String> m = new HashMap<>();
			m.put("att", file);
			list.add(m);
		}
		return list;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Content, id, image and attachments take no part, so two items with the same date and
		// title are equal even if their bodies differ.
		return (obj instanceof HomepageItem)
				&& ((HomepageItem)obj).getSimpleDateString().equals(this.getSimpleDateString())
				&& ((HomepageItem)obj).getTitle().equals(this.getTitle());
	}
	
	public static final Parcelable.Creator<HomepageItem> CREATOR
			= new Parcelable.Creator<HomepageItem>() {
		@Override
		public HomepageItem createFromParcel(Parcel in) {
			return new HomepageItem(in);
		}
		
		@Override
		public HomepageItem[] newArray(int size) {
			return new HomepageItem[size];
		}
	};
}
