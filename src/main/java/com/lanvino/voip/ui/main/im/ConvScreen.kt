/*
 * Shows one conversation and passes the user's actions on to ConvPresenter. On create, the screen
 * wires its list adapter and its text watcher, subscribes to the presenter and only then calls
 * init, so events fired during init reach it. The presenter's events redraw the message list, fill
 * the input, show or hide the typing line, or leave the screen. Send and attach clicks, typing
 * changes and the file paths the picker returns all go back to the presenter.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/** A conversation: its messages, who is typing, the input with send and attach. */
@Layout(R.layout.conv_screen)
class ConvScreen : AbstractScreen<ConvPresenter>(), TextWatcher {

	@InjectView(R.id.conv_messages)
	internal var messages: ListView? = null
	@InjectView(R.id.conv_is_composing)
	internal var isComposing: TextView? = null
	@InjectView(R.id.conv_input)
	internal var input: EditText? = null
	@InjectView(R.id.conv_send) @Clickable
	internal var send: Button? = null
	@InjectView(R.id.conv_attach) @Clickable
	internal var attach: Button? = null

	/**
	 * Built on first use because it needs the screen's activity, which a field initialiser cannot
	 * rely on.
	 */
	private val adapter by lazy { ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) }

	override fun getPresenterClass() = ConvPresenter::class.java

	override fun onCreate(args: Bundle?) {
		super.onCreate(args)
		messages!!.adapter = adapter
		input!!.addTextChangedListener(this)
		presenter.subscribe(this)
		// Null arguments become an empty bundle. An empty bundle has no room id and an empty IM
		// key, so initConversation finds no conversation.
		presenter.init(args ?: Bundle())
	}

	override fun onDestroy(isScreenFinishing: Boolean) {
		presenter.unsubscribe()
		super.onDestroy(isScreenFinishing)
	}

	override fun getTitle(): String? = presenter.title

	override fun onPresenterEvent(event: PresenterEvent) {
		super.onPresenterEvent(event)
		when (event.type) {
			ConvPresenter.Events.CONVERSATION_UPDATED -> showMessages()
			ConvPresenter.Events.INPUT_TEXT -> input!!.setText(event.data as String)
			// Comparing data with true means a null or non-boolean payload hides the typing line
			// instead of throwing.
			ConvPresenter.Events.IS_COMPOSING -> isComposing!!.apply {
				text = getString(R.string.tConversationIsComposing, presenter.conversationData.remoteAddress)
				visibility = if (event.data == true) View.VISIBLE else View.GONE
			}
			ConvPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
			else -> {}
		}
	}

	private fun showMessages() {
		toolbar.title = title
		adapter.clear()
		// Each line is "sender: text". For an incoming message, or one whose status is 259, the
		// sender is the message's remote address. For any other message it is the "me" string.
		adapter.addAll(presenter.messages.map { (if (it.isIncoming || it.status == 259) it.remoteAddress else getString(R.string.tConversationMe)) + ": " + it.text })
	}

	override fun onClick(v: View) {
		when (v) {
			send -> {
				presenter.sendMessage(input!!.text.toString())
				// Clearing the input fires afterTextChanged with empty text, which tells the
				// presenter the user stopped composing.
				input!!.setText("")
			}
			attach -> showScreenForResult(EScreenList.FILE_PICKER)
		}
	}

	/** The file picker's choice. */
	override fun onNewMessage(message: Bundle, from: IScreenEnum) {
		super.onNewMessage(message, from)
		// Only a message carrying a FILES_TO_SEND string array sends files; any other message is
		// passed to the superclass and otherwise ignored.
		message.getStringArray("FILES_TO_SEND")?.let { presenter.sendFiles(it) }
	}

	/**
	 * Runs on every edit, so composing stays true while any text remains and turns false once the
	 * input is empty.
	 */
	override fun afterTextChanged(s: Editable) = presenter.setIsComposing(s.isNotEmpty())

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
