/*
 * Lists the accounts that ContactDetailsPresenter.accounts returns for the ACCOUNT_FILTER
 * argument. Each row shows the account's nickname and type name, and tapping a row goes up with
 * that account's id under ACCOUNT_ID.
 */
package com.lanvino.voip.ui.main.misc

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
import com.lanvino.voip.ui.main.contacts.ContactDetailsPresenter

/** Picks an account ("ACCOUNT_FILTER", "SCREEN_TITLE"); the choice goes back as "ACCOUNT_ID". */
@Layout(R.layout.simple_list_screen)
class AccountSelectScreen : AbstractScreen<ContactDetailsPresenter>() {
	@InjectView(R.id.simple_list)
	private lateinit var list: RecyclerView
	private var title: String? = null

	override fun getPresenterClass() = ContactDetailsPresenter::class.java

	override fun getTitle(): String? = title

	override fun onCreate(args: Bundle?) {
		title = args?.getString("SCREEN_TITLE")
		// Both missing arguments and a missing key give filter 0.
		val accounts = presenter.accounts(args?.getInt("ACCOUNT_FILTER") ?: 0)
		list.layoutManager = LinearLayoutManager(activity)
		list.adapter = ArrayListAdapter(accounts.map { ArrayListItem(it.nickname, it.type.name) }).apply {
			setOnItemClickListener(object : OnRecyclerItemClickListener {
				override fun onItemClick(item: View?, index: Int) {
					// The index points into the same accounts list the rows were built from, so
					// the row and the returned id always match.
					mCoordinator.flow(Bundle().apply { putInt("ACCOUNT_ID", accounts[index].id) }).goUp()
				}
			})
		}
	}
}
