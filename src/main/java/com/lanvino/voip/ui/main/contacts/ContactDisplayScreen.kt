/*
 * Shows a person's name, with the detail lines from the presenter joined below it. The arguments
 * kept in onCreate are read again on every onResume, so changes made on a screen opened above show
 * on return. Subclasses reuse the layout and these arguments.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** A person's name, numbers and addresses; device contacts are read afresh each time the screen shows. */
@Layout(R.layout.contact_display_screen)
open class ContactDisplayScreen : AbstractScreen<ContactDetailsPresenter>() {
	@InjectView(R.id.contact_display_name)
	protected lateinit var name: TextView
	@InjectView(R.id.contact_display_details)
	protected lateinit var details: TextView
	protected var args = Bundle()

	override fun getPresenterClass() = ContactDetailsPresenter::class.java

	override fun getTitle(): String = getString(R.string.tContactDetails)

	override fun onCreate(args: Bundle?) {
		// Null arguments become an empty Bundle, so subclasses and presenter.details never receive
		// null.
		this.args = args ?: Bundle()
	}

	override fun onResume() {
		val (title, lines) = presenter.details(args)
		name.text = title
		// Each entry gets its own line; an empty list leaves the field blank.
		details.text = lines.joinToString("\n")
	}
}
