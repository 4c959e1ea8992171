/*
 * Builds the NotificationsHandler and registers it for shutdown with NotificationsHandlerShutdown.
 * It feeds the handler account, presence, buddy-request, chat, IM, provisioning and
 * message-waiting sources, plus the controller and locale-change observables.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.ui.LocaleChangeNotifier

internal object NotificationsHandlerProvider : (() -> NotificationsHandler)
{
	override fun invoke(): NotificationsHandler
	{
		// It gets two notification managers: the graph's own notificationManager and the one from
		// systemServices.
		return BriaGraph.registerForShutdown(
				NotificationsHandler(
						BriaGraph.application,
						BriaGraph.accounts,
						ControllerObservable.getObservable(),
						BriaGraph.notificationManager,
						BriaGraph.systemServices.notificationManager,
						BriaGraph.buddyRequests,
						BriaGraph.ownPresenceManager,
						BriaGraph.chatApi,
						BriaGraph.imData,
						BriaGraph.provisioning,
						LocaleChangeNotifier.rxObservable,
						BriaGraph.mwi),
				NotificationsHandlerShutdown)
	}
}
