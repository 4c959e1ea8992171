/*
 * Lists the numbers of one XMPP buddy and calls the one tapped. The presenter's key is built from
 * the account nickname and the buddy address in the arguments. When presenter.init rejects it, the
 * screen closes right after creation and no list is built. Each tap places a generic call under
 * the buddy's name and then closes the screen, whether the call started or not.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.array.ArrayListAdapter
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R

/**
 * The numbers of the XMPP buddy of the contacts list's row (its address and account); picking one calls it.
 * Closes at once when the buddy has none.
 */
@Layout(R.layout.simple_list_screen)
class ChooseNumberOfXmppBuddyScreen : AbstractScreen<ChooseNumberOfXmppBuddyPresenter>() {
	@InjectView(R.id.simple_list)
	private lateinit var list: RecyclerView
	private var name = ""

	override fun getPresenterClass() = ChooseNumberOfXmppBuddyPresenter::class.java

	override fun getTitle(): String = name

	override fun onCreate(args: Bundle?) {
		// A missing name leaves the title empty.
		name = args?.getString(ContactListPresenter.KEY_NAME) ?: ""
		// The key stays null when the account nickname is missing, or when BareJid.from gives no
		// value for the address.
		val key = args?.getString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME)?.let { account ->
			BareJid.from(args.getString(ContactListPresenter.KEY_BUDDY_ADDRESS) ?: "")?.let { XmppChatParticipantKey(account, it) }
		}
		// The close is posted rather than run at once, and the rest of onCreate is skipped.
		if (!presenter.init(key)) return post { mCoordinator.flow().goUp() }
		list.layoutManager = LinearLayoutManager(activity)
		// Every row shows the buddy's name over one number, in the order of presenter.numbers.
		list.adapter = ArrayListAdapter(presenter.numbers.map { ArrayListItem(name, it) }).apply {
			setOnItemClickListener(object : OnRecyclerItemClickListener {
				override fun onItemClick(item: View?, index: Int) {
					// The index is looked up in presenter.numbers, the same list the items were
					// built from, so a row and its number match. No account is given to the call.
					if (!BriaGraph.phoneCtrl.call(presenter.numbers[index], null, name, CallData.ECallType.Generic)) {
						toastShort(BriaGraph.phoneCtrl.lastError.description)
					}
					mCoordinator.flow().goUp()
				}
			})
		}
	}
}
