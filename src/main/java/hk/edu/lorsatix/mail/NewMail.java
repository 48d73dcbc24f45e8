/*
 * Holds one mail's subject, sender name, sender address and HTML body, with the date kept by
 * DateItem. As a Parcelable it can travel in intent extras and bundles. The parcel constructor
 * must read the superclass part first and then the four strings in the order writeToParcel writes
 * them.
 */
package hk.edu.lorsatix.mail;

import android.os.Parcel;
import android.os.Parcelable;

import hk.edu.lorsatix.dbsandroidlibrary.tools.DateItem;

public class NewMail extends DateItem implements Parcelable {
    private String subject;
    private String senderAddress;
    private String sender;
    private String content;


    public NewMail() {
        // The pattern goes to DateItem for formatting; every text field starts empty, so getters
        // return "" rather than null before parsing fills them.
        super("MMM dd yyyy");
        setSubject("");
        setSenderAddress("");
        setSender("");
        setContent("");
    }

    /**
     * Reads in the same order writeToParcel writes: superclass data, then subject, address, sender
     * and content.
     */
    public NewMail(Parcel in) {
        super(in);
        setSubject(in.readString());
        setSenderAddress(in.readString());
        setSender(in.readString());
        setContent(in.readString());
    }

    /**
     * Only the formatted date and subject count. With the "MMM dd yyyy" pattern, two mails on the
     * same day with the same subject are equal even if sender or body differ.
     */
    @Override
    public boolean equals(Object item) {
        return (item instanceof NewMail) &&
                ((NewMail) item).getSimpleDateString().equals(getSimpleDateString()) &&
                ((NewMail) item).getSubject().equals(getSubject());
    }

    public String getSubject() {
        return subject;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public String getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getSubject());
        dest.writeString(getSenderAddress());
        dest.writeString(getSender());
        dest.writeString(getContent());
    }

    /**
     * Used by Parcel and Bundle to rebuild NewMail objects and arrays of them.
     */
    public static final Parcelable.Creator<NewMail> CREATOR = new Parcelable.Creator<NewMail>() {
        public NewMail createFromParcel(Parcel in) {
            return new NewMail(in);
        }

        public NewMail[] newArray(int size) {
            return new NewMail[size];
        }
    };
}
