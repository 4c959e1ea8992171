package com.lanvino.common.uireusable.dataprovider;

/** A list of items by position. */
public interface ISimpleDataProvider<T> {
	T getItemAt(int position);

	int getItemsCount();
}
