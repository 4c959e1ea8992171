/*
 * Binds person list items into reusable contact rows and lets the list jump between alphabet
 * sections. For each row, onUpdateNeeded draws the selection state and avatar, then orders and
 * bolds the two name views from the display-order and sort-order settings. Next it highlights the
 * search query, shows either query details or presence loaded off the main thread, and finally
 * sets the community and push-to-talk icons. The highlight helpers share the inherited spannable
 * buffer and color span, clearing the buffer before each use. The presence matcher must be set
 * through setPresenceMatcher before rows are bound for presence to appear.
 */
package com.lanvino.common.uireusable.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.SectionIndexer
import android.widget.TextView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.pushtotalk.getSipUri
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.ICommunityIcon
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.t9.ContactDataItem
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The recyclerView is kept as a property so that Glide loads can take their context from it.
 */
class GenericPersonAdapter(val recyclerView: RecyclerView) : AbstractContactAdapter<IPersonListItem>(recyclerView, null), SectionIndexer {
    /**
     * Tag passed to CrashInDebug when a presence lookup fails.
     */
    private val TAG = "GenericPersonAdapter"

    /**
     * Redraws every part of a recycled holder, because it may still show another contact. The !!
     * throws if there is no data provider or no item at the position.
     */
    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {
        val searchQuery = advancedDataProvider?.searchQuery
        val contact = this.getDataProvider()?.getItemAt(position)!!
        val firstName = contact.firstName
        val lastName = contact.lastName
        val displayName = contact.displayName
        // In Single mode a selected row keeps its avatar and gets the brand background. In
        // multi-select mode the check mark replaces the photo.
        if (isSelected(position)) {
            if (getSelectionMode() == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content.setBackgroundColor(getBrandColor())
                setAvatarToItemPhoto(contact, viewHolder)
            } else {
                // drawing check mark in selected mode
                viewHolder.itemPhoto.setImageDrawable(mCheckMark)
            }
        } else {
            // Resets the background that a previous selected bind may have left on this reused
            // holder.
            if (getSelectionMode() == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content.setBackgroundColor(Color.WHITE)
            }
            setAvatarToItemPhoto(contact, viewHolder)
        }

        // Hidden first, so that only the query or presence path below can make it visible again.
        viewHolder.itemAdditionalNote.visibility = View.GONE

        // The settings are read on every bind, so a changed display order shows on the next
        // redraw.
        val contactsNameDisplayOrder = ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactDisplayOrder))
        if (contactsNameDisplayOrder == ContactNamesArrangement.LastNameThenFirstName) {
            // if last name is absent, should use first name as item Name1
            if (TextUtils.isEmpty(lastName)) {
                viewHolder.itemName1.text = firstName
                viewHolder.itemName2.text = ""
                // Clears bold that this holder may carry from an earlier contact.
                viewHolder.itemName1.typeface = Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL)
            }
            // should insert last Name in to Name1
            else {
                viewHolder.itemName1.text = lastName
                viewHolder.itemName2.text = firstName

                // set bold font on item Name who first in the list.
                if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
                    viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
                } else {
                    viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                }
            }
        } else {
            // Display name is the fallback only when both parts are empty. A single non-empty part
            // goes, trimmed, into Name1, and Name2 is left blank.
            if (TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
                // Name1 should display displayName
                viewHolder.itemName1.text = displayName
                viewHolder.itemName2.text = ""
            } else if (TextUtils.isEmpty(firstName)) {
                // Name2 should be empty
                viewHolder.itemName1.text = lastName.trim()
                viewHolder.itemName2.text = ""
            } else if (TextUtils.isEmpty(lastName)) {
                // Name2 should be empty
                viewHolder.itemName1.text = firstName.trim()
                viewHolder.itemName2.text = ""
            } else {
                // should insert firstName in to Name1
                viewHolder.itemName1.text = firstName.trim()

                // should insert lastName in to Name2
                viewHolder.itemName2.text = lastName.trim()
            }

            // set bold font on item Name who first in the list.
            if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
                // Name1 holds the first name here, except when the last name is empty. In that
                // case it reverts to normal weight on the next line.
                viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                if (TextUtils.isEmpty(lastName))
                    viewHolder.itemName1.typeface = Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL)
            } else {
                viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
            }
        }

        // Runs after the names are set, because the highlighter reads the text back from the
        // views.
        if (!TextUtils.isEmpty(searchQuery)) {
            colorContactNameForQuery(searchQuery!!, viewHolder.itemName1, viewHolder.itemName2)
        }

        //-----------------------------------------------------------------------------------------------------------------------
        //                                              *** Custom adapter part ***
        //-----------------------------------------------------------------------------------------------------------------------
        // Drops the lookup started for this holder's previous contact, so a late result cannot
        // paint presence onto a reused row.
        viewHolder.presenceIconDisposable?.dispose()
        // Search results with query data show the matched detail instead of presence. The presence
        // lookup is skipped in that case.
        if (contact is IQueryPersonItem && !TextUtils.isEmpty(searchQuery)) {
            fillAdditionalQueryInfo(searchQuery!!, viewHolder, contact)
        } else {
            //no additional query data - content should be in center
            viewHolder.itemName1.gravity = Gravity.CENTER
            viewHolder.itemName2.gravity = Gravity.CENTER
            viewHolder.itemAdditionalNote.visibility = View.GONE
            viewHolder.itemAdditionalIcon.visibility = View.GONE
            if (presenceMatcher != null) {
                // The lookup runs on the computation scheduler and the result is applied on the
                // main thread. The pair holds an icon source first and a note second. The stored
                // disposable is disposed on the holder's next bind.
                viewHolder.presenceIconDisposable = Single.fromCallable { presenceMatcher!!.getPresenceResources(contact.uniqueIdentifier) }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ (first, second) ->
                            try {
                                // A null icon hides the view, so an icon from a previous contact
                                // does not remain.
                                if (first != null) {
                                    viewHolder.itemAdditionalIcon.visibility = View.VISIBLE
                                    GlideApp.with(recyclerView.context).load(first).into(viewHolder.itemAdditionalIcon)
                                } else {
                                    viewHolder.itemAdditionalIcon.visibility = View.GONE
                                }
                            } catch (e: IllegalArgumentException) {
                                // Caught so that a failed Glide load still lets the note below be
                                // applied.
                                e.printStackTrace()
                            }

                            // A non-empty note pushes both names to the bottom to make room for it
                            // beneath them.
                            if (!TextUtils.isEmpty(second)) {
                                viewHolder.itemAdditionalNote.text = second
                                viewHolder.itemName1.gravity = Gravity.BOTTOM
                                viewHolder.itemName2.gravity = Gravity.BOTTOM
                                viewHolder.itemAdditionalNote.visibility = View.VISIBLE
                            }
                        }, {
                            // Lookup failures go to CrashInDebug instead of the row.
                            CrashInDebug.with(TAG, it)
                        })
            }
        }

        if (contact is ICommunityIcon) {
            // Assumes every ICommunityIcon item is a Buddy. Any other implementation throws
            // ClassCastException here.
            val showCommunityIcon = (contact as Buddy).hasCommunityIcon()
            if (showCommunityIcon) {
                viewHolder.itemCommunityIcon.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the icon's space, so names stay aligned across rows.
                viewHolder.itemCommunityIcon.visibility = View.INVISIBLE
            }
        }

        val pttIcon = viewHolder.ptt
        // Hidden by default. It is shown only when both push-to-talk settings are on and a uri is
        // found.
        pttIcon.visibility = View.GONE
        if (BriaGraph.settings.getBool(ESetting.FeaturePushToTalk) && BriaGraph.settings.getBool(ESetting.PushToTalkEnabled)) {
            if (contact is XmppBuddy) {
                // Phone numbers are tried before the softphone. For example, numbers ["", "100"]
                // with softphone "200" give "100".
                val uri = contact.vCard.phoneList.map { it.number }.plus(contact.vCard.softphone).firstOrNull { !it.isNullOrEmpty() }
                if (uri != null) {
                    pttIcon.visibility = View.VISIBLE
                    pttIcon.tag = PttData(uri, contact.displayName)
                }
            }

            if (contact is ContactDataItem) {
                // Blocks the binding thread until the contact and all its data load. An empty
                // result skips the icon.
                val c = BriaGraph.contactsApi.contact.byId(contact.id).withAllData().asMaybe().blockingGet()

                if (c != null) {
                    val uri = getSipUri(c)
                    if (uri != null) {
                        pttIcon.visibility = View.VISIBLE
                        pttIcon.tag = PttData(uri, c.displayName ?: "")
                    }
                }
            }

            if (contact is SipBuddy) {
                pttIcon.visibility = View.VISIBLE
                // SIP buddies always show the icon, using their IM address as the uri.
                pttIcon.tag = PttData(contact.imAddress, contact.displayName)
            }
        }
    }

    /**
     * Stored as the icon's view tag so its handler can read the uri and name.
     */
    class PttData(val sipUri: String, val displayName: String)

    private fun fillAdditionalQueryInfo(searchQuery: String, holder: ContactViewHolder, contact: IPersonListItem) {
        /**
         * The caller only checks IQueryPersonItem, so this cast throws for other implementations.
         * Matching ignores case. For example, queryData "555-1234" with query "12" gives index 4.
         */
        val queryData = (contact as ContactDataItem).queryData
        // empty query data is treated as a match at the start
        val searchStartIndex = if (queryData.isEmpty()) 0 else contact.queryData.toLowerCase().indexOf(searchQuery.toLowerCase())

        if (searchStartIndex < 0) {
            // With no match the note stays hidden, as set earlier in onUpdateNeeded.
            return //no query details available if searchStartIndex < 0
        }

        val type = contact.getQueryDataType()
        if (type.isNotEmpty()) {
            colorAdditionalInfo(searchQuery, holder, contact, searchStartIndex, type)
        }
    }

    private fun colorAdditionalInfo(searchQuery: String, holder: ContactViewHolder, contact: IPersonListItem?, searchStartIndex: Int, type: String) {
        // The header shifts the match. For example, type "Mobile" gives the 8-character "Mobile:
        // ", so index 4 becomes offset 12.
        val typeHeaderString = type + ": "

        // building string
        mSpannableStringBuilderBuffer.clear()
        mSpannableStringBuilderBuffer.append(typeHeaderString)
        mSpannableStringBuilderBuffer.append((contact as ContactDataItem).queryData)

        val colorOffset = searchStartIndex + typeHeaderString.length

        // The span is applied only if it fits inside the built text, since setSpan throws on
        // out-of-range bounds.
        if (colorOffset >= 0 && mSpannableStringBuilderBuffer.length >= colorOffset + searchQuery.length) {
            mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, colorOffset, colorOffset + searchQuery.length, 0)
        }

        holder.itemAdditionalNote.text = mSpannableStringBuilderBuffer
        holder.itemAdditionalNote.visibility = View.VISIBLE
    }

    private fun colorContactNameForQuery(searchQuery: String, firstNameView: TextView, secondNameView: TextView) {
        var leftoverQuery = searchQuery
        // Splits at the first space. For example, "jo sm" tries "jo" on Name1 and "sm" on Name2. A
        // query without a space is tried whole against both.
        val indexOfSpace = searchQuery.indexOf(" ")

        // looking for query data in firstName
        val firstNameQueryPart = if (indexOfSpace > 0) searchQuery.substring(0, indexOfSpace) else searchQuery
        // A leading space (index 0) counts as no split, so both parts are the full query.
        val lastNameQueryPart = if (indexOfSpace > 0) searchQuery.substring(firstNameQueryPart.length + 1) else searchQuery


        if (firstNameQueryPart.isNotEmpty()) {
            val firstName = firstNameView.text.toString()
            val firstNameLower = firstName.toLowerCase()
            val firstNameQueryStartIndex = firstNameLower.indexOf(firstNameQueryPart.toLowerCase())

            // Name1 is highlighted only on a prefix match. Only then does the remainder move on to
            // Name2. Otherwise the full query is tried against Name2.
            if (firstNameQueryStartIndex == 0) {
                // building string
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(firstName)
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, firstNameQueryStartIndex, firstNameQueryStartIndex + firstNameQueryPart.length, 0)
                firstNameView.text = mSpannableStringBuilderBuffer
                leftoverQuery = lastNameQueryPart
            }
        } else {
            leftoverQuery = lastNameQueryPart
        }

        // looking for query data in lastName
        if (leftoverQuery.isNotEmpty()) {
            val lastName = secondNameView.text.toString()
            val lastNameLower = lastName.toLowerCase()
            val lastNameQueryStartIndex = lastNameLower.indexOf(leftoverQuery.toLowerCase())

            // The match must start the name or follow a space. For example, "sm" matches "Van
            // Smith" at index 4 but not "Osmond".
            if (lastNameQueryStartIndex == 0 || lastNameQueryStartIndex > 0 && lastName[lastNameQueryStartIndex - 1] == ' ') {

                // building string
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(lastName)
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, lastNameQueryStartIndex, lastNameQueryStartIndex + leftoverQuery.length, 0)
                secondNameView.text = mSpannableStringBuilderBuffer
            }
        }
    }

    private fun setAvatarToItemPhoto(contact: IPersonListItem, holder: ContactViewHolder) {
        try {
            if (contact.getAvatarUri() != null) {
                // Uri avatars skip the memory and disk caches, so each bind reloads from the uri.
                GlideApp.with(recyclerView.context).load(contact.getAvatarUri())
                        .placeholder(R.drawable.default_avatar)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder.itemPhoto)
            } else {
                // Without a uri, the item's preloaded bitmap is used, with the default avatar
                // shown while it loads.
                GlideApp.with(recyclerView.context).load(contact.getPreloadedBitmap(recyclerView.context))
                        .placeholder(R.drawable.default_avatar)
                        .into(holder.itemPhoto)
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }


    /**
     * Optional buddy presence support.
     */
    private var iPresenceMatcher: IPresenceMatcher? = null

    private val presenceMatcher: IPresenceMatcher?
        get() = iPresenceMatcher

    /**
     * Affects only rows bound after the call. Rows already on screen keep their old presence until
     * rebound.
     */
    fun setPresenceMatcher(matcher: IPresenceMatcher?) {
        iPresenceMatcher = matcher
    }

    /**
     * SectionIndexer methods
     */

    @SuppressLint("RxLeakedSubscription")
    override fun getSections(): Array<String>? {
        // Requires an IContactActionDataProvider and throws otherwise. The io-scheduled fetch is
        // awaited with blockingSingle, so the caller waits for it. Returns null when there are no
        // alphabet strings.
        if (this.getDataProvider() != null && (this.getDataProvider() as IContactActionDataProvider<*>).getAlphabetStrings() != null)
            return Observable.fromCallable { (this.getDataProvider() as IContactActionDataProvider<*>).alphabetStrings }.subscribeOn(Schedulers.io()).blockingSingle()

        return null
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        if (this.getDataProvider() != null && (this.getDataProvider() as IContactActionDataProvider<*>).getAlphabetPositions() != null) {
            // Maps a section index to the provider's stored start position.
            return (this.getDataProvider() as IContactActionDataProvider<*>).getAlphabetPositions().get(sectionIndex)
        }
        // Without positions, every section jumps to the top.
        return 0
    }

    override fun getSectionForPosition(position: Int): Int {
        // Always section 0, whatever the position.
        return 0
    }
}
