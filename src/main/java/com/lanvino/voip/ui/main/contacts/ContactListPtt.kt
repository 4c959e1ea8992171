/*
 * Runs the push-to-talk channel section of the contact list. onCreate binds every view from the
 * given container, wires clicks on the default-channel tile and attaches the pinned and
 * all-channel adapters. onStart must come after onCreate, because it touches the lateinit views.
 * It shows either the overlay-permission button or the main layout, then subscribes to the
 * default-channel and pinned-channel streams and starts both adapters, adding every subscription
 * to the caller's CompositeDisposable so they all end together. Clicks on the default channel read
 * and write the settings store directly.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.util.Consumer
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class ContactListPtt constructor(
        private val activity: AbstractActivity,
        private val showPopupMenu: Function4<Int, View, Consumer<Menu>, PopupMenu.OnMenuItemClickListener, Unit>, // resource, anchor, onShow, onMenuClicked
        private val settings: ISettings<ESetting>,
        private val rxSettings: RxSettings,
        private val pttConversations: PttConversations,
        private val toast: Function1<String, Unit>,
        private val permissionChecker: PermissionChecker) {

    private lateinit var mainLayout: View
    private lateinit var btnMissingPermission: View
    private lateinit var pinnedChannelLabel: TextView
    private lateinit var recyclerPinnedChannels: RecyclerView
    private lateinit var recyclerAllChannels: RecyclerView
    private lateinit var defaultChannel: View
    private lateinit var defaultChannelDefined: View
    private lateinit var defaultChannelLabel: TextView
    private lateinit var defaultChannelId: TextView
    private lateinit var defaultSetChannelLabel: TextView

    /**
     * Both adapters are built with the object, before any view exists, and share the same
     * settings, rxSettings and pttConversations instances as this class.
     */
    private val allChannelsAdapter = PttAllChannelsAdapter(showPopupMenu, pttConversations, settings, rxSettings, toast)
    private val pinChannelsAdapter = PttPinnedChannelsAdapter(pttConversations, rxSettings, settings, toast)

    fun onCreate(pttContainer: View) {
        btnMissingPermission = pttContainer.findViewById(R.id.ptt_channels_missing_permission)
        btnMissingPermission.setOnClickListener { openOverlayPermissionScreen() }

        mainLayout = pttContainer.findViewById(R.id.ptt_channels_main_layout)

        defaultChannel = pttContainer.findViewById(R.id.ptt_channels_default_channel)
        defaultChannelDefined = defaultChannel.findViewById(R.id.ptt_default_channel_defined)
        // A tap opens the default channel's dialog, and a long press offers a menu that clears it.
        defaultChannelDefined.setOnClickListener { handleDefaultChannelClicked() }
        defaultChannelDefined.setOnLongClickListener { handleDefaultChannelLongClicked() }
        defaultChannelId = defaultChannelDefined.findViewById(R.id.ptt_channel_id)
        defaultChannelLabel = defaultChannelDefined.findViewById(R.id.ptt_channel_label)
        defaultSetChannelLabel = defaultChannel.findViewById(R.id.ptt_tap_to_set_default)

        recyclerPinnedChannels = pttContainer.findViewById(R.id.ptt_channels_pinned_channels)
        recyclerAllChannels = pttContainer.findViewById(R.id.ptt_channels_all_channels)
        pinnedChannelLabel = pttContainer.findViewById(R.id.ptt_channels_pinned_label)

        recyclerPinnedChannels.adapter = pinChannelsAdapter
        recyclerAllChannels.adapter = allChannelsAdapter
        // The decoration splits 16 dp of spacing for a two-column grid, and only the all-channels
        // list gets it.
        val itemDecoration = GridSpacingItemDecoration(2, AndroidUtils.convertDpsToPixels(pttContainer.context, 16).toInt())

        recyclerAllChannels.addItemDecoration(itemDecoration)
    }

    /**
     * Re-enables the default channel if it was disabled and opens its dialog. **/
    private fun handleDefaultChannelClicked() {
        // The disabled list is written back only when the default channel was in it, so a tap
        // never stores an unchanged list.
        val defaultChannel = settings.getStr(ESetting.PttDefaultChannel)
        val disabledChannels = settings.getList<String>(ESetting.PttDisabledChannels, String::class.java)
        if (disabledChannels.contains(defaultChannel)) {
            disabledChannels.remove(defaultChannel)
            settings.set(ESetting.PttDisabledChannels, disabledChannels)
        }
        pttConversations.openDialogForChannel(defaultChannel)
    }

    private fun handleDefaultChannelLongClicked(): Boolean {
        val listener = PopupMenu.OnMenuItemClickListener {
            // Any item of this menu clears the default, because it ignores which item was clicked;
            // the empty string is the value onStart treats as no default channel.
            settings.set(ESetting.PttDefaultChannel, "")
            true
        }
        // The empty Consumer leaves the menu unchanged before it is shown. Returning true consumes
        // the long press, so the click listener does not also fire.
        showPopupMenu.invoke(R.menu.ptt_default_channel_menu, defaultChannelDefined, Consumer<Menu> {}, listener)
        return true
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        // The channel UI is shown only when the app may draw overlays; otherwise only the button
        // that opens the permission screen is visible.
        if (permissionChecker.getSpecialPermissions().canDrawOverlays()) {
            btnMissingPermission.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
        } else {
            btnMissingPermission.visibility = View.VISIBLE
            mainLayout.visibility = View.GONE
        }
        rxSettings.pttDefaultChannel
                .map { if (it.isEmpty()) "" else it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ channelId: String? ->
                    if (channelId.isNullOrEmpty()) {
                        defaultChannelDefined.visibility = View.GONE
                        defaultSetChannelLabel.visibility = View.VISIBLE
                    } else {
                        defaultChannelDefined.visibility = View.VISIBLE
                        defaultSetChannelLabel.visibility = View.GONE
                    }
                    defaultChannelId.text = channelId
                }, { Log.e(TAG, "Failed to observe default channel", it) })
                .addTo(startStopDisposables)

        rxSettings.pttPinnedChannels
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ pinnedChannels: List<String> ->
                    pinnedChannelLabel.visibility = if (pinnedChannels.isNotEmpty()) View.VISIBLE else View.GONE
                    recyclerPinnedChannels.visibility = if (pinnedChannels.isEmpty()) View.GONE else View.VISIBLE
                }, { Log.e(TAG, "Failed to observe pinned channels", it) })
                .addTo(startStopDisposables)

        // The adapters subscribe into the same disposable, so disposing it on stop also ends their
        // subscriptions.
        allChannelsAdapter.onStart(startStopDisposables)
        pinChannelsAdapter.onStart(startStopDisposables)
    }

    private fun openOverlayPermissionScreen() {
        // The overlay-permission settings screen only exists from API 23 (M). On older versions
        // the button does nothing, and the result comes back to the activity with request code 4.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            intent.data = Uri.parse("package:" + activity.packageName)
            activity.startActivityForResult(intent, 4)
        }
    }

    /**
     * For a two-column grid with spacing 48 px: column 0 gets left 0 and right 48 - 48/2 = 24, and
     * column 1 gets left 48/2 = 24 and right 48 - 96/2 = 0. This leaves a 48 px gap between
     * columns and none at the outer edges.
     */
    private class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Positions from spanCount on are every row after the first, so each of them gets a
            // top gap while the first row stays flush.
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }

    companion object {
        /**
         * Tag used by both error handlers in onStart.
         */
        private const val TAG = "ContactListPtt"
    }
}
