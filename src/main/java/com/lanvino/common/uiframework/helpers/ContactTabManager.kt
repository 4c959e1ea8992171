/*
 * Builds and holds the contact screen's tab list, choosing one of three layouts from feature flags
 * (Genband first, then FeatureX, else a generic set), and tracks which tab is active plus a
 * sub-filter that can redirect buddy or friend tabs to a shared buddy-request provider. The
 * constructor builds the tabs first and only then registers as a settings, settings-owner and
 * account-state observer. Later callbacks only flip visibility flags on the existing tab items and
 * push the active tab through a serialized subject as a refresh signal. An owner change rebuilds
 * every tab with new data provider instances and resets the sub-filter.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.net.Uri

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.broadworks.BroadworksDataProvider
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.v2.BriaTeamsDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyRequestDataProvider
import com.lanvino.common.controller.contacts.genband.FriendPresenceMatcher
import com.lanvino.common.controller.contacts.genband.GenbandDirectoryDataProvider
import com.lanvino.common.controller.contacts.genband.GenbandFriendsDataProvider
import com.lanvino.common.controller.contacts.ldap.LdapDataProvider
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataProvider
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.contacts.local.provider.PttDataProvider
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.presence.BuddyPresenceMatcher
import com.lanvino.common.controller.presence.ContactPresenceMatcher
import com.lanvino.common.controller.presence.FavoritePresenceMatcher
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.GlobalConstants.EContactsFilterType

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.EnumSet

/**
 * Handles definition for All tabs in fragments
 */
