/*
 * Shows every push-to-talk channel as a RecyclerView row, flagged as pinned or disabled, from
 * three combined settings streams. onStart must be called so the list fills; each emission
 * replaces the whole list and redraws all rows. Row taps open the channel's conversation, star
 * taps toggle pinning, and long-presses open a menu to disable, enable or make a channel the
 * default. These actions write to settings, not to the list, so rows change only when the onStart
 * subscription delivers new values.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.util.Consumer
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

class PttAllChannelsAdapter(
        private val showPopupMenu: (menuId: Int, anchor: View, setup: Consumer<Menu>, onClick: PopupMenu.OnMenuItemClickListener) -> Unit,
        private val pttConversations: PttConversations,
        private val settings: ISettings<ESetting>,
        private val rxSettings: RxSettings,
        private val toast: (message: String) -> Unit) : RecyclerView.Adapter<PttAllChannelsAdapter.ViewHolder>() {

    private val TAG = "PttAllChannelsAdapter"

    /**
     * Empty until the first emission after onStart, so getItemCount reports zero before then; it
     * is always replaced whole, never edited in place.
     */
    private var allChannelList: List<PttChannel> = emptyList()

    /**
     * The caller owns the disposables, and clearing them stops updates. Calling this again without
     * clearing adds a second subscription.
     */
    fun onStart(startStopDisposables: CompositeDisposable) {
        // Every channel, flagged with its pinned and disabled state
        Observables.combineLatest(
                rxSettings.pttChannels,
                rxSettings.pttPinnedChannels,
                rxSettings.pttDisabledChannels) {channels, pinned, disabled ->
            channels.map {
                // Output order follows pttChannels. For example, channels [a, b], pinned [b],
                // disabled [] give a(unpinned, enabled) and b(pinned, enabled). Pinned or disabled
                // names missing from channels are dropped.
                PttChannel(it, pinned.contains(it), disabled.contains(it))
            }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                {
                    allChannelList = it
                    // A full refresh, since the new list carries no diff information.
                    notifyDataSetChanged()
                },
                { CrashInDebug.with(TAG, it) }
        ).addTo(startStopDisposables)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflateForRecycler(parent, R.layout.ptt_channels_all_channel_item)
        val viewHolder = ViewHolder(itemView)
        // Listeners are attached once per holder and read viewHolder.pttChannel at click time, so
        // they act on whichever channel was bound last. bind must run before any click reaches the
        // lateinit field.
        viewHolder.pinStar.setOnClickListener {
            pinChannelClick(viewHolder.pinStar.context, viewHolder.pttChannel)

        }
        itemView.setOnClickListener {
            handleClick(itemView.context, viewHolder.pttChannel)
        }
        itemView.setOnLongClickListener {
            // The popup is anchored to the channel name text, not to the whole row.
            handleLongClick(viewHolder.textViewId, viewHolder.pttChannel)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(allChannelList[position])
    }

    private fun handleLongClick(v: View, pttChannel: PttChannel): Boolean {
        showPopupMenu(
                R.menu.ptt_all_channel_menu,
                v,
                Consumer {

                    val disableChannelItem = it.findItem(R.id.ptt_disable_channel)
                    val enableChannelItem = it.findItem(R.id.ptt_enable_channel)
                    val setDefault = it.findItem(R.id.ptt_set_default)

                    // Enabled channels offer set default and disable; disabled channels offer only
                    // enable.
                    setDefault.isVisible = !pttChannel.disabled
                    enableChannelItem.isVisible = pttChannel.disabled
                    disableChannelItem.isVisible = !pttChannel.disabled
                },
                PopupMenu.OnMenuItemClickListener {
                    when (it.itemId) {
                        // Both items call the same toggle, which flips by what the stored list
                        // holds, not by this row's disabled flag.
                        R.id.ptt_disable_channel -> toggleChannelDisabled(pttChannel)
                        R.id.ptt_enable_channel -> toggleChannelDisabled(pttChannel)
                        R.id.ptt_set_default -> setDefaultChannelTo(v.context, pttChannel)
                    }
                    // Reports every item as handled, including ids not matched above.
                    true
                }
        )
        return true
    }

    private fun toggleChannelDisabled(pttChannel: PttChannel) {
        // Read fresh from settings each time, so a toggle works on the stored list even if this
        // row's snapshot is stale. Present names are removed and absent ones are added; the whole
        // list is then written back.
        val disabledChannels = settings.getList(ESetting.PttDisabledChannels, String::class.java)
        if (disabledChannels.contains(pttChannel.name)) {
            disabledChannels.remove(pttChannel.name)
            Log.d(TAG, "Enabling channel ${pttChannel.name}")
        } else {
            disabledChannels.add(pttChannel.name)
            Log.d(TAG, "Disabling channel ${pttChannel.name}")
        }
        settings.set(ESetting.PttDisabledChannels, disabledChannels)
    }

    private fun handleClick(context: Context, pttChannel: PttChannel) {
        // A disabled channel only gets a toast; no conversation opens.
        if (pttChannel.disabled) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Tapped on disabled channel.")
            return
        }
        pttConversations.openDialogForChannel(pttChannel.name)
    }

    private fun pinChannelClick(context: Context, pttChannel: PttChannel) {

        if (pttChannel.disabled) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Tapped on disabled channel.")
            return
        }

        // Same toggle pattern as the disabled list: read, add or remove the name, then write back.
        val pinnedChannels = settings.getList(ESetting.PttPinnedChannels, String::class.java)
        if (pinnedChannels.contains(pttChannel.name)) {
            pinnedChannels.remove(pttChannel.name)
        } else {
            pinnedChannels.add(pttChannel.name)
        }
        settings.set(ESetting.PttPinnedChannels, pinnedChannels)
    }

    override fun getItemCount(): Int = allChannelList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var pttChannel: PttChannel
        val textViewId : TextView = itemView.findViewById(R.id.ptt_channel_id)
        val textViewLabel : TextView = itemView.findViewById(R.id.ptt_channel_label)
        val pinStar: ImageView = itemView.findViewById(R.id.ptt_channel_pin_star)

        fun bind(channel: PttChannel) {
            pttChannel = channel
            itemView.setBackgroundColor(ContextCompat.getColor(pinStar.context,
                    if (channel.disabled) R.color.ptt_channel_grid_background_disabled else R.color.ptt_channel_grid_background))

            textViewId.text = channel.name
            textViewId.setTextColor(ContextCompat.getColor(textViewId.context,
                    if (channel.disabled) R.color.ptt_channel_grid_text_disabled else R.color.ptt_channel_text_light))

            // A disabled channel always shows the disabled star, whatever its pinned flag. An
            // enabled channel shows a filled star when pinned and an outlined star when not.
            pinStar.setImageResource(
                    when {
                        !channel.disabled && channel.pinned -> R.drawable.ic_ptt_pin_star
                        !channel.disabled && !channel.pinned -> R.drawable.ic_ptt_pin_star_border
                        channel.disabled -> R.drawable.ic_ptt_pin_star_disabled
                        else -> R.drawable.ic_ptt_pin_star
                    }
            )

            textViewLabel.setTextColor(ContextCompat.getColor(textViewLabel.context,
                    if (!channel.disabled) R.color.ptt_channel_text_light else R.color.ptt_channel_grid_text_disabled))
        }
    }

    /**
     * Does not check the disabled flag itself. For disabled channels the long-press menu hides
     * this item instead.
     */
    private fun setDefaultChannelTo(context: Context, pttChannel: PttChannel) {
        settings.set(ESetting.PttDefaultChannel, pttChannel.name)
        toast(context.getString(R.string.tPttDefaultChannelSetToX, pttChannel.name))
    }
}
