package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The favorite contacts in their order, kept in the app's preferences. */
class FavoritesApi(context: Context) {
	private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
	private val gson = Gson()
	private val changes = PublishSubject.create<Unit>()

	/** Emits after every change. */
	val changeObservable: Observable<Unit> = changes

	@Synchronized
	fun getAll(): List<FavoriteDataItem> =
			gson.fromJson(prefs.getString(KEY, "[]"), object : TypeToken<List<FavoriteDataItem>>() {}.type)

	fun isFavorite(contactId: Long) = getAll().any { it.contactId == contactId }

	/** Adds [item] at the end, or replaces the favorite of the same contact in place. */
	fun add(item: FavoriteDataItem) = write { list ->
		val index = list.indexOfFirst { it.contactId == item.contactId }
		if (index >= 0) list[index] = item else list.add(item)
	}

	fun remove(contactId: Long) = write { list -> list.removeAll { it.contactId == contactId } }

	fun clear() = write { it.clear() }

	@Synchronized
	private fun write(change: (MutableList<FavoriteDataItem>) -> Unit) {
		val list = getAll().toMutableList()
		change(list)
		prefs.edit().putString(KEY, gson.toJson(list)).apply()
		changes.onNext(Unit)
	}

	private companion object {
		const val KEY = "favorites"
	}
}
