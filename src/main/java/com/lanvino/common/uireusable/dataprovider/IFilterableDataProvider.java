package com.lanvino.common.uireusable.dataprovider;

/** A list filtered by a text query; listeners hear when its items change. */
public interface IFilterableDataProvider {
	/** The query the list is filtered by, or null. */
	String getSearchQuery();

	interface DataProviderListener {
		void onDataProviderChanged();
	}
}
