package hk.edu.lorsatix.forum.topic;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The ForumTopic class represents a forum topic object
 */
public class ForumTopic extends DateItem {
	public static final Parcelable.Creator<ForumTopic> CREATOR = new Parcelable.Creator<ForumTopic>() {
		public ForumTopic createFromParcel(Parcel in) {
			return new ForumTopic(in);
		}

		public ForumTopic[] newArray(int size) {
			return new ForumTopic[size];
		}
	};
	private String id, name, creatorSid, creatorName, creatorClass, lastUpdateSid, lastUpdateName, lastUpdateClass,
			cateId, cateName;
	private Date createTime;
	private int messageCount;

	/**
	 * Construct a ForumTopic class. It constructs with all empty contents.
	 */
	public ForumTopic() {
		super("yyyy-MM-dd HH:mm:ss");
		setId("0");
		setName("");
		setCreatorSid("");
		setCreatorName("");
		setCreatorClass("");
		setCreateTime(new Date());
		setMessageCount(0);
		setLastUpdateSid("");
		setLastUpdateName("");
		setLastUpdateClass("");
		setCateId("0");
		setCateName("");
	}

	/**
	 * Construct a ForumTopic class with a parcel object
	 * 
	 * @param in
	 *            a parcelable forum topic object
	 */
	public ForumTopic(Parcel in) {
		super(in);
		setId(in.readString());
		setName(in.readString());
		setCreatorSid(in.readString());
		setCreatorName(in.readString());
		setCreatorClass(in.readString());
		setCreateTime(in.readString());
		setMessageCount(in.readInt());
		setLastUpdateSid(in.readString());
		setLastUpdateName(in.readString());
		setLastUpdateClass(in.readString());
		setCateId(in.readString());
		setCateName(in.readString());
	}

	/**
	 * Construct a ForumTopic class with given information
	 * 
	 * @param id
	 *            the forum topic ID
	 * @param name
	 *            the forum topic title
	 * @param cateId
	 *            the forum category ID which the forum topic belongs to
	 * @param cateName
	 *            the forum category name which the forum topic belongs to
	 */
	public ForumTopic(String id, String name, String cateId, String cateName) {
		this();
		setId(id);
		setName(name);
		setCateId(cateId);
		setCateName(cateName);
	}

	/**
	 * Construct a ForumTopic class with given information
	 * 
	 * @param id
	 *            the forum topic ID
	 * @param name
	 *            the forum topic title
	 * @param creatorSid
	 *            the student ID of the forum topic creator
	 * @param creatorName
	 *            the name of the forum topic creator
	 * @param creatorClass
	 *            the class name of the forum topic creator
	 * @param createTime
	 *            the forum topic creation time
	 * @param cateName
	 *            the forum category name which the forum topic belongs to
	 * @param cateId
	 *            the forum category ID which the forum topic belongs to
	 */
	public ForumTopic(String id, String name, String creatorSid, String creatorName, String creatorClass,
			String createTime, String cateName, String cateId) {
		this();
		setId(id);
		setName(name);
		setCreatorSid(creatorSid);
		setCreatorName(creatorName);
		setCreatorClass(creatorClass);
		setCreateTime(createTime);
		setCateName(cateName);
		setCateId(cateId);
	}

	/**
	 * Returns whether the forum topic is equalled to the object
	 * 
	 * @param topic
	 *            the object to be compared
	 * @return whether the forum topic is equalled to the object
	 */
	@Override
	public boolean equals(Object topic) {
		if (topic instanceof ForumTopic) {
			return getId().equals(((ForumTopic) topic).getId());
		}
		return false;
	}

	/**
	 * Returns the category ID which the forum topic belongs to
	 * 
	 * @return the category ID which the forum topic belongs to
	 */
	public String getCateId() {
		return cateId;
	}

	/**
	 * Returns the category name which the forum topic belongs to
	 * 
	 * @return the category name which the forum topic belongs to
	 */
	public String getCateName() {
		return cateName;
	}

	/**
	 * The pattern is formatted by using the getFromDateFormat() method
	 * 
	 * @return the topic's creation date time in string format
	 */
	public String getCreateDateStringInFrom() {
		return new SimpleDateFormat(getFromDateFormat(), Locale.US).format(getCreateTime());
	}

	/**
	 * Returns the topic's creation date time
	 * 
	 * @return the topic's creation date time
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Returns the class name of the forum topic creator
	 * 
	 * @return the class name of the forum topic creator
	 */
	public String getCreatorClass() {
		return creatorClass;
	}

	/**
	 * Returns the name of the forum topic creator
	 * 
	 * @return the name of the forum topic creator
	 */
	public String getCreatorName() {
		return creatorName;
	}

