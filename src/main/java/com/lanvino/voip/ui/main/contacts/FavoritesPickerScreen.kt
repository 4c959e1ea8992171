/*
 * Lists the device contacts that are not favorites yet, sorted by name without regard to case,
 * each with its first phone as a second line. Tapping one adds it as a favorite with no remembered
 * number and closes the screen. The list is read once, at creation, and does not refresh.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.array.ArrayListAdapter
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** Picks a device contact to add to the favorites. */
@Layout(R.layout.simple_list_screen)
class FavoritesPickerScreen : AbstractScreen<ContactDetailsPresenter>() {
	@InjectView(R.id.simple_list)
	private lateinit var list: RecyclerView

	override fun getPresenterClass() = ContactDetailsPresenter::class.java

	override fun getTitle(): String = getString(R.string.tAddFavorite)

	override fun onCreate(args: Bundle?) {
		// The adapter's items are built from this list in the same order, so a tapped index picks
		// the matching contact.
		val contacts = presenter.favoriteCandidates()
		list.layoutManager = LinearLayoutManager(activity)
		// A contact with no phone shows no second line.
		list.adapter = ArrayListAdapter(contacts.map { ArrayListItem(it.displayName, it.phones.firstOrNull()?.number) }).apply {
			setOnItemClickListener(object : OnRecyclerItemClickListener {
				override fun onItemClick(item: View?, index: Int) {
					// A contact with no display name is saved as a favorite with an empty name.
					presenter.addFavorite(contacts[index].id, contacts[index].displayName ?: "")
					mCoordinator.flow().goUp()
				}
			})
		}
	}
}
