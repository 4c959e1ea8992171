/*
 * Lists files from a FilePickerDataProvider that FilePickerPresenter creates lazily from its
 * context, and returns a picked file to the screen that opened the picker. Each onStart subscribes
 * to the provider's remotlyChanged stream and then asks it to reload. Tapping an item of type 2
 * moves the provider into that path, and the new list arrives through the same stream. Any other
 * item leaves the picker with its path.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers

class FilePickerPresenter : AbstractPresenter() {
	val dataProvider by lazy { FilePickerDataProvider(context) }

	override fun getTitle(): String = getString(R.string.tFilePickerTitle)
}

/** The files of the shared storage; a folder opens, a file goes back to the conversation as FILES_TO_SEND. */
@Layout(R.layout.file_picker_screen)
class FilePickerScreen : AbstractScreen<FilePickerPresenter>() {

	@InjectView(R.id.file_picker_list)
	internal var list: ListView? = null

	/**
	 * Kept in the same order as the adapter rows, because the click handler indexes it by row
	 * position.
	 */
	private var items: List<FilePickerData> = emptyList()

	override fun getPresenterClass() = FilePickerPresenter::class.java

	private val adapter by lazy { ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) }

	override fun onCreate(args: Bundle?) {
		super.onCreate(args)
		list!!.adapter = adapter
		list!!.setOnItemClickListener { _, _, position, _ ->
			val item = items[position]
			if (item.type == 2) presenter.dataProvider.moveToFolder(item.path)
			else mCoordinator.flow(Bundle().apply { putStringArray("FILES_TO_SEND", arrayOf(item.path)) }).goUp()
		}
	}

	override fun onStart(args: Bundle?) {
		super.onStart(args)
		// The subscription is made before reload is called, so a list that reload emits straight
		// away still reaches the adapter. Items are sorted by type, then by name.
		mStartStopDisposables.add(presenter.dataProvider.remotlyChanged.observeOn(AndroidSchedulers.mainThread()).subscribe {
			items = it.sortedWith(compareBy({ it.type }, { it.name }))
			adapter.clear()
			adapter.addAll(items.map { it.name })
		})
		presenter.dataProvider.reload()
	}
}
