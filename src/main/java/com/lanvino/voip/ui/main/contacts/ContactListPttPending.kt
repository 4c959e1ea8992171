package com.lanvino.voip.ui.main.contacts

import android.support.v4.util.Consumer
import android.support.v7.widget.PopupMenu
import android.view.Menu
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.disposables.CompositeDisposable

// PLACEHOLDER until the push-to-talk branch brings ContactListPtt.kt and BriaGraph.pttConversations: delete this file then.

internal val BriaGraph.pttConversations: Any?
	get() = null

/** The PTT channels panel; empty until push-to-talk is in the build. */
class ContactListPtt(
		activity: AbstractActivity,
		showPopupMenu: Function4<Int, View, Consumer<Menu>, PopupMenu.OnMenuItemClickListener, Unit>,
		settings: ISettings<ESetting>,
		rxSettings: RxSettings,
		pttConversations: Any?,
		toast: Function1<String, Unit>,
		permissionChecker: PermissionChecker) {

	fun onCreate(pttContainer: View) {}

	fun onStart(disposables: CompositeDisposable) {}
}
