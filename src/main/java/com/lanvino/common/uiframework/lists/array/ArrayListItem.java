/*
 * Holds the two texts of a list row and can be written to and read from a Parcel, so rows can
 * travel in Bundles and Intents.
 */
package com.lanvino.common.uiframework.lists.array;

import android.os.Parcel;
import android.os.Parcelable;

/** A row of two texts, e.g. a number's label and the number. */
public class ArrayListItem implements Parcelable {
	private final String mPrimaryText;
	private final String mSecondaryText;

	public ArrayListItem(String primaryText, String secondaryText) {
		mPrimaryText = primaryText;
		mSecondaryText = secondaryText;
	}

	public String getPrimaryText() {
		return mPrimaryText;
	}

	public String getSecondaryText() {
		return mSecondaryText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPrimaryText);
		dest.writeString(mSecondaryText);
	}

	public static final Creator<ArrayListItem> CREATOR = new Creator<ArrayListItem>() {
		@Override
		public ArrayListItem createFromParcel(Parcel in) {
			// Reads in the order writeToParcel wrote, primary first; changing either order alone
			// would swap the two texts.
			return new ArrayListItem(in.readString(), in.readString());
		}

		@Override
		public ArrayListItem[] newArray(int size) {
			return new ArrayListItem[size];
		}
	};
}
