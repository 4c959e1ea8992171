package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** A row of a person list. */
interface IPersonListItem {
	val firstName: String
	val lastName: String
	val displayName: String
	/** Names the person within its list (contact id, buddy address, directory entry). */
	val uniqueIdentifier: String

	fun getAvatarUri(): Uri? = null

	fun getPreloadedBitmap(context: Context): Bitmap? = null
}
