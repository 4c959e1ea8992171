package com.lanvino.common.controller.remotesync

/**
 * A conversation fetch held while its connection is down.
 */
class FetchConversationsOffset
