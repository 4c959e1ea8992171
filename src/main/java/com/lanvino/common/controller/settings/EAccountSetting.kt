/*
 * Keys for values kept for each account, such as credentials, voicemail, messaging and remote-sync
 * options, listed alphabetically.
 */
package com.lanvino.common.controller.settings

/** An account's settings. */
enum class EAccountSetting {
    AccountName,
    Disable3gCallAcc,
    DisplayName,
    Domain,
    Hardwired,
    IsIMPresence,
    IsSMS,
    MwiWaitingMsg,
    NewVMCount,
    Password,
    RemoteSyncEnabled,
    RemoteSyncPassword,
    RemoteSyncServer,
    RemoteSyncSupported,
    UsePushNotifications,
    UserName,
    VMNumber
}
