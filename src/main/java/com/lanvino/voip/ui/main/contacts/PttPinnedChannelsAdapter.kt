/*
 * Shows the pinned push-to-talk channels as a list of rows, each with a name and a pin star.
 * onStart combines the pinned and disabled channel lists from the settings streams into PttChannel
 * items, then swaps them in on the main thread. Tapping a row opens that channel's dialog, and
 * tapping its star toggles the channel in the stored pinned list. Both taps only show a toast for
 * a disabled channel.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

class PttPinnedChannelsAdapter(
	private val pttConversations: PttConversations,
	private val rxSettings: RxSettings,
	private val settings: ISettings<ESetting>,
	private val toast: (String) -> Unit
) : RecyclerView.Adapter<PttPinnedChannelsAdapter.ViewHolder>() {

	companion object {
		private const val TAG = "PttPinnedChannelsAdapter"
	}

	private var list = emptyList<PttChannel>()

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		val textViewId = itemView.findViewById<TextView>(R.id.ptt_channel_id)
		val pinStar = itemView.findViewById<ImageView>(R.id.ptt_channel_pin_star)

		// Set only by bind. The click listeners read it when a tap happens, so a holder must be
		// bound before it can be tapped.
		lateinit var pttChannel: PttChannel

		fun bind(channel: PttChannel) {
			pttChannel = channel
			textViewId.text = channel.name

			itemView.setBackgroundColor(
				ContextCompat.getColor(
					itemView.context,
					if (channel.disabled) R.color.ptt_channel_grid_background_disabled else R.color.ptt_channel_grid_background
				)
			)
			textViewId.setTextColor(
				ContextCompat.getColor(
					textViewId.context,
					if (channel.disabled) R.color.ptt_channel_grid_text_disabled else R.color.ptt_channel_text_light
				)
			)
			// A disabled channel always gets the disabled star, whatever its pinned state.
			pinStar.setImageResource(
				if (!channel.disabled) {
					if (channel.pinned) R.drawable.ic_ptt_pin_star else R.drawable.ic_ptt_pin_star_border
				} else {
					R.drawable.ic_ptt_pin_star_disabled
				}
			)
		}
	}

	override fun getItemCount() = list.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = parent.inflateForRecycler(R.layout.ptt_channels_pinned_channel_item)

		val viewHolder = ViewHolder(view)
		// Listeners are attached once per holder and read pttChannel at tap time, so a recycled
		// holder acts on the channel it was last bound to.
		viewHolder.pinStar.setOnClickListener {
			pinChannelClick(viewHolder.pinStar.context, viewHolder.pttChannel)
		}

		view.setOnClickListener {
			handleClick(viewHolder.pinStar.context, viewHolder.pttChannel)
		}

		return viewHolder
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.bind(list[position])
	}

	/**
	 * combineLatest emits only once both streams have emitted, then again on every later change to
	 * either. The subscription lives in the caller's disposable, so clearing that disposable stops
	 * updates.
	 */
	fun onStart(startStopDisposables: CompositeDisposable) {
		Observables.combineLatest(
			rxSettings.pttPinnedChannels,
			rxSettings.pttDisabledChannels
		) { pinned, disabled ->
			ArrayList<PttChannel>().apply {
				// Rows follow the order of the pinned list. For example, pinned ["A","B"] with
				// disabled ["B"] gives A enabled and B disabled.
				pinned.forEach { channel ->
					val isPinned = pinned.contains(channel)
					val isDisabled = disabled.contains(channel)
					add(PttChannel(channel, isPinned, isDisabled))
				}
			}
		}
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({ channels ->
				list = channels
				// The whole list is replaced, so every row is redrawn.
				notifyDataSetChanged()
			}, {
				Log.e(TAG, "Failed to load pinned channels", it)
			})
			.addTo(startStopDisposables)
	}

	private fun pinChannelClick(
		context: Context,
		pttChannel: PttChannel
	) {
		if (pttChannel.disabled) {
			toast(context.getString(R.string.tPttChannelIsDisabled))
			Log.d(TAG, "Clicked on disabled channel.")
		} else {
			// Reads the stored names, toggles this channel's name and writes the list back. With
			// ["A"], tapping A stores [] and tapping B stores ["A","B"].
			settings.getList(ESetting.PttPinnedChannels, String::class.java).also { channels ->
				if (channels.contains(pttChannel.name)) {
					channels.remove(pttChannel.name)
				} else {
					channels.add(pttChannel.name)
				}
				settings.set(ESetting.PttPinnedChannels, channels)
			}
		}
	}

	private fun handleClick(
		context: Context,
		channel: PttChannel
	) {
		if (channel.disabled) {
			toast(context.getString(R.string.tPttChannelIsDisabled))
			Log.d(TAG, "Clicked on disabled channel.")
		} else {
			pttConversations.openDialogForChannel(channel.name)
		}
	}
}