open class ContactTabManager(
        private val context: Context,
        private val settings: Settings,
        private val accounts: IAccounts,
        private val buddies: Buddies,
        private val xmppBuddies: XmppBuddies,
        private val sipBuddies: SipBuddies,
        private val buddyRequests: BuddyRequests,
        private val favoritesApi: FavoritesApi,
        private val contactChangedObservable: Observable<Uri>,
        private val contactsApi: ContactsApi,
        private val teams: TeamsModule,
        private val buddyComparator: BuddyComparator,
        private val sipBuddyAccounts: SipBuddyAccounts,
        private val licenseController: LicenseController
) : ISettingsObserver, ISettingsOwnerObserver, IAccountObserver {
    /**
     * Sub-filter codes stored in subFilterType; only SUBTYPE_REQUESTS changes behaviour, in
     * getActiveDataProvider.
     */
    private val SUBTYPE_ALL: Int = 0
    private val SUBTYPE_ONLINE: Int = 1
    private val SUBTYPE_REQUESTS: Int = 2
    /**
     * Serialized so that onNext calls from settings and account callbacks on different threads
     * reach subscribers one at a time; as a PublishSubject it replays nothing to late subscribers.
     */
    private val updateTabVisibilityObservable = PublishSubject.create<ContactTabItem>().toSerialized()
    /**
     * Only changes to these three settings are delivered to onSettingsChanged, which checks
     * exactly these keys.
     */
    private val mObservedSettings = EnumSet.of(
                                                ESetting.FeatureImps,
                                                ESetting.ImPresence,
                                                ESetting.LdapEnabled)
    /**
     * Nullable in type, but it is private and the shown code never assigns it null, so the null
     * checks below never skip work.
     */
    private var tabList: ArrayList<ContactTabItem>? = ArrayList()
    /**
     * Set by whichever initialize*Tabs branch runs; reading it before initializeTabs has finished
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var activeTab: ContactTabItem
    /**
     * Holds one of the SUBTYPE values by convention; reset to SUBTYPE_ALL only by reInit, not by
     * initializeTabs.
     */
    private var subFilterType: Int = 0
    /**
     * Created once in init and never rebuilt, so it survives reInit while all tab providers are
     * replaced.
     */
    private var mBuddyRequestDataProvider: BuddyRequestDataProvider

    /**
     * Tabs and activeTab are populated before any observer is attached, so the callbacks below act
     * on a built list.
     */
    init {
        initializeTabs()
        mBuddyRequestDataProvider =  BuddyRequestDataProvider(buddyRequests)
        settings.attachWeakObserver(this, mObservedSettings)
        settings.attachWeakOwnerObserver(this)
        accounts.attachStateObserver(this)
    }

    fun getSUBTYPE_ALL(): Int {
        return SUBTYPE_ALL
    }

    fun getSUBTYPE_ONLINE(): Int {
        return SUBTYPE_ONLINE
    }

    fun getSUBTYPE_REQUESTS(): Int {
        return SUBTYPE_REQUESTS
    }

    fun getUpdateTabVisibilityObservable(): Subject<ContactTabItem> {
        return updateTabVisibilityObservable
    }

    /**
     * Clears and refills the same list object, so references obtained from getAllTabList see the
     * new tabs. Genband wins over FeatureX when both flags are set. Each call constructs new
     * matchers and data providers for every tab.
     */
    fun initializeTabs() {
        tabList?.clear()
        if (Settings.get(context).getBool(ESetting.FeatureGenband)) {
            initializeGenbandTabs()
        } else if (Settings.get(context).getBool(ESetting.FeatureX)) {
            initializeTeamsTabs()
        } else {
            initializeGenericTabs()
        }
    }

    /**
     * Used on owner change; also drops any requests sub-filter, since the active tab is reset to a
     * branch default.
     */
    fun reInit() {
        initializeTabs()
        subFilterType = SUBTYPE_ALL
    }

    /**
     * Layout order is TEAM, CONTACTS, BUDDIES, FAVORITES. The team and buddy visibilities are
     * computed once here and afterwards changed only by onSettingsChanged.
     */
    private fun initializeTeamsTabs() {
        val teamTab = ContactTabItem(EContactsFilterType.TEAM, R.string.tSwitchToTeamTab, false, true,
            R.string.tContactsLoading, false,
            BuddyPresenceMatcher(context, buddies), BriaTeamsDataProvider(xmppBuddies, BriaGraph.teams, buddyComparator, accounts)
                , visibility = calculateForTeamsTabVisibility(), imageResource = R.drawable.contacts_screen_tab_team,
            isTransitionTab = false)

        tabList?.add(teamTab)

        val contactsTab = ContactTabItem(EContactsFilterType.CONTACTS, R.string.tSwitchToContacts, true, false,
                R.string.tContactsLoading, false,
                ContactPresenceMatcher(context, sipBuddies),
                ContactDataProviderV2(
                        context, settings, contactChangedObservable,
                        contactsApi, BriaGraph.contactsDB, buddies, sipBuddyAccounts, licenseController),
                imageResource = R.drawable.team_tab_contact_selector
        )

        tabList?.add(contactsTab)

        val buddiesTab = ContactTabItem(EContactsFilterType.BUDDIES, R.string.tSwitchToBuddies, false, true,
                R.string.tBuddiesLoading, false,
                BuddyPresenceMatcher(context, buddies),
                BuddyDataProvider(buddies, sipBuddyAccounts, buddyComparator, teams, accounts),
                visibility = calculateForBuddyTabVisibility(),
                imageResource = R.drawable.team_tab_buddies_selector)

        tabList?.add(buddiesTab)

        val favoritesTab = ContactTabItem(EContactsFilterType.FAVORITES, R.string.tFavorites, true, false,
                R.string.tContactsLoading, false,
                FavoritePresenceMatcher(context, sipBuddies),
                FavoriteDataProvider(favoritesApi, buddies),
                isFavorites = true,
                imageResource = R.drawable.team_tab_favorite_selector,
                isTransitionTab = true)
        tabList?.add(favoritesTab)

        // The contacts tab starts active even though the team tab is first in the list.
        activeTab = contactsTab
    }

    /**
     * Layout order is CONTACTS, FRIENDS, DIRECTORY, FAVORITES.
     */
    private fun initializeGenbandTabs() {
        val contactsTab = ContactTabItem(EContactsFilterType.CONTACTS, R.string.tSwitchToContacts, true, false,
                R.string.tContactsLoading, false,
                ContactPresenceMatcher(context, sipBuddies),
                ContactDataProviderV2(
                        context, settings, contactChangedObservable,
                        contactsApi, BriaGraph.contactsDB, buddies, sipBuddyAccounts, licenseController)
                )
        tabList?.add(contactsTab)

        // Both this tab and the directory tab dereference the Genband contact module with !!, so a
        // null module makes Genband initialization throw here, before the directory tab.
        val friendsTab = ContactTabItem(EContactsFilterType.FRIENDS, R.string.tFriends, false, true,
                R.string.tFriendsLoading, false,
                FriendPresenceMatcher(context, BriaGraph.genbandContactModule),
                GenbandFriendsDataProvider(BriaGraph.genbandContactModule!!, buddies))
        tabList?.add(friendsTab)

        // Requires the Genband contact module; if it is null, the !! operator throws during
        // construction. Without a registered SIP account the directory tab starts hidden.
        val registrationSnapshot = accounts.getAccount(AccountsFilter.SIP)

        // Visible only when a SIP account is found and its state is Registered; a null account
        // yields false. onChannelStateChanged updates it afterwards.
        val directoryTab = ContactTabItem(
                EContactsFilterType.DIRECTORY,
                R.string.tDirectory,
                isLongPressEnabled = false, isCheckEnabled = false, isEmptyTextID = R.string.tDirectoryLoading,
                dataProvider = GenbandDirectoryDataProvider(BriaGraph.genbandContactModule!!),
                isDirectory = true, visibility =  registrationSnapshot?.state == ERegistrationState.Registered, isGenbandDirectory = true)

        tabList?.add(directoryTab)

        val favoritesTab = ContactTabItem(EContactsFilterType.FAVORITES, R.string.tFavorites, true, false,
                R.string.tContactsLoading, false,
                FavoritePresenceMatcher(context, sipBuddies),
                FavoriteDataProvider(favoritesApi, buddies),
                isFavorites = true,
                isTransitionTab = true)

        tabList?.add(favoritesTab)

        activeTab = contactsTab
    }

    /**
     * With push-to-talk on, a PTT tab is put first and becomes active, and the favorites tab is
     * left out; with it off, favorites is added last and contacts is active. Example: PTT on,
     * BroadWorks off, FeatureLdap on gives PTT, CONTACTS, BUDDIES, LDAP.
     */
    private fun initializeGenericTabs() {
        if (isPttEnabled()) {
            tabList?.add(ContactTabItem(EContactsFilterType.PTT, R.string.tPttChannels, isEmptyTextID = R.string.tPttChannels, dataProvider = PttDataProvider()))
        }

        tabList?.add(ContactTabItem(EContactsFilterType.CONTACTS,
                R.string.tSwitchToContacts, isLongPressEnabled = true,
                isEmptyTextID = R.string.tContactsLoading,
                matcher = ContactPresenceMatcher(context, sipBuddies),
                dataProvider = ContactDataProviderV2(context, settings, contactChangedObservable, contactsApi,
                        BriaGraph.contactsDB, buddies, sipBuddyAccounts, licenseController)
        ))

        tabList?.add(ContactTabItem(EContactsFilterType.BUDDIES,
                R.string.tSwitchToBuddies, isCheckEnabled = true, isEmptyTextID = R.string.tBuddiesLoading,
                matcher = BuddyPresenceMatcher(context, buddies),
                dataProvider= BuddyDataProvider(buddies, sipBuddyAccounts, buddyComparator, teams,
                        accounts),
                visibility =  calculateForBuddyTabVisibility()
        ))

        // The tab is only added when BroadWorks full is enabled, so its visibility argument is
        // always true at creation.
        if (BriaGraph.broadWorksModule.isBroadworksFullEnabled()) {
            tabList?.add(ContactTabItem(EContactsFilterType.BROADWORKS, R.string.tDirectory, isEmptyTextID = R.string.tContactsLoading,
                    dataProvider = BroadworksDataProvider(BriaGraph.broadWorksModule),
                        visibility =  BriaGraph.broadWorksModule.isBroadworksFullEnabled()))
        }
        // The tab exists whenever FeatureLdap is on but starts visible only if LdapEnabled is also
        // on. FeatureLdap is not an observed setting, so changing it has no effect until the tabs
        // are rebuilt.
        if (Settings.get(context).getBool(ESetting.FeatureLdap)) {
            tabList?.add(ContactTabItem(EContactsFilterType.LDAP, R.string.tDirectory, isEmptyTextID = R.string.tBuddiesLoading, dataProvider = LdapDataProvider(BriaGraph.ldapModule),
                    isDirectory = true, visibility = isLdapFeature()))
        }

        if (!isPttEnabled()) {
            tabList?.add(ContactTabItem(EContactsFilterType.FAVORITES, R.string.tFavorites, isLongPressEnabled = true, isEmptyTextID = R.string.tContactsLoading,
                    matcher = FavoritePresenceMatcher(context, sipBuddies),
                    dataProvider = FavoriteDataProvider(favoritesApi, buddies),
                    isFavorites = true,
                    isTransitionTab = true))
        }

        // first() cannot throw here because the contacts tab is always added in this branch.
        activeTab = tabList!!.first()
    }

    /**
     * Both the feature flag and the user toggle must be true; reads the injected settings, while
     * the other checks use Settings.get(context).
     */
    private fun isPttEnabled() = settings.getBool(ESetting.FeaturePushToTalk) && settings.getBool(ESetting.PushToTalkEnabled)

    fun getBuddyReqestDataProvider(): BuddyRequestDataProvider {
        return mBuddyRequestDataProvider
    }

    /**
     * The requests sub-filter applies only to BUDDIES and FRIENDS tabs. Example: active BUDDIES
     * with subFilterType 2 returns the request provider; with 1 it returns the buddy tab's own
     * provider. Any other tab ignores subFilterType.
     */
    fun getActiveDataProvider(): IContactActionDataProvider<IPersonListItem> {
        return if ((activeTab.tagName == EContactsFilterType.BUDDIES || activeTab.tagName == EContactsFilterType.FRIENDS)
                && subFilterType == SUBTYPE_REQUESTS) mBuddyRequestDataProvider
        else activeTab.dataProvider
    }

    /**
     * Returns the live list, not a copy; callers that modify it change this manager's tabs.
     */
    fun getAllTabList(): ArrayList<ContactTabItem>? {
        return tabList
    }

    /**
     * Leaves the active tab unchanged when no tab has the tag, for example LDAP when FeatureLdap
     * is off; the sub-filter is not reset.
     */
    fun setActiveTab(activeTab: GlobalConstants.EContactsFilterType) {
        if (tabList != null)
            for (item in tabList!!) {
                if (item.tagName == activeTab) {
                    this.activeTab = item
                }
            }
    }


    fun getActiveTab(): ContactTabItem {
        return activeTab
    }

    /**
     * Returns the first tab with the tag, or null when the current layout has no such tab.
     */
    fun getContactTabItem(tagName: GlobalConstants.EContactsFilterType): ContactTabItem? {
        if (tabList != null)
            for (item in tabList!!) {
                if (item.tagName == tagName) {
                    return item
                }
            }
        return null
    }

    /**
     * No range check; any value other than SUBTYPE_REQUESTS behaves like SUBTYPE_ALL in
     * getActiveDataProvider.
     */
    fun setSubFilterType(subFilterType: Int) {
        this.subFilterType = subFilterType
    }

    fun getSubFilterType(): Int {
        return subFilterType
    }

    /**
     * Both the LDAP feature flag and the LdapEnabled setting must be true.
     */
    private fun isLdapFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureLdap) && Settings.get(context).getBool(ESetting.LdapEnabled)
    }

    /**
     * Only sets the flag; it does not emit, so callers push the refresh themselves. A tag absent
     * from the current layout changes nothing.
     */
    fun setTabVisibility(tag: EContactsFilterType, value: Boolean) {
        for (item in getAllTabList()!!) {
            if (item.tagName === tag) {
                item.visibility = value
            }
        }
    }

    /**
     * Builds a new list each call, with tab providers in tab order followed by the buddy-request
     * provider last.
     */
    fun getAllDataProviders(): ArrayList<IContactActionDataProvider<IPersonListItem>> {
        val list = ArrayList<IContactActionDataProvider<IPersonListItem>>()
        tabList?.forEach {
            list.add(it.dataProvider)
        }
        list.add(mBuddyRequestDataProvider)
        return list
    }

    /**
     * True only when FeatureX is on, at least one XMPP account has Hardwired set, and IMPS is both
     * available and enabled.
     */
    fun calculateForTeamsTabVisibility(): Boolean {
        val accountsFilter = AccountsFilter.XMPP
        val xmppAccounts = Accounts.get(context).getAccounts(accountsFilter)
        val hardwiredXmppAccounts = xmppAccounts.filter { it.getBool(EAccountSetting.Hardwired) }
        return Settings.get(context).getBool(ESetting.FeatureX) && hardwiredXmppAccounts.any() && ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()
    }

    /**
     * Under FeatureX the buddies tab shows, given IMPS is available and enabled, when the XMPP
     * accounts are anything other than none or a single hardwired one, or when a SIP account has
     * IM/presence on. Example: one hardwired XMPP account and no such SIP account gives false; two
     * XMPP accounts, one hardwired, give true. Without FeatureX only the IMPS checks count.
     */
    fun calculateForBuddyTabVisibility(): Boolean {
        if (Settings.get(context).getBool(ESetting.FeatureX)) {
            val accountsFilter = AccountsFilter.XMPP
            val xmppAccounts = Accounts.get(context).getAccounts(accountsFilter)
            // SIP accounts that have IM/presence turned on
            val sipAccountList = Accounts.get(context).getAccounts(IAccountsFilter { it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence) })
            val xmppAccountHardwired = xmppAccounts.size == 1 && xmppAccounts[0].getBool(EAccountSetting.Hardwired)
            val noXmppAccounts = xmppAccounts.isEmpty()
            val hasSipAccount = sipAccountList.isNotEmpty()
            return ImpsUtils.isImpsFeatureEnabled()  && ImpsUtils.isImpsEnabled() && (!xmppAccountHardwired && !noXmppAccounts || hasSipAccount)
        } else {
            return ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()
        }
    }

    /**
     * Returns the same subject as getUpdateTabVisibilityObservable.
     */
    fun getUpdatedTabObserver(): Subject<ContactTabItem> {
        return updateTabVisibilityObservable
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {

    }

    override fun onUpdateRequested(account: Account?, changedSettings: Set<EAccountSetting>?) {

    }

    /**
     * Both blocks can run for one change set, emitting the active tab twice. The emitted value is
     * the active tab regardless of which tab changed, so subscribers treat it as a signal to
     * refresh visibility.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)) {
            setTabVisibility(EContactsFilterType.BUDDIES, calculateForBuddyTabVisibility())
            setTabVisibility(EContactsFilterType.TEAM, calculateForTeamsTabVisibility())
            updateTabVisibilityObservable.onNext(getActiveTab())
        }

        if (changedSettings.contains(ESetting.LdapEnabled)) {
            setTabVisibility(EContactsFilterType.LDAP, isLdapFeature())
            updateTabVisibilityObservable.onNext(getActiveTab())
        }
    }

    /**
     * Reacts only to the SIP channel of SIP accounts; any state other than Registered hides the
     * directory tab. In layouts without a DIRECTORY tab nothing changes, yet the active tab is
     * still emitted.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        if (account.type == EAccountType.Sip && channel.getChannel() == ERegistrationChannel.Sip) {
            val registeredGbs = state == ESipRegistrationState.Registered
            if (registeredGbs)
                setTabVisibility(EContactsFilterType.DIRECTORY, true)
            else
                setTabVisibility(EContactsFilterType.DIRECTORY, false)
            updateTabVisibilityObservable.onNext(getActiveTab())
        }
    }

    /**
     * Rebuilds tabs and resets the sub-filter without emitting on the update subject.
     */
    override fun onOwnerChanged() {
        reInit()
    }
}
