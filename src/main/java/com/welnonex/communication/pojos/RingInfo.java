package com.welnonex.communication.pojos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A whole ring: its metadata, details and entries. The entries are not parcelled; a screen that
 * receives a RingInfo reads them from the database.
 */
public class RingInfo extends RingMetadata {

	public String info;
	public boolean generatecallerid;
	public int imagesnum;
	public int direction;
	public RingEntry[] ringentries;

	public RingInfo() {
	}

	/**
	 * The title the user gave the ring when there is one, else its shared title.
	 */
	public String getTitleForUser() {
		return privatetitle != null && privatetitle.length() > 0 ? privatetitle : title;
	}

	/**
	 * The title the ring is shared under.
	 */
	public String getPublicName() {
		return title;
	}

	protected RingInfo(Parcel in) {
		super(in);
		info = in.readString();
		generatecallerid = in.readInt() == 1;
		imagesnum = in.readInt();
		direction = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(info);
		out.writeInt(generatecallerid ? 1 : 0);
		out.writeInt(imagesnum);
		out.writeInt(direction);
	}

	public static final Parcelable.Creator<RingInfo> CREATOR = new Parcelable.Creator<RingInfo>() {
		public RingInfo createFromParcel(Parcel in) {
			return new RingInfo(in);
		}

		public RingInfo[] newArray(int size) {
			return new RingInfo[size];
		}
	};
}
