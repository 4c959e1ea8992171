/*
 * Holds the string ids of the notification channels and channel groups used by the notification
 * classes. Android stores each channel's importance, sound and vibration under its id, and
 * recreating a channel with an existing id does not change those values, so a change in behaviour
 * needs a new id. Constants ending in _OLD or _OLD_2 name ids that a newer constant replaces; for
 * example, NotificationCallLog deletes CALL_HISTORY_CHANNEL_ID_OLD before creating
 * CALL_HISTORY_CHANNEL_ID.
 */
package com.lanvino.common.notification;

public class NotificationChannelId {
    public static final String CALL_CHANNEL_ID = "calls_channel_id";
    public static final String IM_SUMMARY_CHANNEL_ID_OLD = "im_summary_channel_id";
    public static final String CHAT_ROOM_SUMMARY_CHANNEL_ID_OLD = "chat_room_summary_channel_id";
    /**
     * The current IM channel; IM_CHANNEL_ID_OLD and IM_CHANNEL_ID_OLD_2 are the two ids it
     * replaces.
     */
    public static final String IM_CHANNEL_ID = "im_channel_id_updated_updated";
    public static final String IM_CHANNEL_ID_OLD = "im_channel_id";
    public static final String IM_CHANNEL_ID_OLD_2 = "im_channel_id_updated";
    public static final String CHAT_ROOM_CHANNEL_ID = "chat_room_channel_id_updated";
    public static final String CHAT_ROOM_CHANNEL_ID_OLD = "chat_room_channel_id";
    /**
     * Package-private like the call history and requests ids, so only classes in this package use
     * them.
     */
    static final String VOICE_MAIL_CHANNEL_ID = "voice_mail_channel_id_updated";
    static final String VOICE_MAIL_CHANNEL_ID_OLD = "voice_mail_channel_id";
    public static final String INCOMING_CALL_CHANNEL_ID = "incoming_calls_channel_id_updated";
    public static final String INCOMING_CALL_CHANNEL_ID_OLD = "incoming_calls_channel_id";
    public static final String INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID = "incoming_calls_silent_without_headsup_channel_id";
    public static final String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID = "incoming_calls_without_headsup_channel_id_updated";
    public static final String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID_OLD = "incoming_calls_without_headsup_channel_id";
    static final String CALL_HISTORY_CHANNEL_ID_OLD = "call_history_channel_id";
    /**
     * The silent, low-importance call history channel that NotificationCallLog creates.
     */
    static final String CALL_HISTORY_CHANNEL_ID = "call_history_channel_id_updated";
    public static final String FILE_TRANSFER_CHANNEL_ID = "file_transfer_channel_id_updated_updated";
    public static final String FILE_TRANSFER_CHANNEL_ID_OLD_2 = "file_transfer_channel_id_updated";
    public static final String FILE_TRANSFER_CHANNEL_ID_OLD = "file_transfer_channel_id";
    public static final String REMINDERS_CHANNEL_ID = "reminders_channel_id";
    public static final String MENTION_CHANNEL_ID = "mention_channel_id";
    /**
     * Created by NotificationBuddyRequest with default importance and vibration enabled.
     */
    static final String REQUESTS_CHANNEL_ID = "requests_channel_id";
    public static final String CONNECTIVITY_CHANNEL_ID = "connectivity_channel_id";
    public static final String SILENT_CHANNEL_ID = "silent_channel_id";
    public static final String SERVICE_MESSAGES_CHANNEL_ID = "service_messages_channel_id";
    public static final String INCOMING_CALL_SILENT_CHANNEL_ID = "incoming_calls_silent_channel_id";
    /**
     * Group ids rather than channel ids; they use a separate upper-case naming pattern.
     */
    public static final String INCOMING_CALLS_GROUP_ID = "INCOMING_CALLS_GROUP_ID";
    public static final String MESSAGING_GROUP_ID = "MESSAGING_GROUP_ID";
}
