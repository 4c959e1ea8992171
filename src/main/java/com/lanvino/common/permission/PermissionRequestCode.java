/*
 * Fixed request codes that Android permission requests pass out and get back in the result
 * callback. The codes let one handler tell apart which request a result belongs to. Permission
 * codes run from 100 to 145, and two photo codes sit in a separate block at 210.
 */
package com.lanvino.common.permission;

/**
 * Each value is unique, even where two codes ask for the same permission from different screens.
 * This lets a result be traced to the exact flow that asked.
 */
public class PermissionRequestCode {
	//NOTE: Only one Activity should serve requests for one PermissionRequestCode so we can not reuse one request code in the app
	
	public static final int CP_PERMISSION_ASK_MULTIPLE = 100;
	
	/**
	 * Single-request codes increase by one from 101. A new code takes the next free number after
	 * 145, so that it stays unique.
	 */
	public static final int CP_PERMISSION_READ_PHONE_STATE = 101;
	public static final int CP_PERMISSION_READ_CONTACTS = 102;
	public static final int CP_PERMISSION_INIT_CONTACTS = 103;
	public static final int CP_PERMISSION_CAMERA = 104;
	public static final int CP_PERMISSION_LOAD_CONTACTS = 105;
	public static final int CP_PERMISSION_CALL_PHONE = 106;
	public static final int CP_PERMISSION_CALL_NATIVE = 107;
	public static final int CP_PERMISSION_RECORD_AUDIO_FROM_OTHER = 108;
	public static final int CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND = 109;
	public static final int CP_PERMISSION_RECORD_WRITE_EXTERNAL_STORAGE = 110;
	public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST = 111;
	public static final int CP_PERMISSION_CALL_CONTACT = 112;
	public static final int CP_PERMISSION_CALL_MICROPHONE = 113;
	public static final int CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST = 114;
	public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_LIST = 115;
	public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_LIST = 116;
	public static final int CP_PERMISSION_ADD_SIP_BUDDY = 117;
	public static final int CP_PERMISSION_MICROPHONE_PRESS = 118;
	public static final int CP_PERMISSION_REQ_MIC = 119;
	public static final int CP_PERMISSION_OUT_MIC = 120;
	public static final int CP_PERMISSION_WRITE_CONTACTS_LDAP = 121;
	public static final int CP_PERMISSION_RECORD_AUDIO = 122;
	public static final int CP_PERMISSION_MIGRATE_CALL_RECORDING = 123;
	public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE = 124;
	public static final int CP_PERMISSION_WRITE_CONTACTS_BUDDIES = 125;
	/**
	 * Asks for the same kind of access as 124 but keeps its own value, in line with the
	 * one-Activity-per-code rule above.
	 */
	public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE2 = 126;
	public static final int CP_PERMISSION_ACCESS_FINE_LOCATION = 127;
	public static final int CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN = 128;
	public static final int CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN = 129;
	public static final int CP_PERMISSION_READ_EXTERNAL_STORAGE = 130;
	public static final int CP_PERMISSION_WRITE_EXTERNAL_STORAGE = 131;
	public static final int CP_PERMISSION_WRITE_EXTERNAL_STORAGE_CONV_SCREEN_INCOMING_FILE = 132;
	public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATIONS_LIST = 133;
	public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATION_DISPLAY = 134;
	public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_DISPLAY = 135;
	public static final int CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATION_DISPLAY = 136;
	public static final int CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_DISPLAY = 137;
	public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_DISPLAY = 138;
	public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CONVERSATIONS_LIST = 139;
	public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_CONTACTS_LIST = 140;
	public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_BW_CONTACT_DISPLAY= 141;
	public static final int CP_PERMISSION_DELETE_CONTACT_FROM_CONTACT_DISPLAY = 142;
	public static final int CP_PERMISSION_DELETE_DIALOG_FROM_CONTACT_LIST_SCREEN = 143;
	public static final int CP_PERMISSION_ADD_PERSON_FROM_CONTACT_LIST_SCREEN = 144;
	public static final int CP_PERMISSION_ADD_SIP_BUDDY_FROM_CONTACT_LIST_SCREEN = 145;


	/**
	 * This block starts at 210, outside the 100 to 145 permission range, so its values cannot
	 * clash with any permission code. All values in this class stay below 256.
	 */
	public static final int GET_CONTACT_PHOTO_GALLERY = 210;
	public static final int GET_CONTACT_PHOTO_CAMERA = 211;
}