	/**
	 * Returns the student ID of the forum topic creator
	 * 
	 * @return the student ID of the forum topic creator
	 */
	public String getCreatorSid() {
		return creatorSid;
	}

	/**
	 * Returns the topic ID
	 * 
	 * @return the topic ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the last updated user's class name of the forum topic
	 * 
	 * @return the last updated user's class name of the forum topic
	 */
	public String getLastUpdateClass() {
		return lastUpdateClass;
	}

	/**
	 * Returns the last updated user's name of the forum topic
	 * 
	 * @return the last updated user's name of the forum topic
	 */
	public String getLastUpdateName() {
		return lastUpdateName;
	}

	/**
	 * Returns the last updated user's student ID of the forum topic
	 * 
	 * @return the last updated user's student ID of the forum topic
	 */
	public String getLastUpdateSid() {
		return lastUpdateSid;
	}

	/**
	 * Returns total message count of the forum topic
	 * 
	 * @return total message count of the forum topic
	 */
	public int getMessageCount() {
		return messageCount;
	}

	/**
	 * Returns topic name
	 * 
	 * @return topic name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the topic creation time in a format of "dd/MM/yy HH:mm:ss".
	 * 
	 * @return the topic creation date time
	 */
	public String getShortCreateDateWithtimeString() {
		return new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US).format(getCreateTime());
	}

	/**
	 * Returns the topic creation time in a short string format
	 * 
	 * @return the topic creation date time
	 */
	public String getSimpleCreateDateString() {
		return DateFormat.getDateInstance().format(getCreateTime());
	}

	/**
	 * Returns the topic creation time in a short string format including the time
	 * 
	 * @return the topic creation date time
	 */
	public String getSimpleCreateDateWithTimeString() {
		return DateFormat.getDateTimeInstance().format(createTime);
	}

	/**
	 * Set the cateId of the forum topic
	 * 
	 * @param cateId
	 *            the cateId of the forum topic
	 */
	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	/**
	 * Set the category name of the forum topic belongs to
	 * 
	 * @param cateName
	 *            the category name of the forum topic belongs to
	 */
	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	/**
	 * Set the topic creation datetime by a string
	 * 
	 * @param createTime
	 *            the string to represent the datetime
	 */
	public void setCreateTime(String createTime) {
		try {
			setCreateTime(new SimpleDateFormat(getFromDateFormat(), Locale.US).parse(createTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the topic creation datetime
	 * 
	 * @param createTime
	 *            the Date object to represent the datetime
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Set the class name of the topic creator
	 * 
	 * @param creatorClass
	 *            the class name of the topic creator
	 */
	public void setCreatorClass(String creatorClass) {
		this.creatorClass = creatorClass;
	}

	/**
	 * Set the name of the topic creator
	 * 
	 * @param creatorName
	 *            the name of the topic creator
	 */
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	/**
	 * Set the student ID of the topic creator
	 * 
	 * @param creatorSid
	 *            the student ID of the topic creator
	 */
	public void setCreatorSid(String creatorSid) {
		this.creatorSid = creatorSid;
	}

	/**
	 * Set the topic ID
	 * 
	 * @param id
	 *            the topic ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Set the last updated user's class name of the forum topic
	 * 
	 * @param lastUpdateClass
	 *            the last updated user's class name of the forum topic
	 */
	public void setLastUpdateClass(String lastUpdateClass) {
		this.lastUpdateClass = lastUpdateClass;
	}

	/**
	 * Set the last updated user's name of the forum topic
	 * 
	 * @param lastUpdateName
	 *            the last updated user's name of the forum topic
	 */
	public void setLastUpdateName(String lastUpdateName) {
		this.lastUpdateName = lastUpdateName;
	}

	/**
	 * Set the last updated user's student ID of the forum topic
	 * 
	 * @param lastUpdateSid
	 *            the last updated user's student ID of the forum topic
	 */
	public void setLastUpdateSid(String lastUpdateSid) {
		this.lastUpdateSid = lastUpdateSid;
	}

	/**
	 * Set total message count of the forum topic
	 * 
	 * @param messageCount
	 *            total message count of the forum topic
	 */
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	/**
	 * Set the topic name
	 * 
	 * @param name
	 *            the topic name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Writes the forum topic object to a parcel object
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
		dest.writeString(getName());
		dest.writeString(getCreatorSid());
		dest.writeString(getCreatorName());
		dest.writeString(getCreatorClass());
		dest.writeString(getCreateDateStringInFrom());
		dest.writeInt(getMessageCount());
		dest.writeString(getLastUpdateSid());
		dest.writeString(getLastUpdateName());
		dest.writeString(getLastUpdateClass());
		dest.writeString(getCateId());
		dest.writeString(getCateName());
	}
}
