/*
 * Manages multi-user chat rooms for the XMPP accounts. It keeps a map of chat services keyed by
 * account, keeps the SDK chat objects in ChatRoomCache, and mirrors room state into ChatRepo. Most
 * public methods post their work onto imExecutorService, so the plain maps and lists below are
 * mostly touched from that executor. accountConnected drives the main flow: it tears down old
 * per-account state, records the service, joins synced and stored rooms, starts a
 * JoinedRoomSyncApi with a four-hour refresh, and then either downloads the room list or starts
 * the room-info poll. Server sync results come back through applyServerData, and events leave
 * through serialized PublishSubjects.
 */
package com.lanvino.common.controller.im.chatroom

import android.annotation.SuppressLint
import android.content.Context

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.TimeZone
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * Implements ChatRoomApi. accountController is only used by getXmppAccount to find XMPP accounts
 * in the Registered state, and imExecutorService is where queued room work and most subscriptions
 * run.
 */
class ChatRoomApiImpl(val chatApi: ChatApi,
                            val chatRepo: ChatRepo,
                            val context: Context,
                            private val accountController: IAccounts,
                            val imExecutorService: ScheduledExecutorService
) : ChatRoomApi {

    /**
     * Holds the three init subscriptions and one subscription for each call to
     * joinPrivateChatRoomsFromStorage.
     */
    private val disposables = CompositeDisposable()
    /**
     * Maps room jid to affiliation code to participants. joinSyncedRooms files room creators under
     * code 3. The debounced subscriber in init reads code 3 as owners, and code 2 (or, when it is
     * absent, codes 4, 5, 0 and 1 merged) as members.
     */
    internal val mapOfParticipantsPerRoom = LinkedHashMap<Jid, MutableMap<Int, MutableSet<Participant>>>()
    /**
     * A signal only: any pushed value triggers the debounced recompute in init, and the value
     * itself is ignored.
     */
    internal val participantChangedObservable = PublishSubject.create<Int>().toSerialized()
    /**
     * Receives the multi-user-chat events of the accounts. getChatHandler returns this same
     * instance.
     */
    val handler: XmppMultiUserChatHandler = ChatRoomApiHandler(this)

    /**
     * Set to true per active account by updateRoomList(true). The next accountConnected for that
     * account consumes the flag and requests a fresh room list instead of starting the room-info
     * poll.
     */
    var downloadRoomInfos = HashMap<XmppAccount, Boolean>()

    internal val cache = ChatRoomCache()

    /**
     * Keyed by the id that XmppMultiUserChat.sendMessage returns. sendMessage stores its locally
     * built Message here and does not write it to the repository.
     */
    internal val tempMessages: MutableMap<Int, Message> = LinkedHashMap()
    internal val alreadySavedMessages = ArrayList<String>()
    /**
     * Filled inside the accountConnected task and emptied by accountDisconnected. The room-added
     * subscriber uses it to find a room's account, and updateRoomList iterates it.
     */
    internal val activeAccounts = HashSet<XmppAccount>()
    /**
     * One JoinedRoomSyncApi per connected account. It is destroyed and replaced on every connect
     * and destroyed on disconnect.
     */
    internal val joinedRoomSyncApis = LinkedHashMap<XmppAccount, JoinedRoomSyncApi>()
    /**
     * The four-hour fetchAndUpdate timer of each account, disposed on reconnect and on disconnect.
     */
    internal val syncDisposables = LinkedHashMap<XmppAccount, Disposable>()
    /**
     * Maps a user@domain string to the account's multi-user chat service. Having a key here is
     * what isServiceAvailable, isGroupChatCapable and initCollabSync test, and forceOffline
     * requires it too.
     */
    internal val serviceForAccount = HashMap<String, String>()
    /**
     * A queue of room jids per account. getRoomInfos takes one jid from the front on each 50 ms
     * tick.
     */
    internal val waitingForInfo = LinkedHashMap<XmppAccount, MutableList<Jid>>()
    private val roomInfoDisposables = LinkedHashMap<XmppAccount, Disposable>()
    /**
     * Serialized so that onNext may be called from the executor, the io scheduler or the handler
     * without overlapping emissions.
     */
    internal val errorEventObservable = PublishSubject.create<ChatRoomErrorEvent>().toSerialized()
    private val roomStateObservable = PublishSubject.create<ChatRoomStateEvent>().toSerialized()
    internal val roomListChangedObserver = PublishSubject.create<List<String>>().toSerialized()
    internal val serviceAvailabilityObservable = PublishSubject.create<Set<String>>().toSerialized()
    /**
     * Passed to joinSyncedRooms on every connect, for whichever account connected.
     */
    internal val joinedRoomsToSync = ArrayList<JoinedRoomData>()

    companion object {
        internal var TAG = "ChatRoomApi"

        // Picks the pattern by the last character. A trailing Z means the dashed form with a
        // literal Z; otherwise the compact year-month-day form is used, each with a T before the
        // time. The result is read as GMT. Blank or unparseable input returns null, and a parse
        // failure is only logged.
        fun parseStringToDate(stringDate: String): Date? {
            if (stringDate.isNullOrBlank()) {
                return null
            }
            // A new SimpleDateFormat is built on each call, so no formatter state is shared
            // between threads.
            var df = if (stringDate.last() == 'Z') SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            else SimpleDateFormat("yyyyMMdd'T'HH:mm:ss")
            // Because the Z is matched as a literal, the zone must be set explicitly; otherwise
            // the device zone would shift the result.
            df.timeZone = TimeZone.getTimeZone("GMT")
            var creationDate: Date? = null
            try {
                creationDate = df.parse(stringDate)
            } catch (e: Exception) {
                Log.e(TAG, "String to Date parser: " + e.message)
            }

            return creationDate
        }
    }

    init {
        // For each newly added room that the user does not own and that is not collab, inserts a
        // local event message with text LOCAL_JOINED| or LOCAL_INVITED| followed by the account
        // id, chosen by publicRoom. The message is READ only when joinTime is earlier than the
        // last-viewed time reported by the account's JoinedRoomSyncApi. For example, joinTime 5000
        // against last viewed 8000 gives READ. With no active account the message is unread, and
        // with no sync api the 0 fallback also makes it unread.
        disposables.add(chatRepo.onRoomAddedObservable
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe(Consumer {
                    Log.d(TAG, "rooms created")
                    it.forEach {
                        val timeStamp = System.currentTimeMillis()
                        val account = activeAccounts.find { a -> getUserAtDomain(a) == it.accountId }
                        val isRead =  if (null != account) { it.joinTime < (joinedRoomSyncApis[account]?.getLastViewedMessageTimeInMs(it.chatKey) ?: 0L) } else false
                        if (!it.isUserOwner && !it.isCollab) {
                            Log.d(TAG, "Local message added: " + it.name + " public: " + it.publicRoom)
                            val eventText = if (it.publicRoom) "LOCAL_JOINED|" + it.accountId else "LOCAL_INVITED|" + it.accountId
                            chatRepo.addMessage(Message(0,
                                    it.id,
                                    null,
                                    20,
                                    it.joinTime,
                                    timeStamp,
                                    eventText,
                                    timeStamp.toString(),
                                    0,
                                    0,
                                    false,
                                    if (isRead) MessageReadState.READ else MessageReadState.UNREAD_NOT_SWIPED))
                        }
                    }
                }, Consumer<Throwable> { }))


        // Drops the cache entry of every room removed from the repository, keyed by chatKey.
        disposables.add(chatRepo.onRoomDeletedObservable
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe(Consumer {
                    it.forEach {
                        cache.deleteChatRoom(it.chatKey)
                    }
                }, Consumer<Throwable> { }))

        // Waits for one quiet second, so a burst of participant updates causes one pass over all
        // rooms. Each room is looked up in the repository first and then among unsaved cached
        // rooms, and only public rooms are changed. Owners are added to the existing set, but
        // members are replaced. For example, {3:[a], 4:[b], 1:[c]} adds a to the owners and sets
        // the members to {b, c}.
        disposables.add(participantChangedObservable
                .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe(Consumer {
                    mapOfParticipantsPerRoom.forEach { (roomJid, map) ->
                        var chatRoom = chatRepo.getChatRoomByJid(roomJid)
                        if (chatRoom == null) {
                            chatRoom = cache.getChatRoomCacheItem(roomJid)?.notSavedchatRoom
                        }
                        if (chatRoom != null && chatRoom.publicRoom) {
                            // participants are grouped by affiliation code, 3 holds the owners
                            val currentOwners = map[3] ?: ParticipantsSet()
                            chatRoom.owners.addAll(ParticipantsSet(currentOwners))

                            val currentMembers = ParticipantsSet(map[2] ?: (ParticipantsSet() + (map[4]
                                    ?: ParticipantsSet()) + (map[5]
                                    ?: ParticipantsSet()) + (map[0]
                                    ?: ParticipantsSet()) + (map[1]
                                    ?: ParticipantsSet())))
                            chatRoom.members = currentMembers
                            chatRepo.updateChatRoom(chatRoom)
                        }
                    }
                }, Consumer<Throwable> { }))
    }

    internal val pendingRoomSyncing = LinkedHashMap<XmppAccount, MutableList<JoinedRoomData>>()

    override val onErrorEventObservable: Subject<ChatRoomErrorEvent> = errorEventObservable

    override val onChatRoomStateObservable: Subject<ChatRoomStateEvent>
        get() = roomStateObservable

    override val onServiceAvailabilityObservable: Subject<Set<String>>
        get() = serviceAvailabilityObservable

    /**
     * accountDisconnected runs synchronously on the caller's thread first. The cache clear is
     * queued before the connect task, so the task starts from a torn-down state. Reconnecting
     * therefore replaces the sync api, timers and service entry rather than duplicating them.
     */
    override fun accountConnected(xmppAccount: XmppAccount) {
        accountDisconnected(xmppAccount)
        clearCacheForAccount(xmppAccount)
        imExecutorService.execute {
            Log.d(TAG, "accountConnectedTask " + getUserAtDomain(xmppAccount))
            activeAccounts.add(xmppAccount)
            val chatroomApi = XmppApiMultiUserChat.get(xmppAccount)
            Log.d(TAG, "putting new service in: (" + getUserAtDomain(xmppAccount) + "}")
            serviceForAccount.put(getUserAtDomain(xmppAccount), chatroomApi.service)
            // serviceForAccount.keys is the map's live key view, so subscribers that keep it will
            // also see later changes.
            serviceAvailabilityObservable.onNext(serviceForAccount.keys)
            joinSyncedRooms(joinedRoomsToSync, xmppAccount)
            chatroomApi.requestServiceInfo(chatroomApi.service)
            joinPrivateChatRoomsFromStorage()
            joinedRoomSyncApis.get(xmppAccount)?.destroy()
            joinedRoomSyncApis.remove(xmppAccount)
            joinedRoomSyncApis[xmppAccount] = JoinedRoomSyncApi.newInstance(xmppAccount, imExecutorService, this)
            syncDisposables.remove(xmppAccount)?.dispose()
            // Fires every 14,400,000 ms (four hours), and the first tick comes only after a full
            // period. The immediate refresh is the updateJoinedRooms call at the end of this task.
            syncDisposables[xmppAccount] = Observable.interval(4L * 60 * 60 * 1000, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.from(imExecutorService))
                    .subscribeOn(Schedulers.from(imExecutorService))
                    .subscribe(Consumer {
                        joinedRoomSyncApis.get(xmppAccount)?.fetchAndUpdate()
                    }, Consumer<Throwable> { })
            // The old poll is disposed here because getRoomInfos overwrites the map entry without
            // disposing what it replaces.
            roomInfoDisposables.remove(xmppAccount)?.dispose()
            if (downloadRoomInfos[xmppAccount] == true) {
                downloadRoomInfos.remove(xmppAccount)
                clearCacheForAccount(xmppAccount)
                updateRoomList(true)
            } else {
                getRoomInfos(xmppAccount)
            }
            // Refreshes the sync api of every connected account, not only this one.
            updateJoinedRooms()
        }
    }

    /**
     * Runs on the caller's thread, unlike most methods here. Pending executor tasks for this
     * account may still run afterwards.
     */
    override fun accountDisconnected(xmppAccount: XmppAccount) {
        Log.d(TAG, "accountDisconnected " + getUserAtDomain(xmppAccount))
        activeAccounts.remove(xmppAccount)
        joinedRoomSyncApis.get(xmppAccount)?.destroy()
        joinedRoomSyncApis.remove(xmppAccount)
        syncDisposables.remove(xmppAccount)?.dispose()
        roomInfoDisposables.remove(xmppAccount)?.dispose()
        serviceForAccount.remove(getUserAtDomain(xmppAccount))
        serviceAvailabilityObservable.onNext(serviceForAccount.keys)
    }

    /**
     * Does nothing when the account is not registered or no chat is created. The state is written
     * with cache.setState directly, so unlike setChatRoomState no ChatRoomStateEvent is emitted
     * for JOINED_WAITING_FOR_SYNC.
     */
    override fun createRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            val xmppAccount = getXmppAccount(chatRoom.accountId)
            if (xmppAccount != null) {
                val chatroomApi = XmppApiMultiUserChat.get(xmppAccount)
                val chat = chatroomApi.createChat("")
                if (chat != null) {
                    chat.join(false, true, xmppAccount.settings.username, "", getLastMessageDateString(chatRoom), java.util.ArrayList())
                    Log.d(TAG, "requestingConfiguration")
                    chat.requestConfigurations()
                    cache.add(chat, chatRoom)
                    cache.setState(chat, ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
                }
            }
        }
    }

    /**
     * Acts only when the chat is cached, the room is stored and the room's account still has a
     * service. The chat is then removed from the cache and OFFLINE is written to the repository.
     */
    override fun forceOffline(jid: Jid) {
        imExecutorService.execute {
            Log.d(TAG, "forceOffline: " + jid.userAtDomain + "}")
            val chat = cache.getXmppChat(jid)
            if (null != chat) {
                val chatRoom = chatRepo.getChatRoomByJid(jid)
                if (chatRoom != null) {
                    if (serviceForAccount.containsKey(chatRoom.accountId)) {
                        cache.remove(chat)
                        Log.d(TAG, "forceOffline: [${chatRoom.name}] goes OFFLINE")
                        chatRoom.state = ChatRoomState.OFFLINE
                        chatRepo.updateChatRoom(chatRoom)
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when the account's service is not ready (the request is parked in the cache's
     * collab waiting list); otherwise it returns the repository id of the room.
     */
    override fun initCollabChat(chatKey: Jid, username: String, password: String, account: XmppAccount): Single<Long> {
        return Single.fromCallable { return@fromCallable initCollabSync(chatKey, username, password, account) }.subscribeOn(Schedulers.from(imExecutorService))
    }

    /**
     * initCollabChat passes its username and password positionally as nick and subTopic. There are
     * three cases. With no stored room, one is inserted with a blocking call and then joined. With
     * a stored room and a cached chat, the id is returned at once. With a stored room but no
     * cached chat, its messages are deleted and the chat is created and joined again.
     */
    private fun initCollabSync(chatKey: Jid, nick: String, subTopic: String, xmppAccount: XmppAccount): Long {
        if (serviceForAccount.get(getUserAtDomain(xmppAccount)) == null) {
            // service is not ready wait for service before creating collab chat data
            cache.addToCollabWaitingList(CollabChatInfo(chatKey, nick, subTopic, xmppAccount))
            return -1
        } else {
            var chat = cache.getXmppChat(chatKey)
            var dbChat = chatRepo.getChatRoomByJid(chatKey)
            val chatId: Long
            if (dbChat == null) {
                val newChat = ChatRoom(0, ChatType.GROUPCHAT_COLLAB.typeId, chatKey, null, "Vccs Room", null, null, null,
                        null, null, 0, getUserAtDomain(xmppAccount))
                chatId = chatRepo.addChatRoom(newChat).blockingGet()
                Log.d(TAG, "initCollabChat: dbChat is created " + chatKey)
            } else {
                chatId = dbChat.id
                if (chat != null) {
                    // it seems like there is no new initialization needed, it is assumed to be initialized
                    return chatId
                } else {
                    // local chat already exists but is not cached, so its messages are deleted
                    // and it is joined again
                    deleteAllMessagesInRoom(chatKey)
                    // we will create chat below
                }
            }

            if (null == chat) {
                Log.d(TAG, "initCollabChat: cachedChat is NULL, creating new one... " + chatKey)
                chat = XmppApiMultiUserChat.get(xmppAccount).createChat(chatKey.userAtDomain)
                cache.addAsCollabChat(chat, chatKey)
                Log.d(TAG, "initCollabChat: cachedChat joining... " + chatKey)
                // Set through setChatRoomState, so the state is cached and emitted before the
                // configuration request and the join are sent.
                setChatRoomState(chatKey, ChatRoomCacheState.JOINED_NOT_SYNCABLE)
                chat.requestConfigurations()
                // since:0 is the value getLastMessageDateString gives a room with no local
                // messages, which matches the messages just deleted above.
                chat.join(false, true, nick, "", "since:0", ArrayList())
                Log.d(TAG, "initCollabChat: joined " + chatKey)
            } else {
                Log.d(TAG, "initCollabChat: cachedChat EXISTS " + chatKey)
            }
            return chatId
        }
    }

    /**
     * Use this instead of cache.setState when subscribers to onChatRoomStateObservable must see
     * the change.
     */
    internal fun setChatRoomState(roomId: Jid, state: ChatRoomCacheState) {
        val event = ChatRoomStateEvent(roomId, state)
        cache.setState(event)
        Log.d(TAG, "Room $roomId state changed: ${state.name}")
        roomStateObservable.onNext(event)
    }

    /**
     * Derives the account from the buddy key and strips any port, so the result can match the keys
     * stored through getUserAtDomain.
     */
    override fun isGroupChatCapable(buddyKey: String) : Boolean {
        val userAtDomain = ImpsUtils.removePortFromDomain(BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey))
        return serviceForAccount.containsKey(userAtDomain)
    }

    override fun isChatRoomActive(chatKey: Jid) : Boolean {
        return cache.joined(chatKey)
    }

    override fun isServiceAvailableForAnyAccount(): Boolean {
        return serviceForAccount.isNotEmpty()
    }

    override fun isServiceAvailable(userAtDomain: String) : Boolean {
        return serviceForAccount.containsKey(userAtDomain)
    }

    /**
     * Returns null unless an XMPP account with a matching user@domain is in the Registered state.
     * createRoom, getRoomInfo and joinPrivateChatRoomsFromStorage then skip silently.
     */
    private fun getXmppAccount(accId: String): XmppAccount? {
        val fetchActiveXmppAccount = accountController.getAccounts(AccountsFilter.XMPP).find { accId == getUserAtDomain(it) && it.state == ERegistrationState.Registered }
        return fetchActiveXmppAccount?.sdkXmppAccount
    }

    /**
     * Does nothing but log when the room's chat is not cached. Otherwise the text is sent, and a
     * READ Message stamped with the current time is kept in tempMessages under the returned id.
     */
    override fun sendMessage(chatRoom: ChatRoom, message: String) {

        imExecutorService.execute(Runnable {
            val chat = cache.getXmppChat(chatRoom.chatKey)
            val chatId = chat?.sendMessage(message, "") ?: -1
            if (chatId == -1) {
                Log.d(TAG, "sendMessage: Chat room not found in cache")
                return@Runnable
            }

            val currentDate = Date().time
            val msg = Message(0,
                    chatRoom.id,
                    if (chatRoom.isCollab) ChatType.GROUPCHAT_COLLAB else ChatType.CHAT_ROOM,
                    1,
                    currentDate,
                    currentDate,
                    message,
                    "",
                    0,
                    0,
                    false,
                    MessageReadState.READ,
                    0,
                    0,
                    chatRoom.chatKey.getFullJid())

            tempMessages.put(chatId, msg)
        })

    }

    /**
     * For every room the server lists as joined there are two paths. If the chat is cached and
     * joined, the stored room is reconciled: private-room owners are compared by their toString
     * form, along with join time and name. Server times are in seconds and are multiplied by 1000,
     * so joinTime 1000 becomes 1,000,000 ms. lastViewedMessage only moves forward. Otherwise a
     * room object is prepared and its chat is cached in WAITING_TO_JOIN_FROM_SYNC, and only room
     * info is requested. Nothing in that second path is written to the repository.
     */
    private fun joinSyncedRooms(activeJoinedRooms: List<JoinedRoomData>, xmppAccount: XmppAccount) {
        val chatroomApi = XmppApiMultiUserChat.get(xmppAccount)

        val chatRoomList = chatRepo.getAllChatRooms().blockingGet()

        val listOfKeys = chatRoomList.map { it.chatKey }

        activeJoinedRooms.forEach {
            Log.d(TAG, "Cached in sync: " + it.roomJid)

            if (cache.getXmppChat(it.roomJid) != null && cache.joined(it.roomJid)) {
                //saved in cache
                val chatRoom = chatRoomList.find { r -> r.hasSameChatKey(it.roomJid) }
                if (chatRoom != null) {
                    val creators = if (it.roomCreator.isNotEmpty()) {
                        val creatorKey = BuddyKeyUtils.getNewBuddyKey(Participant.EParticipantType.XMPP, getUserAtDomain(xmppAccount), it.roomCreator)
                        ParticipantsSet(creatorKey)
                    } else {
                        ParticipantsSet()
                    }

                    if ((chatRoom.owners.toString() != creators.toString() && !chatRoom.publicRoom)
                            || chatRoom.joinTime != it.joinTime * 1000
                            || (it.roomName.isNotEmpty() && chatRoom.name != it.roomName)
                    ) {
                        if (!chatRoom.publicRoom) {
                            chatRoom.owners = creators
                        }
                        chatRoom.joinTime = it.joinTime * 1000
                        // max keeps a later local modification time, for example a modTime of
                        // 2,000,000 against a join at 1,000,000.
                        chatRoom.modTime = max(it.joinTime * 1000, chatRoom.modTime)
                        if (it.roomName.isNotEmpty()) {
                            chatRoom.name = it.roomName
                        }
                        chatRepo.updateChatRoom(chatRoom)
                    }

                    // Only moves forward: a stored 5,000 ms against a server value of 4 s (4,000
                    // ms) is left unchanged.
                    if (chatRoom.lastViewedMessage < it.lastViewed * 1000) {
                        chatRoom.lastViewedMessage = it.lastViewed * 1000
                        chatRepo.updateChatRoom(chatRoom)
                    }
                }
            } else {
                Log.d(TAG, "Joining room from sync: " + it.roomJid + " join time: " + it.joinTime)
                // An unknown room gets a new unsaved ChatRoom with id 0, and a stored room is
                // reused as it is.
                val (chatRoom, isInDb) = if (!listOfKeys.contains(it.roomJid)) {
                    Pair(ChatRoom(0, ChatType.CHAT_ROOM.typeId, it.roomJid, null, null, null, null, null,
                            null, null, 0, getUserAtDomain(xmppAccount), false, 0, it.joinTime * 1000, null,
                            it.joinTime * 1000), false)
                } else {
                    Pair(chatRoomList.first { r -> r.hasSameChatKey(it.roomJid) }, true)
                }
                // For private rooms the creator becomes the only owner, and is also filed under
                // code 3 in the participant map to trigger the debounced recompute.
                if (it.roomCreator.isNotEmpty() && !chatRoom.publicRoom) {
                    val participant = Participant(it.roomCreator, Participant.EParticipantType.XMPP, getUserAtDomain(xmppAccount))
                    mapOfParticipantsPerRoom.getOrPut(chatRoom.chatKey) { LinkedHashMap() }
                            .getOrPut(3) { ParticipantsSet() }
                            .add(participant)
                    chatRoom.owners = ParticipantsSet(listOf(participant))
                    participantChangedObservable.onNext(1)
                }
                chatRoom.joinTime = it.joinTime * 1000
                chatRoom.modTime = max(it.joinTime * 1000, chatRoom.modTime)
                // creationTime is filled from the join time only when it is still unset and the
                // user owns the room.
                if (chatRoom.creationTime == 0L && chatRoom.isUserOwner) {
                    chatRoom.creationTime = it.joinTime * 1000
                }
                // Unlike the cached path, this overwrites lastViewedMessage even when the server
                // value is older.
                chatRoom.lastViewedMessage = it.lastViewed * 1000
                if (it.roomName.isNotEmpty()) {
                    chatRoom.name = it.roomName
                }

                val chat = getMultiUserChat(chatRoom.chatKey, chatroomApi)
                if (chat != null) {
                    cache.add(chat, chatRoom.chatKey)
                    setChatRoomState(chatRoom.chatKey, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
                    // The room object, which may be unsaved, is attached to the cache item so that
                    // later handling of the room-info reply can use it.
                    cache.getChatRoomCacheItem(chat)?.notSavedchatRoom = chatRoom
                    chat.getRoomInfo()
                    Log.d(TAG, "Planning to Join to room ${chatRoom.chatKey} with string: ${getLastMessageDateString(chatRoom)}")
                }
            }
        }
    }

    /**
     * Every local room of the account missing from the server's joined list is left and deleted
     * from the repository, collab rooms included. An empty server list therefore removes every
     * stored room of the account.
     */
    private fun leaveNonSyncedRooms(activeJoinedRooms: List<JoinedRoomData>, xmppAccount: XmppAccount) {
        val chatRooms = chatRepo.getAllChatRooms().blockingGet()
        chatRooms.filter { it.accountId == getUserAtDomain(xmppAccount) }.forEach {
            val exists = activeJoinedRooms.find { r -> it.hasSameChatKey(r.roomJid) }
            if (exists == null) {
                // room is local but is not among the joined rooms from the server
                leaveRoomLocally(it)
            }
        }
    }

    /**
     * Only public rooms are touched. Any that are missing from the repository's server room list
     * and not already OFFLINE are set to OFFLINE one at a time.
     */
    internal fun markPublicRoomsNotOnServerAsOffline() {
        val chatRooms = chatRepo.getAllChatRooms().blockingGet()
        chatRooms.forEach {
            if(it.publicRoom && !chatRepo.roomInTheServerList(it.chatKey) && it.state != ChatRoomState.OFFLINE) {
                Log.d(TAG, "markPublicRoomsNotOnServerAsOffline: [${it.name}] goes OFFLINE")
                it.state = ChatRoomState.OFFLINE
                chatRepo.updateChatRoom(it)
            }
        }

    }

    /**
     * Converts the creation time of the room's last stored message from milliseconds to seconds.
     * For example, 1,234,567 ms gives since:1234, and a room with no messages gives since:0. The
     * repository call blocks.
     */
    internal fun getLastMessageDateString(chatRoom: ChatRoom): String {
        val localLastMessage = chatRepo.getLastMessageForChatRoom(chatRoom.id).blockingGet()

        val msgDate = localLastMessage?.creationTime?.div(1000)

        if (msgDate == null) {
            return "since:0"
        }
        return "since:$msgDate"

    }


    /**
     * Does nothing when the chat is not cached.
     */
    override fun inviteMembers(chatRoom: ChatRoom) {
        imExecutorService.execute {
            val chat = cache.getXmppChat(chatRoom.chatKey)

            if (null != chat) {
                inviteUninvited(chatRoom, chat);
            }

        }
    }

    /**
     * The repository is updated even when the chat is not cached; configuration and subject are
     * only pushed to the server when it is cached.
     */
    override fun updateRoomDetails(chatRoom: ChatRoom) {
        imExecutorService.execute {

            chatRepo.updateChatRoom(chatRoom)
            val xmppChat = cache.getXmppChat(chatRoom.chatKey)
            if (xmppChat != null) {
                xmppChat.requestConfigurations()
                updateTopic(chatRoom.topic, xmppChat)
            }
        }

    }

    /**
     * An empty topic is sent as a single space, not as an empty subject.
     */
    private fun updateTopic(topic: String, chat: XmppMultiUserChat) {
        if (topic.isEmpty()) {
            chat.changeSubject(" ")
        } else {
            chat.changeSubject(topic)
        }
    }

    /**
     * Sets affiliation code 0 on the participant's remote address. leaveRoomLocally and deleteRoom
     * use the same code when the user leaves.
     */
    override fun removeMember(chatRoom: ChatRoom, participant: Participant) {
        Log.d(TAG, "removeMember: $participant")
        imExecutorService.execute {
            val chat = cache.getXmppChat(chatRoom.chatKey)

            if (null != chat) {
                chat.changeJidAffiliation(participant.remoteAddress, 0, "removeMember")
            }
        }
    }

    override fun clearCacheForAccount(account: XmppAccount) {
        Log.d(TAG, "ClearCacheForAccount " + getUserAtDomain(account))
        imExecutorService.execute { cache.clearCacheForAccount(account) }
    }

    /**
     * Runs on the caller's thread. It reuses a cached chat or creates one, registers it in the
     * cache either way, and then asks for room info.
     */
    fun getRoomInfo(api: XmppApiMultiUserChat, chatKey: Jid) {
        Log.d(TAG, "getRoomInfo: " + chatKey + " ")
        val chat = getMultiUserChat(chatKey, api)
        cache.add(chat, chatKey)
        chat.getRoomInfo()
    }

    /**
     * Resolves only Registered accounts, and does nothing for unknown ones.
     */
    override fun getRoomInfo(accId: String, jid: Jid) {
        val xmppAccount = getXmppAccount(accId)

        if (xmppAccount != null) {
            val chatroomApi = XmppApiMultiUserChat.get(xmppAccount)

            if (chatroomApi != null) {
                getRoomInfo(chatroomApi, jid)
            }
        }
    }

    /**
     * The list request is only queued on the executor, so true means the chat is cached, not that
     * the list has arrived.
     */
    override fun requestMembersList(chatRoom: ChatRoom) : Boolean {
        val chat = cache.getXmppChat(chatRoom.chatKey)
        chat?.let {
            requestMemberList(it, chatRoom.chatKey)
            return true
        }
        return false
    }

    /**
     * Builds an unsaved ChatRoom for each room info, all sharing one timestamp. Each chat is
     * cached in WAITING_TO_JOIN with its room attached, and room info is requested. No join is
     * sent and nothing is written to the repository here.
     */
    @SuppressLint("CheckResult")
    override fun joinRooms(roomsJid: List<LocalRoomInfo>, account: XmppAccount) {

        imExecutorService.execute {
            val chatroomApi = XmppApiMultiUserChat.get(account)

            val timeStamp = System.currentTimeMillis()
            roomsJid.forEach {
                val chatRoom = ChatRoom(0,
                        ChatType.CHAT_ROOM.typeId,
                        it.jid,
                        null,
                        it.name,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0,
                        getUserAtDomain(account),
                        true,
                        timeStamp,
                        0,
                        null,
                        timeStamp)

                val chat = getMultiUserChat(chatRoom.chatKey, chatroomApi)
                if (chat != null) {
                    cache.add(chat, chatRoom.chatKey)
                    setChatRoomState(chatRoom.chatKey, ChatRoomCacheState.WAITING_TO_JOIN)
                    cache.getChatRoomCacheItem(chat)?.notSavedchatRoom = chatRoom
                    chat.getRoomInfo()


                    Log.d(TAG, "Planning to Join to room ${chatRoom.chatKey} with string: ${getLastMessageDateString(chatRoom)}")

                }
            }
        }

    }

    /**
     * A newly created chat is not added to the cache here, so callers must call cache.add
     * themselves.
     */
    private fun getMultiUserChat(chatRoomKey: Jid, chatroomApi: XmppApiMultiUserChat) : XmppMultiUserChat {
        return cache.getXmppChat(chatRoomKey) ?: chatroomApi.createChat(chatRoomKey.userAtDomain)
    }

    /**
     * An owner destroys the room. A non-owner who has not left yet first drops their own
     * affiliation and then leaves. The repository row is deleted even when the chat was not
     * cached.
     */
    override fun deleteRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            val xmppChat = cache.getXmppChat(chatRoom.chatKey)
            if (xmppChat != null) {
                if (chatRoom.isUserOwner) {
                    xmppChat.destroy("deleteRoom", "", "")
                } else if (!cache.isLeft(chatRoom.chatKey)) {
                    xmppChat.changeJidAffiliation(getUserAtDomain(xmppChat.api.account), 0, "")
                    xmppChat.leave("deleteRoom")
                }
                cache.remove(xmppChat)
                // Uses the chat's own account, so the sync entry is removed from the right
                // JoinedRoomSyncApi.
                joinedRoomSyncApis.get(xmppChat.api.account)?.removeJoinedRoom(JoinedRoomData(chatRoom.chatKey))
            }
            chatRepo.deleteChatRoom(chatRoom)
        }

    }

    /**
     * Keeps the room row and deletes only its messages, so a later initCollabSync finds a stored
     * room with no cached chat and joins again from since:0.
     */
    override fun deleteCollabChatRoom(jid: Jid) {
        imExecutorService.execute {
            val xmppChat = cache.getXmppChat(jid)
            if (xmppChat != null) {
                xmppChat.leave("deleteCollabChatRoom")
                cache.remove(xmppChat)
            }
            deleteAllMessagesInRoom(jid)
        }
    }

    /**
     * Does nothing when no room is stored for the jid. Messages are loaded with a blocking call
     * and then deleted as a batch.
     */
    private fun deleteAllMessagesInRoom(jid: Jid) {
        chatRepo.getChatRoomByJid(jid)?.let {
            val messages = chatRepo.getAllMessagesForChat(it.id).blockingGet()
            chatRepo.deleteMessages(messages)
            Log.d(TAG, "deleteAllMessagesInRoom: ${messages.size} messages are deleted!")
        }
    }

    /**
     * removeFromSync needs the cached chat to find the account. It therefore runs after
     * leaveRoomLocally, which changes the cache state but does not call cache.remove.
     */
    override fun leaveRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            leaveRoomLocally(chatRoom)
            removeFromSync(chatRoom)
        }

    }

    /**
     * Owners leave without changing their affiliation, while non-owners first drop to code 0. Both
     * steps are skipped once the cache marks the room as left. The repository row is deleted
     * whether or not the chat was cached.
     */
    private fun leaveRoomLocally(chatRoom: ChatRoom) {
        Log.d(TAG, "leaveRoomLocally")

        val chat = cache.getXmppChat(chatRoom.chatKey)
        if (chat != null) {

            if (!cache.isLeft(chatRoom.chatKey)) {
                if (!chatRoom.isUserOwner) {
                    chat.changeJidAffiliation(getUserAtDomain(chat.api.account), 0, "")
                }
                chat.leave("leaveRoomLocally")
            }
            cache.setState(chat, ChatRoomCacheState.NOT_IN_CHAT_ROOM)

        }
        chatRepo.deleteChatRoom(chatRoom)
    }

    /**
     * Does nothing when the chat is not cached, because the account is taken from the chat.
     */
    private fun removeFromSync(chatRoom: ChatRoom){
        val xmppChat = cache.getXmppChat(chatRoom.chatKey)
        if (xmppChat != null) {
            joinedRoomSyncApis.get(xmppChat.api.account)?.removeJoinedRoom(JoinedRoomData(chatRoom.chatKey))
        }
    }

    /**
     * Queued on the executor, so this returns before the request is sent.
     */
    internal fun requestMemberList(chat: XmppMultiUserChat, chatKey: Jid) {
        imExecutorService.execute {
            Log.d(TAG, "requestMemberList " + chatKey.userAtDomain + " in cache: " + cache.getChatKeyByChat(chat))
            chat.requestList(4)
        }
    }

    override fun getChatHandler(): XmppMultiUserChatHandler {
        return handler
    }

    /**
     * Order matters. New rooms from the server are prepared first, then stored rooms of the
     * account missing from the list are left, then messages are marked read. Rooms prepared in the
     * first step are not in the repository yet, so the second step cannot remove them.
     */
    internal fun applyServerData(activeJoinedRoom: List<JoinedRoomData>, xmppAccount: XmppAccount) {
        Log.d(TAG, "ApplyServerData")
        joinSyncedRooms(activeJoinedRoom, xmppAccount)
        leaveNonSyncedRooms(activeJoinedRoom, xmppAccount)
        markMessagesRead(activeJoinedRoom)
    }

    /**
     * Rooms whose last-viewed message id is not stored locally are skipped.
     */
    private fun markMessagesRead(activeJoinedRoom: List<JoinedRoomData>) {
        activeJoinedRoom.forEach {
            val lastMessage = chatRepo.getMessageByExternalId(it.lastViewedMsgId)
            if (lastMessage != null) {
                markMessagesReadUpToTimeForChatRoom(lastMessage.chatId, lastMessage.creationTime)
            }
        }

    }

    /**
     * The bound is inclusive. For example, unread messages at 100, 200 and 300 with upToTime 200
     * mark the first two. The unread messages are loaded with a blocking call.
     */
    internal fun markMessagesReadUpToTimeForChatRoom(chatRoomId: Long, upToTime: Long) {
        val chatMessages = chatRepo.getUnreadMessagesForChatRoom(chatRoomId).blockingGet()
        val messagesToBeMarkedAsRead = chatMessages
                .filter { it.creationTime <= upToTime }
        messagesToBeMarkedAsRead.forEach { it.readState = MessageReadState.READ }
        chatRepo.markRead(messagesToBeMarkedAsRead)
    }


    /**
     * Only changes an existing room info. If the creation string does not parse, nothing changes.
     * A parsed, non-zero creation time on a persistent room copies description, topic and
     * anonymous mode, and unknown mode codes become NON_ANONYMOUS; any other parsed case removes
     * the entry.
     */
    internal fun updateLocalRoomInfo(roomJid: Jid, roomState: Xmppmultiuserchat.XmppMultiUserChatRoomState) {
        val roomInfo = chatRepo.getRoomInfoByJid(roomJid)
        if (roomInfo != null) {
            val dateCreation = roomState.creation
            parseStringToDate(dateCreation)?.let {
                roomInfo.creationTime = it.time
                if (roomInfo.creationTime != 0L && roomState.isPersistent) {
                    roomInfo.description = roomState.description
                    roomInfo.topic = roomState.subject
                    roomInfo.anonymousMode = when (roomState.anonymousMode) {
                        0 -> ChatRoomAnonymousMode.NON_ANONYMOUS
                        1 -> ChatRoomAnonymousMode.SEMI_ANONYMOUS
                        2 -> ChatRoomAnonymousMode.FULL_ANONYMOUS
                        else -> ChatRoomAnonymousMode.NON_ANONYMOUS
                    }
                    roomInfo.hasInfo = true
                    chatRepo.updateRoomInfo(roomInfo)
                } else {
                    // rooms without creation time or non persistent rooms are not kept in the local list
                    chatRepo.removeRoomInfoWithJid(roomJid)
                }
            }
        }
    }

    /**
     * Disposes the poll but leaves its entry in the map. getRoomInfos later replaces the entry.
     */
    internal fun stopGettingRoomInfos(xmppAccount: XmppAccount) {
        roomInfoDisposables.get(xmppAccount)?.dispose()
    }

    /**
     * Polls every 50 ms and asks for info on one queued room per tick, so at most 20 rooms per
     * second per account. The poll keeps ticking when the queue is empty.
     */
    @SuppressLint("RxDefaultScheduler")
    internal fun getRoomInfos(xmppAccount: XmppAccount) {
        roomInfoDisposables[xmppAccount] = Observable.interval(50, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.from(imExecutorService))
                .observeOn(Schedulers.from(imExecutorService))
                .subscribe(Consumer {
                    val waitingList = waitingForInfo[xmppAccount]
                    if (waitingList != null && waitingList.isNotEmpty()) {
                        getRoomInfo(XmppApiMultiUserChat.get(xmppAccount), waitingList.removeAt(0))
                    }
                }, Consumer<Throwable> { })
    }

    /**
     * Runs on the io scheduler rather than the executor, so cache access and the blocking
     * getLastMessageDateString happen on an io thread. It joins every stored room whose account is
     * registered, whatever account just connected and whether the room is public or private.
     */
    private fun joinPrivateChatRoomsFromStorage() {
        Log.d(TAG, "Join local Chat Rooms")
        disposables.add(chatRepo.getAllChatRooms()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(Consumer {
                    it.forEach {
                        val xmppAccount = getXmppAccount(it.accountId)
                        if (xmppAccount != null) {
                            val chatroomApi = XmppApiMultiUserChat.get(xmppAccount)
                            val chat = getMultiUserChat(it.chatKey, chatroomApi)
                            if (chat != null) {
                                chat.join(true, false, xmppAccount.settings.username, "", getLastMessageDateString(it), java.util.ArrayList())
                                cache.add(chat, it.chatKey)
                            }
                        }
                    }
                }, Consumer<Throwable> { }))

    }

    /**
     * The flags are only read by accountConnected, so detail downloading happens on the account's
     * next connect.
     */
    override fun updateRoomList(downloadDetails: Boolean) {
        imExecutorService.execute {
            activeAccounts.forEach{
                if(downloadDetails) {
                    downloadRoomInfos.put(it, true);
                }
                XmppApiMultiUserChat.get(it)?.getRoomList()
            }
        }
    }

    /**
     * Runs on the caller's thread, not on the executor.
     */
    override fun updateJoinedRooms() {
        joinedRoomSyncApis.values.forEach {
            it.fetchAndUpdate()
        }
    }

    /**
     * Each invited participant who is not already a member is handled by room type. In a private
     * room they get affiliation code 3, the code the participant map files owners under. In a
     * public room the invite link is sent as a direct XMPP message. The invited set is then
     * cleared, including entries skipped as members, and the change is not saved here.
     */
    internal fun inviteUninvited(chatRoom: ChatRoom, chat: XmppMultiUserChat) {
        chatRoom.invited.forEach {
            if (!chatRoom.members.containsRemoteAddress(it.remoteAddress)) {
                if (!chatRoom.publicRoom) {
                    Log.d(TAG, "inviting as owner " + it.remoteAddress)
                    chat.changeJidAffiliation(it.remoteAddress, 3, "")
                } else {
                    chatApi.sendMessage(ParticipantsSet(setOf(it)), getChatRoomInviteLink(chatRoom), ChatType.XMPP, "")
                }
                Log.d(TAG, "inviting " + it.remoteAddress)
            }
        }
        chatRoom.invited.clear()
    }

    /**
     * Maps error type codes 0 to 9 to names for logging, and any other value to Unknown followed
     * by the number.
     */
    fun getErrorDescFromType(type: Int): String {
        return when(type) {
            0 -> "NoError"
            1 -> "PasswordRequired"
            2 -> "UserBanned"
            3 -> "RoomNotFound"
            4 -> "CreationRestricted"
            5 -> "ReservedNicknameRequired"
            6 -> "NotAMember"
            7 -> "NicknameConflict"
            8 -> "MaximumUsersReached"
            9 -> "OtherError"
            else -> "Unknown $type"
        }
    }

    /**
     * The invite is always sent first, and the owner affiliation is only granted in private rooms.
     * For a public room CrashInDebug reports the misuse after the invite has already gone out.
     * Nothing happens when the room is not stored or its chat is not cached.
     */
    override fun reInviteToPrivateRoom(chatRoomId: Long, buddy: XmppBuddy) {
        Log.d(TAG, "reInviteToPrivateRoom $chatRoomId, ${buddy.imAddress}")
        imExecutorService.execute {
            chatRepo.getChatRoom(chatRoomId)?.let { chatRoom ->
                cache.getXmppChat(chatRoom.chatKey)?.let {
                    Log.d(TAG, "inviting as owner " + buddy.imAddress)
                    it.invite(buddy.imAddress, "")
                    if (!chatRoom.publicRoom) {
                        it.changeJidAffiliation(buddy.imAddress, 3 ,"")
                    } else {
                        CrashInDebug.with(TAG, "Reinvite is only for private rooms.")
                    }
                }
            }
        }
    }
}
