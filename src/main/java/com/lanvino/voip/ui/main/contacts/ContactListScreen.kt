/*
 * Shows a tabbed person list whose tabs come from the presenter's EContactsFilterType tabs:
 * contacts, buddies, LDAP, favorites and PTT. The list, sub-filter spinner, search view, request
 * buttons and menus are all built from presenter state. User input such as taps, long taps, menu
 * items, dialog buttons and search text is forwarded to the ContactListPresenter. The presenter
 * answers through onPresenterEvent with list notifications, navigation requests or toasts, and the
 * screen redraws itself with setVisibilities. onCreate wires the views and adapter in a fixed
 * order, onStart subscribes to the presenter, and onStop saves scroll and search state before
 * unsubscribing. Actions that need a contacts permission are retried by request code in
 * onRequestPermissionsResult.
 */
package com.lanvino.voip.ui.main.contacts

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.annotation.MainThread
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialog
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.array.ArrayListAdapter
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.setVisible
import com.kennyc.view.MultiStateView

@com.lanvino.common.uiframework.annotations.Layout(com.lanvino.voip.R.layout.contact_list_screen)
@com.lanvino.common.uiframework.annotations.Menu(com.lanvino.voip.R.menu.contact_list_menu)
open class ContactListScreen<Presenter : ContactListPresenter> :
        AbstractScreen<Presenter>() {

    /**
     * Taken from MultiStateViewHelper in onCreate rather than injected, so it can only be used
     * once onCreate has run.
     */
    protected lateinit var mPersonsList: FastScrollerRecyclerView
    /**
     * Kept as a field so that saveLayoutState and restoreLayoutState can store and reapply the
     * list's scroll position.
     */
    protected lateinit var mLinearLayoutManager: LinearLayoutManager
    private var mIndexLetterScroller: IndexLettersView? = null
    /**
     * Row view of the last tapped or long-tapped item. showOptionsDialog anchors popup menus to it
     * and shows no popup while it is null.
     */
    var mActiveItemView: View? = null
    private lateinit var mMultiStateHelper: MultiStateViewHelper
    /**
     * Created in onCreate. onStart hands it the start/stop disposables, and its own onCreate
     * receives the PTT container view.
     */
    private lateinit var mContactListPtt: ContactListPtt
    /**
     * Dialog ids passed to showDialog and matched in createDialog. Each id must be distinct so
     * that each one builds its own dialog.
     */
    private val SURE_DELETE_DIALOG_ID = 1
    private val FAVORITE_CALL_DIALOG_ID = 3
    private val CONTACT_EDIT_OVERLAY = 0xcd1082
    /**
     * Passed to setDuration of the undo bar shown after a favorite is removed.
     */
    private val UNDO_DELAY = 2500

    /**
     * Bundle keys used by save and restore. The same key must be used in both places, or the state
     * is not restored.
     */
    private val SEARCH_STATE = "CONTACTS_SEARCH_STATE"
    private val LAYOUT_SAVE_STATE = "LAYOUT_SAVE_STATE"

    /**
     * Request code for the extra READ_CONTACTS request made after a grant. No branch of the
     * request-code switch matches it, so its result reaches only the super call.
     */
    private val UNKNOWN_PERMISSION_CODE = 999

    @ColorView(back = ESetting.ColorBrandTint, inv = true, tag = 9)
    @InjectView(R.id.contacts_list_screen_touched_letter)
    private lateinit var mTouchedIndexLetter: TextView

    @InjectView(R.id.contacts_list_screen_ptt_channels_container)
    private lateinit var mPttContainer: View

    /**
     * Shown only for tabs with a sub-filter. Its item positions are the presenter's subFilterType
     * values.
     */
    @InjectView(R.id.screen_toolbar_left_spinner)
    private lateinit var mSpinner: AppCompatSpinner
    @InjectView(R.id.contacts_list_screen_requests_buttons)
    private var mBuddyRequestsButtons: LinearLayout? = null
    @ColorView(back = ESetting.ColorBrandTint, inv = true, tag = 9)
    @Clickable
    @InjectView(R.id.contacts_list_screen_accept_all)
    private lateinit var mButtonAcceptAll: TextView
    @ColorView(back = ESetting.ColorBrandTint, inv = true, tag = 9)
    @Clickable
    @InjectView(R.id.contacts_list_screen_decline_all)
    private lateinit var mButtonDeclineAll: TextView
    @ColorView
    @InjectView(R.id.contacts_list_screen_tabs)
    private lateinit var mTabWidget: TabLayout
    @InjectView(R.id.contacts_list_screen_search_view)
    protected var mSearchView: CustomSearchView? = null

    /**
     * Created in initAdapter. reloadDataScreen points it at the presenter's current data provider
     * each time the filter changes.
     */
    protected lateinit var mAdapter: GenericPersonAdapter
    /**
     * A single instance serves both click and long-click callbacks of the adapter.
     */
    private val mPersonItemClickListener = PersonOnClickListener()
    /**
     * Only selection is forwarded to the presenter. updateVisibilityOfTabs removes this listener
     * while it rebuilds the tabs, so adding and reselecting tabs there does not call
     * changedFilterTab.
     */
    private val mTabListener = object : TabLayout.OnTabSelectedListener {
        @Override
        override fun onTabSelected(tab: TabLayout.Tab) {
            // Tabs are tagged with their EContactsFilterType in updateVisibilityOfTabs, and a tab
            // without a tag is ignored.
            if (tab.tag != null) {
                presenter.changedFilterTab(tab.tag as EContactsFilterType)
            }
        }

        @Override
        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        @Override
        override fun onTabReselected(tab: TabLayout.Tab) {
        }
    }

    /**
     * Returns the base presenter class for every Presenter type argument through an unchecked
     * cast. A subclass that needs another presenter class has to override this.
     */
    override fun getPresenterClass(): Class<Presenter> {
        return ContactListPresenter::class.java as Class<Presenter>
    }

    /**
     * Handles only ContactListPresenter.Events; events of any other type are dropped. Event data
     * is cast to the type each event carries: Int positions, Bundle navigation arguments,
     * FavoriteDataItem or String.
     */
    override fun onPresenterEvent(evt: PresenterEvent) {
        if (evt.type is ContactListPresenter.Events) {
            val type = evt.type
            Log.i(TAG, "Presenter Event: " + type.name)
            when (type) {
                ContactListPresenter.Events.SETUP_VISIBILITY -> setVisibilities()
                ContactListPresenter.Events.SETUP_SPINER -> setupSpinner()
                ContactListPresenter.Events.UPDATE_TAB_VISIBILITY -> updateVisibilityOfTabs()
                // A new filter means a new data provider, so the adapter is rebound first. For
                // tabs with remote contacts the search view opens right away, but only while the
                // network is connected.
                ContactListPresenter.Events.FILTER_TYPE_CHANGED -> {
                    reloadDataScreen()
                    if (presenter.activeTab.hasRemoteContact && presenter.isNetworkConnected) {
                        mSearchView?.open(presenter.activeTab.cleanSearchOnClose)
                    }
                    setVisibilities()
                }
                ContactListPresenter.Events.LIST_UPDATED -> {
                    mAdapter.notifyDataChanged()
                }
                ContactListPresenter.Events.ITEM_UPDATED -> {
                    // The data is the adapter position of the changed row.
                    val indexToChange = evt.data as Int
                    mAdapter.notifyItemChanged(indexToChange)
                }
                ContactListPresenter.Events.REMOVED_ACTIVE_ITEM -> {
                    val indexToChange = evt.data as Int
                    mAdapter.notifyItemRemoved(indexToChange)
                }
                ContactListPresenter.Events.SHOW_DETAILS_SCREEN -> {
                    val args = evt.data as Bundle
                    // A KEY_SUB_TYPE value of "XMPP" routes the arguments to the buddy display
                    // screen. Any other value, or a missing value, routes them to the contact
                    // display screen.
                    if (args.get(ContactListPresenter.KEY_SUB_TYPE) == "XMPP") {
                        mCoordinator.flow(args).goTo(EScreenList.BUDDY_DISPLAY)
                    } else {
                        mCoordinator.flow(args).goTo(EScreenList.CONTACT_DISPLAY)
                    }
                }
                ContactListPresenter.Events.SHOW_BUDDY_EDIT_SCREEN -> mCoordinator.flow(evt.data as Bundle).goTo(EScreenList.BUDDY_DISPLAY)
                ContactListPresenter.Events.SHOW_CONTACT_EDIT_SCREEN ->
                    goToContactEditScreen(evt.data as Bundle)
                ContactListPresenter.Events.SHOW_IM_CONVERSATION -> mCoordinator.flow(evt.data as Bundle).goTo(EScreenList.CONVERSATION)
                ContactListPresenter.Events.FAVORITE_CALL_OPTION_DIALOG -> showDialog(FAVORITE_CALL_DIALOG_ID, evt.data as Bundle)
                // Shows an undo bar naming the removed favorite. Tapping undo hands the same
                // FavoriteDataItem back to presenter.undoFavoriteRemove.
                ContactListPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {
                    val eventData = evt.data as FavoriteDataItem
                    val undoMessage = getString(R.string.tFavoriteRemoveSuccess, eventData.name)
                    getUndoAction()!!.setButtonText(R.string.undo_action).setDuration(UNDO_DELAY)
                            .setListener(object : UndoActionView.UndoActionAdapter() {
                                @Override
                                override fun onUndoClicked() {
                                    presenter.undoFavoriteRemove(eventData)
                                }
                            }).setMessageText(undoMessage).show(2)
                }
                ContactListPresenter.Events.SHOW_TOAST -> toastShort(evt.data as String)
                ContactListPresenter.Events.SHOW_XMPP_BUDDY_NUMBERS -> mCoordinator.flow(evt.data as Bundle).goTo(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY)
            }
        }
    }

    /**
     * In tablet mode the edit screen opens as a full-screen overlay dialog built in createDialog
     * under CONTACT_EDIT_OVERLAY. Otherwise the coordinator navigates to CONTACT_EDIT with the
     * same arguments.
     */
    fun goToContactEditScreen(args: Bundle) {
        if (isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, args)
        } else {
            mCoordinator.flow(args).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    /**
     * Handles the accept-all and decline-all buttons of the buddy request bar. Other ids get only
     * the super handling.
     */
    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.contacts_list_screen_accept_all -> presenter.acceptAllBuddyRequests()
            R.id.contacts_list_screen_decline_all -> presenter.declineAllBuddyRequests()
        }
    }


    /**
     * Picks the popup menu for the active tab's type, anchored below the tapped row. On the
     * buddies tab with the request sub-filter, it opens BUDDY_REQUEST_ACTIONS for the active item
     * instead. Tabs of any other type, such as PTT, get nothing.
     */
    open fun showOptionsDialog() {
        if (presenter.activeTab.tagName == EContactsFilterType.CONTACTS) {
            if (mActiveItemView != null) {
                showPopupMenu(R.menu.contact_list_operations, mActiveItemView!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        } else if (presenter.activeTab.tagName == EContactsFilterType.BUDDIES) {
            if (presenter.isRequestSubFilter) {
                showScreenForResult(EScreenList.BUDDY_REQUEST_ACTIONS, 8, presenter.activeItemData)
            } else {
                if (mActiveItemView != null) {
                    showPopupMenu(R.menu.buddy_list_operations, mActiveItemView!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                }
            }
        } else if (presenter.activeTab.tagName == EContactsFilterType.LDAP) {
            if (mActiveItemView != null) {
                showPopupMenu(R.menu.ldap_contact_list_operations, mActiveItemView!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        } else if (presenter.activeTab.tagName == EContactsFilterType.FAVORITES) {
            if (mActiveItemView != null) {
                showPopupMenu(R.menu.favorite_list_operations, mActiveItemView!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        }
    }


    /**
     * Runs in this order: bind the presenter's current data provider, attach the adapter and both
     * listeners, redraw, then set the presence matcher. Called from onCreate, on
     * FILTER_TYPE_CHANGED and after READ_CONTACTS is granted under code 140.
     */
    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun reloadDataScreen() {
        setDataProvider()
        mPersonsList.setAdapter(mAdapter)
        mAdapter.setOnItemClickListener(mPersonItemClickListener)
        mAdapter.setOnItemLongClickListener(mPersonItemClickListener)
        mAdapter.notifyDataChanged()
        mAdapter.setPresenceMatcher(presenter.getPresenceMatcher())
    }

    private fun setDataProvider() {
        mAdapter.setDataProvider(presenter.getDataProvider())
    }

    /**
     * The subscription made here is paired with presenter.unsubscribe in onStop, so events reach
     * the screen only between start and stop.
     */
    override fun onStart(args: Bundle?) {
        super.onStart(args)
        presenter.subscribe(this)
        mContactListPtt.onStart(mStartStopDisposables)
    }

    /**
     * Stores the layout manager's scroll state and the search view's state under their keys. A
     * missing search view stores null.
     */
    fun saveLayoutState(isScreenFinishing: Boolean) {
        save(LAYOUT_SAVE_STATE, mLinearLayoutManager.onSaveInstanceState())
        save(SEARCH_STATE, mSearchView?.saveState())
    }

    /**
     * Each key is checked for null before its cast, so a first start with nothing saved skips the
     * restore.
     */
    fun restoreLayoutState() {
        if (restore(LAYOUT_SAVE_STATE) != null) {
            mLinearLayoutManager.onRestoreInstanceState(restore(LAYOUT_SAVE_STATE) as Parcelable)
        }
        if (restore(SEARCH_STATE) != null) {
            mSearchView?.restoreState(restore(SEARCH_STATE) as Bundle)
        }
    }

    /**
     * State is saved before unsubscribing, while the views still hold the current scroll and
     * search state.
     */
    override fun onStop(isScreenFinishing: Boolean) {
        super.onStop(isScreenFinishing)
        saveLayoutState(isScreenFinishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String? = getString(R.string.tContacts)

    /**
     * The order matters. The list comes from the helper, the layout manager is set before the
     * adapter, and initAdapter must run before reloadDataScreen, which uses the lateinit mAdapter.
     * restoreLayoutState comes after the adapter and search view are ready so the saved state has
     * something to apply to.
     */
    override fun onCreate(args: Bundle?) {
        super<AbstractScreen>.onCreate(args)
        // The lambdas let ContactListPtt show popup menus and long toasts through this screen.
        mContactListPtt = ContactListPtt(getActivity(),
                { menuRes, anchor, onShow, listener -> showPopupMenu(menuRes, anchor, onShow, listener) },
                BriaGraph.settings,
                BriaGraph.rxSettings,
                BriaGraph.pttConversations,
                { msg -> toastLong(msg) },
                BriaGraph.permissionChecker)

        mMultiStateHelper = MultiStateViewHelper(getLayout(), getActivity())
        mPersonsList = mMultiStateHelper.fastScrollerRecyclerView

        mLinearLayoutManager = LinearLayoutManager(getActivity())
        mPersonsList.setLayoutManager(mLinearLayoutManager)
        updateVisibilityOfTabs()
        initAdapter()
        presenter.setupDataProviderSubscription()
        reloadDataScreen()
        setupSpinner()
        initSearchView()
        restoreLayoutState()
        mContactListPtt.onCreate(mPttContainer)
    }

    /**
     * In tablet mode the adapter is switched to single selection.
     */
    private fun initAdapter() {
        mAdapter = GenericPersonAdapter(mPersonsList)
        if (isInTabletMode) {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single)
        }
    }

    /**
     * Connects the search view's lifecycle to the presenter. Remote-contact tabs start and stop a
     * remote process, while local tabs filter through initSearch.
     */
    private fun initSearchView() {
        mSearchView?.let {
            it.setEventHandler(object : CustomSearchView.EventHandler {

                // Refills the box with the last query. A non-empty query is searched again. An
                // empty query is also searched on remote-contact tabs, so opening search there
                // starts a remote search at once. The tab strip is hidden while searching.
                override fun onOpened() {
                    var oldSearch = presenter.searchQuery
                    mSearchView!!.setSearchString(oldSearch)
                    if (oldSearch.isEmpty() && presenter.activeTab.hasRemoteContact) {
                        presenter.initSearch(oldSearch)
                    } else if (oldSearch.isNotEmpty()) {
                        presenter.initSearch(oldSearch)
                    }
                    setVisibilities()
                    hideTabWidget()
                }

                // Clearing the text wipes search data only on remote-contact tabs. Local tabs are
                // refiltered through searchFor.
                override fun onClear() {
                    if (presenter.activeTab.hasRemoteContact) {
                        presenter.clearAllSearchData()
                    }
                }

                // A non-empty query is kept in the presenter so onOpened can restore it; an empty
                // box leaves the old query in place. Closing also shows the tabs again and stops
                // any remote process.
                override fun onClosed() {
                    if (!TextUtils.isEmpty(mSearchView!!.searchString)) {
                        presenter.searchQuery = mSearchView!!.searchString
                    }
                    showTabWidget()
                    if (presenter.activeTab.hasRemoteContact) {
                        presenter.stopRemoteProcess()
                    }
                    setVisibilities()
                }

                // Remote-contact tabs start a remote search and set a 700 delayed-search interval
                // on the view. Local tabs filter through initSearch. Either way the query is
                // stored for the next onOpened.
                override fun searchFor(searchString: String) {
                    if (presenter.activeTab.hasRemoteContact) {
                        presenter.startRemoteProcess(searchString)
                        mSearchView?.setDelayedSearchInterval(700)
                        setVisibilities()
                    } else {
                        presenter.initSearch(searchString)
                    }
                    presenter.searchQuery = searchString
                }
            })
        }
    }

    /**
     * Slides the tab strip up by its own height, and the flag makes it invisible once the
     * animation ends.
     */
    protected fun hideTabWidget() {
        var args = Bundle()
        args.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true)
        AnimationUtils.animateViewUp(mTabWidget, -mTabWidget.height, args)
    }

    /**
     * The strip is made visible before it slides down, since hideTabWidget left it invisible.
     */
    protected fun showTabWidget() {
        mTabWidget.setVisibility(View.VISIBLE)
        AnimationUtils.animateViewDown(mTabWidget, -mTabWidget.height)
    }

    /**
     * Rebuilds the tab strip from the presenter tabs whose visibility is true. For example, five
     * tabs with one hidden give four tabs. Tabs are added unselected, updateSelectedTab then
     * selects the active one, and the listener is attached last so none of this triggers a filter
     * change.
     */
    open fun updateVisibilityOfTabs() {
        mTabWidget.removeAllTabs()
        mTabWidget.removeOnTabSelectedListener(mTabListener)
        presenter.allTabs
                .filter({ t -> t.visibility })
                .forEach {
                    val tab = mTabWidget.newTab().setTag(it.tagName)
                    // A tab with a non-zero icon id shows its icon; a tab with a zero icon id
                    // shows its text name.
                    if (it.iconTabId != 0) {
                        tab.setIcon(it.iconTabId)
                    } else {
                        tab.setText(getString(it.textNameId))
                    }
                    mTabWidget.addTab(tab, false)
                }
        recolorTabs()
        updateSelectedTab()
        mTabWidget.addOnTabSelectedListener(mTabListener)
    }

    /**
     * Applies the customizer registered for TabLayout to the rebuilt tab strip.
     */
    private fun recolorTabs() {
        val customizer = BriaGraph.abstractCustomizerFactory.getCustomizer(TabLayout::class.java)
        customizer.setTarget(mTabWidget)
        customizer.applyChanges()
    }

    /**
     * Selects each tab whose tag equals the active tab's tagName. When no tab matches, the current
     * selection stays as it is.
     */
    private fun updateSelectedTab() {
        val currentTabTag = presenter.activeTab
        for (i in 0 until mTabWidget.tabCount) {
            val tab = mTabWidget.getTabAt(i)
            if (tab != null) {
                if (tab.tag == currentTabTag.tagName) {
                    tab.select()
                }
            }
        }
    }

    @Override
    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Central redraw used after presenter events, search changes and resume. It sets the spinner,
     * list state, selected tab, spinner position, alphabet indexer, request buttons and menu, and
     * chooses between the PTT container and the list.
     */
    open fun setVisibilities() {
        val currentTabTag = presenter.activeTab
        if (currentTabTag.hasSubFilter) {
            mSpinner.setVisibility(View.VISIBLE)
        } else {
            mSpinner.setVisibility(View.INVISIBLE)
        }

        // Tabs that need a permission check show the error state while READ_CONTACTS is missing.
        // The error button requests it under code 140, and a grant re-subscribes the data provider
        // and reloads the list.
        if (currentTabTag.hasPermissionForCheck && !checkPermission("android.permission.READ_CONTACTS")) {
            mMultiStateHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR)
            mMultiStateHelper.permissionErrorButton?.setOnClickListener({
                requestPermission("android.permission.READ_CONTACTS", 140,
                        getString(R.string.tContactsListPermissionRequestExplanation))
            })
        } else {

            // Loading wins over empty, so a provider that is still loading shows the loading text
            // even while it has no items.
            if (presenter.isDataProviderLoading) {
                mMultiStateHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING)
                mMultiStateHelper.noDataView.setText(presenter.loadingString)
            } else if (presenter.isDataProviderEmpty) {
                mMultiStateHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY)
                mMultiStateHelper.noDataView.setText(presenter.errorDataString)
            } else {
                mMultiStateHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
            }
        }
        updateSelectedTab()
        updateSelectedSpinerPosition()
        // The alphabet indexer shows only on tabs that support it, with search closed and more
        // than 10 index letters. For example, 11 letters show it and 10 hide it.
        if (presenter.activeTab.hasAlphabetIndexer && !mSearchView!!.isOpen && mMultiStateHelper.fastScrollerRecyclerView.alphabetStringSize > 10) {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(true)
        } else {
            mMultiStateHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(false)
        }

        // Visibility is set through a safe call, so a layout without the request bar is skipped.
        mBuddyRequestsButtons?.setVisibility(if (presenter.areRequestsButtonsVisible()) View.VISIBLE else View.GONE)
        invalidateMenu()

        // The PTT tab shows its channel container and hides the list view; every other tab does
        // the reverse.
        mPttContainer.setVisible(currentTabTag.tagName == EContactsFilterType.PTT)
        mMultiStateHelper.multiStateView.setVisible(currentTabTag.tagName != EContactsFilterType.PTT)
    }

    /**
     * Builds the dialog for each id given to showDialog. Unknown ids fall through to super.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(data)
                    .build()
        }
        if (which == SURE_DELETE_DIALOG_ID) {
            return AlertDialog.Builder(getActivity())
                    .setMessage(R.string.tAreYouSureDialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    presenter.deleteActiveItem()
                                }
                            }).setNegativeButton(R.string.tNo, DialogInterface.OnClickListener { _, _ -> }).create()
        }
        if (which == FAVORITE_CALL_DIALOG_ID) {
            // Both values are read and then unwrapped with !!, so the bundle must carry
            // KEY_FAVORITE_ITEM and KEY_FAVORITE_NUMBERS.
            val favorite = data?.getParcelable<FavoriteDataItem>("KEY_FAVORITE_ITEM")
            val favoriteNumbers = data?.getParcelableArrayList<ArrayListItem>("KEY_FAVORITE_NUMBERS")
            return createFavoritesDialog(favorite!!, favoriteNumbers!!)
        }
        return super.createDialog(which, data)
    }

    /**
     * Lists the favorite's numbers in a cancelable dialog. The remember box starts checked when
     * the favorite has a non-zero preferredAction.
     */
    private fun createFavoritesDialog(favorite: FavoriteDataItem,
                                      favoriteNumbers: List<ArrayListItem>): Dialog {
        val dialog = AppCompatDialog(getActivity())
        dialog.setTitle(R.string.tFavoriteCallOptions)
        dialog.setContentView(R.layout.dialog_favorites_call_options)
        dialog.setCancelable(true)
        val rememberChoice = dialog.findViewById<CheckBox>(R.id.fav_call_options_remember)
        if (favorite.preferredAction != 0 && rememberChoice != null) {
            rememberChoice.setChecked(true)
        }
        val list = dialog.findViewById<RecyclerView>(R.id.fav_call_options_list)
        list?.setLayoutManager(LinearLayoutManager(getActivity()))
        val adapter = ArrayListAdapter(favoriteNumbers)
        adapter.setOnItemClickListener(object : OnRecyclerItemClickListener {
            override fun onItemClick(item: View?, index: Int) {
                dialog.dismiss()
                // The secondaryText of the tapped row is the address that is stored as the choice
                // and then called.
                val callTo = favoriteNumbers.get(index).secondaryText
                presenter.updateFavoriteCallChoice(favorite, callTo, rememberChoice!!.isChecked)
                presenter.directlyCallFavorite(favorite, callTo!!)
            }
        })
        list?.setAdapter(adapter)
        return dialog
    }

    /**
     * Maps options-menu and popup ids to presenter calls. The SMS item does nothing, and
     * super.onMenuItemClick handles every item afterwards, whichever branch ran.
     */
    @Override
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.mi_search -> mSearchView!!.open(presenter.activeTab.cleanSearchOnClose)
            R.id.contact_option_call -> presenter.handleFavoriteView()
            R.id.contact_option_im -> {
                if (presenter.canSendImActiveItem()) {
                    presenter.sendIm()
                } else {
                    toastLong(getString(R.string.tNoAccountActive))
                }
            }
            R.id.contact_option_add_favorite -> presenter.addContactToFavorite()
            R.id.contact_option_edit -> presenter.viewEditScreen()
            R.id.contact_option_view -> presenter.viewDetailsScreen()
            R.id.contact_option_sms -> {
            }
            R.id.contact_option_delete -> handleDeleteDialog()
            R.id.contact_option_remove_favorite -> presenter.deleteActiveItemFromFavorite()
            R.id.mi_add_contact -> handleAddPerson()
            R.id.mi_favorites_clear -> presenter.clearAllFavorites()
            else -> {
            }
        }
        return super.onMenuItemClick(item)
    }

    /**
     * On tabs that need a permission check without WRITE_CONTACTS, it requests the permission
     * under code 143. After a grant, onRequestPermissionsResult calls this again to show the
     * confirmation dialog.
     */
    fun handleDeleteDialog() {
        if (presenter.activeTab.hasPermissionForCheck && !checkPermission("android.permission.WRITE_CONTACTS")) {
            requestPermission("android.permission.WRITE_CONTACTS", 143, getActivity().getString(R.string.tPermissionContacts))
        } else {
            showDialog(SURE_DELETE_DIALOG_ID)
        }
    }

    /**
     * Asks for WRITE_CONTACTS under code 144 when the tab needs it; a grant re-enters here. With
     * the permission present, it dispatches by tab type: buddies, contacts or the favorites
     * picker, which is posted to run after the current callback. Other tab types do nothing.
     */
    open fun handleAddPerson() {
        val hasError = presenter.activeTab.hasPermissionForCheck && !checkPermission("android.permission.WRITE_CONTACTS")
        if (hasError) {
            if (!checkPermission("android.permission.WRITE_CONTACTS")) {
                requestPermission("android.permission.WRITE_CONTACTS", 144, getActivity().getString(R.string.tPermissionContacts))
            }
        } else if (!hasError) {
            when (presenter.activeTab.tagName) {
                EContactsFilterType.BUDDIES -> addBuddy()
                EContactsFilterType.CONTACTS -> addContact()
                EContactsFilterType.FAVORITES -> post { showScreenForResult(EScreenList.FAVORITES_PICKER) }
                else -> {
                }
            }
        }
    }

    /**
     * In tablet mode the favorites picker opens as a popup anchored to the add-contact toolbar
     * item, with its arrow and background in the toolbar color. Elsewhere it opens full screen.
     * Other screens use the default handling.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        when (whichScreen as EScreenList) {
            EScreenList.FAVORITES_PICKER -> {
                if (isInTabletMode) {
                    val color = Coloring.decodeColor(presenter.toolbarColor)
                    return ScreenHolderDialog.builder(getActivity())
                            .screen(EScreenList.FAVORITES_PICKER)
                            .anchorView(toolbar!!.findViewById(R.id.mi_add_contact))
                            .gravity(Gravity.BOTTOM)
                            .arrowColor(color)
                            .backgroundColor(color)
                            .bundle(data)
                            .build()
                } else {
                    return ScreenHolderDialog.builder(getActivity())
                            .screen(EScreenList.FAVORITES_PICKER)
                            .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                            .bundle(data)
                            .build()
                }
            }
            else -> return super.createDialogForResult(whichScreen, data)
        }
    }

    /**
     * Handles the result of the account chooser opened by handleAccountChooserScreen. The chosen
     * id is matched against the buddy-addable accounts, and if none matches, or ACCOUNT_ID is
     * missing and read as -1 with no account holding that id, nothing opens.
     */
    @MainThread
    override fun onNewMessage(args: Bundle, from: IScreenEnum) {
        super.onNewMessage(args, from)
        if (from == EScreenList.ACCOUNT_SELECT) {
            val accountId = args.getInt("ACCOUNT_ID", -1)
            for (account in presenter.getAllBuddyAddableAccounts()) {
                if (account.getId() == accountId) {
                    handleAddBuddyScreen(account)
                    break
                }
            }
        }
    }

    /**
     * Opens the account chooser for a result, with a filter value and a title. onNewMessage then
     * receives the picked account.
     */
    fun handleAccountChooserScreen() {
        val bundle = Bundle(2)
        bundle.putInt("ACCOUNT_FILTER", 2)
        bundle.putString("SCREEN_TITLE", getString(R.string.tChooseAccountRecipient))
        showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, bundle)
    }

    /**
     * For SIP accounts it needs WRITE_CONTACTS, requested under code 145, and then opens the
     * contact editor in add-buddy mode for that account. For XMPP accounts it opens the XMPP add
     * screen unless presence is offline, in which case it shows a toast. Other account types do
     * nothing.
     */
    fun handleAddBuddyScreen(account: Account) {
        val args = Bundle()
        if (account.type == EAccountType.Sip) {
            if (!checkPermission("android.permission.WRITE_CONTACTS")) {
                requestPermission("android.permission.WRITE_CONTACTS", 145, getActivity().getString(R.string.tPermissionContacts))
            } else {
                args.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                args.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
                args.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
                goToContactEditScreen(args)
            }
        } else if (account.type == EAccountType.Xmpp) {
            args.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
            if (presenter.isPresenceStatusOffline) {
                toastShort(getString(R.string.tAddXmppBuddyWhileOffline))
            } else {
                mCoordinator.flow(args).goTo(EScreenList.XMPP_BUDDY_ADD)
            }
        }
    }

    /**
     * With no addable account it shows a toast, with exactly one it opens that account's add-buddy
     * flow, and with two or more it lets the user choose.
     */
    private fun addBuddy() {
        val accounts = presenter.getAllBuddyAddableAccounts()
        when (accounts.size) {
            0 -> toastShort(R.string.tMissingXmppAndSipAccounts)
            1 -> handleAddBuddyScreen(accounts[0])
            else -> {
                // more than one account, let the user choose
                handleAccountChooserScreen()
            }
        }
    }

    /**
     * Opens the contact editor in add mode for a plain contact.
     */
    private fun addContact() {
        val args = Bundle()
        args.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        args.putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS)
        goToContactEditScreen(args)
    }

    @Override
    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        val currentTabTag = presenter.activeTab
        if (TextUtils.isEmpty(updateKey) || updateKey == "MENU_INFLATION_NORMAL" || updateKey == "MENU_INFLATION_UPDATE") {
            // The clear-favorites item stays only on a favorites tab whose list is not empty.
            if (currentTabTag.tagName != EContactsFilterType.FAVORITES) {
                menu.removeItem(R.id.mi_favorites_clear)
            } else {
                // favorites tab, nothing to clear when the list is empty
                if (presenter.isDataProviderEmpty) {
                    menu.removeItem(R.id.mi_favorites_clear)
                }
            }
            // remove search if the active tab doesn't offer it from the menu
            if (!currentTabTag.hasSearchFromMenu) {
                menu.removeItem(R.id.mi_search)
            }
            // The add item is titled "add buddy" on the buddies tab and "add contact" elsewhere,
            // and it is removed on tabs without add support.
            if (presenter.activeTab.hasAddNewContact) {
                if (currentTabTag.tagName == EContactsFilterType.BUDDIES) {
                    menu.findItem(R.id.mi_add_contact).setTitle(R.string.tAddBuddy)
                } else {
                    menu.findItem(R.id.mi_add_contact).setTitle(R.string.tAddContact)
                }
            } else {
                menu.removeItem(R.id.mi_add_contact)
            }
        } else { //popup menu
            // In a contacts popup only one of add-favorite and remove-favorite is left, depending
            // on whether the active item is already a favorite. SMS is removed from every popup,
            // and IM and delete are removed when the presenter disallows them.
            if (currentTabTag.tagName == EContactsFilterType.CONTACTS) {
                if (!presenter.isContactFavorite) {
                    menu.removeItem(R.id.contact_option_remove_favorite)
                } else {
                    menu.removeItem(R.id.contact_option_add_favorite)
                }
            }

            if (!presenter.canSendImActiveItem()) {
                menu.removeItem(R.id.contact_option_im)
            }
            menu.removeItem(R.id.contact_option_sms)

            if (!presenter.canDeleteActiveItem()) {
                menu.removeItem(R.id.contact_option_delete)
            }
        }
    }

    /**
     * Has three entries when buddy requests are available and two otherwise. The chosen position
     * goes straight to setSubFilterType; for example, position 2 selects the requests entry.
     */
    fun setupSpinner() {
        if (presenter.isRequestAvailable) {
            SpinnerUtils.populateSpinner(mSpinner,
                    getString(R.string.tDisplayAllBuddies),
                    getString(R.string.tDisplayOnlyOnlineBuddies),
                    getString(R.string.tDisplayOnlyBuddyRequests))
        } else {
            SpinnerUtils.populateSpinner(mSpinner,
                    getString(R.string.tDisplayAllBuddies),
                    getString(R.string.tDisplayOnlyOnlineBuddies))
        }
        SpinnerUtils.setSpinnerListener(mSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.setSubFilterType(position)
            }
        })
        updateSelectedSpinerPosition()
    }

    /**
     * Sets the spinner only for an in-range position that differs from the current one. For
     * example, a stored value of 2 on a two-entry spinner is skipped.
     */
    private fun updateSelectedSpinerPosition() {
        val selection = presenter.subFilterType
        if (selection >= 0 && selection < mSpinner.adapter.count && selection != mSpinner.selectedItemPosition) {
            mSpinner.setSelection(selection)
        }
    }

    /**
     * Only the first grant result is checked. On a grant, the action that asked for the permission
     * is retried by its request code; a denial is only logged.
     */
    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // From API 26, while the screen is visible, any granted result is followed by a
            // READ_CONTACTS request under UNKNOWN_PERMISSION_CODE. On those versions a permission
            // is granted only when it is requested itself, even within one permission group.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isVisible) {
                requestPermission("android.permission.READ_CONTACTS", UNKNOWN_PERMISSION_CODE, getString(R.string.tPermissionContacts));
            }
            when (requestCode) {
                143 -> {
                    handleDeleteDialog()
                }
                144 -> {
                    handleAddPerson()
                }
                145 -> {
                    // Reopens the add-buddy flow for every SIP account, since the one that asked
                    // for the permission is not recorded.
                    for (account in presenter.getAllBuddyAddableAccounts()) {
                        if (account.getType() == EAccountType.Sip) {
                            handleAddBuddyScreen(account)
                        }
                    }
                }
                140 -> {
                    presenter.setupDataProviderSubscription()
                    reloadDataScreen()
                }
            }
        } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
    }

    /**
     * A tap makes the row active. It then shows the request actions when the request sub-filter is
     * on, or the details screen otherwise. A long tap opens the options popup on any tab in phone
     * mode, but only on the favorites tab in tablet mode.
     */
    private inner class PersonOnClickListener : OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {

        override fun onItemClick(item: View, index: Int) {
            presenter.setActiveItemPosition(index)
            mActiveItemView = item
            if (presenter.isRequestSubFilter) {
                showOptionsDialog()
            } else {
                presenter.viewDetailsScreen()
            }
        }

        override fun onItemLongClick(item: View, index: Int) {
            if (!isInTabletMode || presenter.activeTab.tagName == EContactsFilterType.FAVORITES) {
                presenter.setActiveItemPosition(index)
                mActiveItemView = item
                showOptionsDialog()
            }
        }
    }

    companion object {
        /**
         * Tag used by Log when presenter events arrive.
         */
        private const val TAG = "ContactsListScreen"
    }

}
