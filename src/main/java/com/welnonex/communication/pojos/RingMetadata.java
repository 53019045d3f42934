/*
 * Holds one ring's list-row fields as public values and carries them between Android components as
 * a parcel. The status and sharingstatus fields are plain ints that the two nested enums map to
 * and from. The parcel constructor reads the fields in the same order writeToParcel writes them,
 * and CREATOR rebuilds an instance through that constructor.
 */
package com.welnonex.communication.pojos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A ring as the list of rings shows it: titles, state and what the user may do with it.
 */
public class RingMetadata extends Pojo implements Parcelable {

	/** canshare of a ring whose users are its members: a group. */
	public static final int USER_IN_RING = 2;

	/**
	 * Codes run 0 to 5 in declaration order. getStatus scans them one by one, so a number such as
	 * 7 yields null, which callers must handle.
	 */
	public enum RingStatus {
		DELETED(0), ALIVE(1), BEING_LOADED(2), BEING_RINGIFIED(3), PROCESSING_FAILED(4), PREVIEW(5);

		private final int _number;

		RingStatus(int number) {
			_number = number;
		}

		public int asNumber() {
			return _number;
		}

		/** Null for a number no status has. */
		public static RingStatus getStatus(int number) {
			for (RingStatus status : values()) {
				if (status._number == number) {
					return status;
				}
			}
			return null;
		}
	}

	public enum RingSharingStatus {
		EMPTY(0), PRIVATE_RING(1), RING_SHARED_WITH_USER(2), RING_SHARED_BY_THE_USER(3), CUR(4), PUBLIC(5);

		private final int _number;

		RingSharingStatus(int number) {
			_number = number;
		}

		public int asNumber() {
			return _number;
		}

		/** EMPTY for a number no sharing status has. */
		public static RingSharingStatus getSharingStatus(int number) {
			for (RingSharingStatus status : values()) {
				if (status._number == number) {
					return status;
				}
			}
			// Both 0 and any unknown number, such as 9, come back as EMPTY, so the result cannot
			// tell the two apart.
			return EMPTY;
		}
	}

	public int id;
	public long lastupdate;
	public String title;
	public String privatetitle;
	public int canshare;
	/**
	 * Holds a RingStatus.asNumber() value; sharingstatus below holds a RingSharingStatus number.
	 */
	public int status;
	public int sharingstatus;
	public String sharelink;
	public String ringifynote;
	public int usedbynum;
	public int wassharedwithall;
	public int sharePermission;
	public int editPermission;
	public int settingsPermission;
	public int ringEditPermission;
	public int ringSharePermission;

	public RingMetadata() {
	}

	/**
	 * Each read must match the type and position of the matching write in writeToParcel. Adding,
	 * removing or reordering a field on only one side shifts every later read and corrupts the
	 * ring.
	 */
	protected RingMetadata(Parcel in) {
		id = in.readInt();
		lastupdate = in.readLong();
		title = in.readString();
		privatetitle = in.readString();
		canshare = in.readInt();
		status = in.readInt();
		sharingstatus = in.readInt();
		sharelink = in.readString();
		ringifynote = in.readString();
		usedbynum = in.readInt();
		wassharedwithall = in.readInt();
		sharePermission = in.readInt();
		editPermission = in.readInt();
		settingsPermission = in.readInt();
		ringEditPermission = in.readInt();
		ringSharePermission = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeLong(lastupdate);
		out.writeString(title);
		out.writeString(privatetitle);
		out.writeInt(canshare);
		out.writeInt(status);
		out.writeInt(sharingstatus);
		out.writeString(sharelink);
		out.writeString(ringifynote);
		out.writeInt(usedbynum);
		out.writeInt(wassharedwithall);
		out.writeInt(sharePermission);
		out.writeInt(editPermission);
		out.writeInt(settingsPermission);
		out.writeInt(ringEditPermission);
		out.writeInt(ringSharePermission);
	}

	@Override
	public int describeContents() {
		// Zero because no field is a file descriptor.
		return 0;
	}

	/**
	 * Parcelable needs this static CREATOR to unparcel instances and arrays.
	 */
	public static final Parcelable.Creator<RingMetadata> CREATOR = new Parcelable.Creator<RingMetadata>() {
		public RingMetadata createFromParcel(Parcel in) {
			return new RingMetadata(in);
		}

		public RingMetadata[] newArray(int size) {
			return new RingMetadata[size];
		}
	};
}
