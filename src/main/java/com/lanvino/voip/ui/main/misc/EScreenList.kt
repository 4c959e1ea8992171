/*
 * Maps each screen of the app to its screen class by fully qualified name; getScreenClass looks
 * the class up by reflection when it is asked. Screens are opened through these entries, for
 * example CONVERSATION opening FILE_PICKER for a result.
 */
package com.lanvino.voip.ui.main.misc

import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum

/**
 * The app's screens. Each names its screen class, which is loaded when the screen is shown, so an entry may
 * name a screen that a later part of the build brings.
 */
enum class EScreenList(private val className: String) : IScreenEnum {
    CONTACTS("com.lanvino.voip.ui.main.contacts.ContactListScreen"),
    BROADWORKS_CONTACTS("com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactListScreen"),
    TEAMS_CONTACTS("com.lanvino.voip.ui.main.contacts.teams.BriaTeamsContactListScreen"),
    CONTACT_DISPLAY("com.lanvino.voip.ui.main.contacts.ContactDisplayScreen"),
    CONTACT_EDIT("com.lanvino.voip.ui.main.contacts.ContactEditScreen"),
    BUDDY_DISPLAY("com.lanvino.voip.ui.main.contacts.BuddyDisplayScreen"),
    BUDDY_REQUEST_ACTIONS("com.lanvino.voip.ui.main.contacts.BuddyRequestActionsScreen"),
    XMPP_BUDDY_ADD("com.lanvino.voip.ui.main.contacts.XmppBuddyAddScreen"),
    CHOOSE_NUMBER_OF_XMPP_BUDDY("com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyScreen"),
    FAVORITES_PICKER("com.lanvino.voip.ui.main.contacts.FavoritesPickerScreen"),
    ACCOUNT_SELECT("com.lanvino.voip.ui.main.misc.AccountSelectScreen"),
    /**
     * ConvScreen opens FILE_PICKER for a result and reads the paths it returns under
     * FILES_TO_SEND.
     */
    CONVERSATION("com.lanvino.voip.ui.main.im.ConvScreen"),
    FILE_PICKER("com.lanvino.voip.ui.main.im.FilePickerScreen"),
    CALL_LOG("com.lanvino.voip.ui.main.calllog.CallLogListScreen"),
    CALL_LOG_DETAILS("com.lanvino.voip.ui.main.calllog.CallLogDetailsScreen"),
    ONBOARDING_WEB_VIEW("com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen"),
    AIRATEL_WEB_VIEW("com.lanvino.voip.ui.login.onboarding.AiratelWebViewScreen"),
    LUCKY_MOBILE_WEB_VIEW("com.lanvino.voip.ui.login.onboarding.LuckyMobileWebViewScreen");

    /**
     * Class.forName throws ClassNotFoundException when the string does not match a class exactly,
     * so renaming or moving a screen class means changing its string here too. Because of erasure,
     * the cast checks only that the result is a Class, not that it extends AbstractScreen.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getScreenClass(): Class<out AbstractScreen<*>> =
            Class.forName(className) as Class<out AbstractScreen<*>>
}
