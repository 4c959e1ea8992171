package com.lanvino.common.uireusable.dataprovider

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** A list whose new content, after [reload], comes on [remotlyChanged]; items may be selected. */
abstract class AbstractDiffDataProvider<T> {

	val remotlyChanged: Subject<List<T>> = PublishSubject.create<List<T>>().toSerialized()

	val selectedItems: MutableSet<T> = LinkedHashSet()

	abstract fun reload()

	fun clearSelection() = selectedItems.clear()
}
