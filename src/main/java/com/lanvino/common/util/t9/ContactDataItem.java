/*
 * Holds one contact row for person lists and search results. Every field is set once in the
 * constructor and only read through getters. No avatar URI or preloaded bitmap is ever provided,
 * so both getters return null.
 */
package com.lanvino.common.util.t9;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem;

/** A device contact row; while a search matched a number, queryData holds it and its type. */
public class ContactDataItem implements IPersonListItem, IQueryPersonItem {
	/**
	 * Backs both getId and the string identifier, so the two always agree.
	 */
	private final long mId;
	private final String mFirstName;
	private final String mLastName;
	private final String mDisplayName;
	/**
	 * Stays as passed in, null included, when the search matched no number.
	 */
	private final String mQueryData;
	private final String mQueryDataType;

	public ContactDataItem(long id, String firstName, String lastName, String displayName, String queryData, String queryDataType) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mDisplayName = displayName;
		mQueryData = queryData;
		mQueryDataType = queryDataType;
	}

	public long getId() {
		return mId;
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String getUniqueIdentifier() {
		// The id as a decimal string, e.g. id 42 gives "42", so equal ids give equal identifiers.
		return String.valueOf(mId);
	}

	public String getQueryData() {
		return mQueryData;
	}

	public String getQueryDataType() {
		return mQueryDataType;
	}

	@Override
	public Uri getAvatarUri() {
		return null;
	}

	@Override
	public Bitmap getPreloadedBitmap(Context context) {
		return null;
	}
}
