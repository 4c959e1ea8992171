package com.lanvino.common.uireusable.dataprovider;

import com.lanvino.common.controller.buddy.BuddyAvailability;

import java.util.ArrayList;

/** The list behind a contacts tab and the actions on its rows. */
public interface IContactActionDataProvider<T> extends ISimpleDataProvider<T>, IFilterableDataProvider {
	void filterDataProvider(BuddyAvailability subFilter);

	void filterDataProvider(CharSequence query);

	boolean canDeleteActiveItem(int position);

	/** The text shown when the list is empty. */
	int getErrorDataString();

	String[] getAlphabetStrings();

	ArrayList<Integer> getAlphabetPositions();

	void attachWeakListenerV2(IExtraFilterableDataProviderListener listener);

	void detachWeakListenerV2(IExtraFilterableDataProviderListener listener);

	void removeActiveItem(int position);

	boolean checkIMAvailableForContact(int position);

	String makeKeyForSendIm(int position);

	/** True while a search or load is under way. */
	default boolean isLoading() {
		return false;
	}

	/** Stops a search under way. */
	default void stopSearch() {
	}
}
