package com.lanvino.common.uireusable.dataprovider;

/** A listener of an {@link IContactActionDataProvider}; it must also be an {@link IFilterableDataProvider.DataProviderListener}. */
public interface IExtraFilterableDataProviderListener {
}
