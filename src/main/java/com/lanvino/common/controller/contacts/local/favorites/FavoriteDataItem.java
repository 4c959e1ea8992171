/*
 * Immutable favorite, carried between screens as a Parcelable and stored as JSON by FavoritesApi
 * through Gson, which maps it by field name. To the person list it shows the whole name as first
 * and display name, an empty last name, the contact id as its unique id, and no avatar.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.uireusable.datatypes.IPersonListItem;

/**
 * A favorite: a device contact with the number chosen to call it. preferredAction is nonzero while that choice
 * is remembered.
 */
public class FavoriteDataItem implements IPersonListItem, Parcelable {
	/**
	 * Gson matches stored JSON to these field names, so renaming one leaves already stored
	 * favorites without that value.
	 */
	private final long contactId;
	private final String name;
	private final int preferredAction;
	private final String preferredNumber;

	public FavoriteDataItem(long contactId, String name, int preferredAction, String preferredNumber) {
		this.contactId = contactId;
		this.name = name;
		this.preferredAction = preferredAction;
		this.preferredNumber = preferredNumber;
	}

	public long getContactId() {
		return contactId;
	}

	public String getName() {
		return name;
	}

	public int getPreferredAction() {
		return preferredAction;
	}

	public String getPreferredNumber() {
		return preferredNumber;
	}

	@Override
	public String getFirstName() {
		return name;
	}

	@Override
	public String getLastName() {
		// The name is never split, so the last name is always empty.
		return "";
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String getUniqueIdentifier() {
		// Contact id 42 gives "42".
		return String.valueOf(contactId);
	}

	@Override
	public Uri getAvatarUri() {
		// No avatar URI or bitmap is offered for a favorite.
		return null;
	}

	@Override
	public Bitmap getPreloadedBitmap(Context context) {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in createFromParcel.
		dest.writeLong(contactId);
		dest.writeString(name);
		dest.writeInt(preferredAction);
		dest.writeString(preferredNumber);
	}

	public static final Creator<FavoriteDataItem> CREATOR = new Creator<FavoriteDataItem>() {
		@Override
		public FavoriteDataItem createFromParcel(Parcel in) {
			// Reads in write order; swapping the two strings on one side only would swap name and
			// number.
			return new FavoriteDataItem(in.readLong(), in.readString(), in.readInt(), in.readString());
		}

		@Override
		public FavoriteDataItem[] newArray(int size) {
			return new FavoriteDataItem[size];
		}
	};
}
