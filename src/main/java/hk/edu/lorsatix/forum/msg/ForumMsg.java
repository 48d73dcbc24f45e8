package hk.edu.lorsatix.forum.msg;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

/**
 * The ForumMsg class represents a forum message object
 */
public class ForumMsg extends DateItem {
	public static final Parcelable.Creator<ForumMsg> CREATOR = new Parcelable.Creator<ForumMsg>() {
		public ForumMsg createFromParcel(Parcel in) {
			return new ForumMsg(in);
		}

		public ForumMsg[] newArray(int size) {
			return new ForumMsg[size];
		}
	};
	private String id, msg, sid, name, className, anon, imgLink;

	/**
	 * Construct a ForumMsg class. It constructs with all empty contents
	 */
	public ForumMsg() {
		super("yyyy-MM-dd HH:mm:ss");
		setId("0");
		setSid("0");
		setName("");
		setClassName("");
		setMsg("");
		setAnon("");
		setImgLink("");
	}

	/**
	 * Construct a ForumMsg class with a parcel object
	 * 
	 * @param in
	 *            a parcelable forum message object
	 */
	public ForumMsg(Parcel in) {
		super(in);
		setId(in.readString());
		setSid(in.readString());
		setName(in.readString());
		setClassName(in.readString());
		setMsg(in.readString());
		setAnon(in.readString());
		setImgLink(in.readString());
	}

	/**
	 * Construct a ForumMsg class with given information
	 * 
	 * @param id
	 *            the forum message ID
	 * @param sid
	 *            the forum message creator's student ID
	 * @param name
	 *            the forum message creator's name
	 * @param className
	 *            the forum message creator's class name
	 * @param msg
	 *            the forum message
	 * @param imgLink
	 *            the image link of the forum message
	 * @param date
	 *            the forum message creation date and time
	 */
	public ForumMsg(String id, String sid, String name, String className, String msg, String imgLink, String date) {
		this();
		this.id = id;
		this.sid = sid;
		this.name = name;
		this.className = className;
		this.msg = msg;
		this.imgLink = imgLink;
		setDate(date);
	}

	/**
	 * Returns whether the forum message is equalled to the object
	 * 
	 * @param msg
	 *            the object to be compared
	 * @return whether the forum message is equalled to the object
	 */
	@Override
	public boolean equals(Object msg) {
		if (msg instanceof ForumMsg) {
			return getId().equals(((ForumMsg) msg).getId());
		}
		return false;
	}

	/**
	 * Returns the anonymous field of the forum message
	 * 
	 * @return the anonymous field of the forum message
	 */
	public String getAnon() {
		return anon;
	}

	/**
	 * Returns the forum message creator's class name
	 * 
	 * @return the forum message creator's class name
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Returns the forum message ID
	 * 
	 * @return the forum message ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the image link of the forum message
	 * 
	 * @return the image link of the forum message
	 */
	public String getImgLink() {
		return imgLink;
	}

	/**
	 * Returns the forum message body
	 * 
	 * @return the forum message body
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * Returns the forum message creator's name
	 * 
	 * @return the forum message creator's name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the forum message creator's student ID
	 * 
	 * @return the forum message creator's student ID
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * Set the anonymous field of the forum message
	 * 
	 * @param anon
	 *            the anonymous field of the forum message
	 */
	public void setAnon(String anon) {
		this.anon = anon;
	}

	/**
	 * Set the creator's class name of the forum message
	 * 
	 * @param className
	 *            the creator's class name of the forum message
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Set the forum message ID
	 * 
	 * @param id
	 *            the forum message ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Set the image source link of the forum message
	 * 
	 * @param imgLink
	 *            the image source link of the forum message
	 */
	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}

	/**
	 * Set the body of the forum message
	 * 
	 * @param msg
	 *            the body of the forum message
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Set the creator's name of the forum message
	 * 
	 * @param name
	 *            the creator's name of the forum message
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the creator's student ID of the forum message
	 * 
	 * @param sid
	 *            the creator's student ID of the forum message
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Writes the forum message object to a parcel object
	 * 
	 * @param dest
	 *            the destination of the parcel object
	 * @param flags
	 *            the flags of the parcel object
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(getId());
		dest.writeString(getSid());
		dest.writeString(getName());
		dest.writeString(getClassName());
		dest.writeString(getMsg());
		dest.writeString(getAnon());
		dest.writeString(getImgLink());
	}
}
