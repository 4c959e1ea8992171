package com.lanvino.common.controller.im;

import android.content.Context;

import com.lanvino.common.controller.im.roomdb.ChatRepo;
import com.lanvino.common.controller.im.roomdb.entities.ChatData;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.v2.Jid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The message store in the conversation and message form of {@link IImData}, kept in the
 * {@link ChatRepo} database: a conversation is a {@link ChatData}, a message a {@link Message}.
 */
public class ImData implements IImData, RsImData {

	private final ChatRepo mChatRepo;

	private final Subject<List<InstantMessageData>> mMessagesAdded = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mMessagesRemoved = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mMessagesReplaced = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mMessagesUpdated = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mCounterChanged = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<List<InstantMessageData>> mMessagesRead = PublishSubject.<List<InstantMessageData>>create().toSerialized();
	private final Subject<ImConversationData> mConversationAdded = PublishSubject.<ImConversationData>create().toSerialized();
	private final Subject<ImConversationData> mConversationUpdated = PublishSubject.<ImConversationData>create().toSerialized();
	private final Subject<ImConversationData> mConversationRemoved = PublishSubject.<ImConversationData>create().toSerialized();
	private final Subject<ArrayList<ImConversationData>> mConversationsAdded = PublishSubject.<ArrayList<ImConversationData>>create().toSerialized();
	private final Subject<ImConversationData> mConversationMarkRead = PublishSubject.<ImConversationData>create().toSerialized();

	private final Map<Long, Integer> mRemoteSyncUnreadCounts = new ConcurrentHashMap<>();
	private volatile Set<String> mSyncableAccounts = Collections.emptySet();
	private volatile InstantMessageData mLastAddedMessage;
	private volatile IImRemoteStorage mRemoteStorage;

	public ImData(Context context) {
		mChatRepo = new ChatRepo(context);
	}

	// streams

	@Override public Observable<List<InstantMessageData>> getObservableOnListMessagesAdded() { return mMessagesAdded; }
	@Override public Observable<List<InstantMessageData>> getObservableOnListMessagesRemoved() { return mMessagesRemoved; }
	@Override public Observable<List<InstantMessageData>> getObservableOnListMessagesReplaced() { return mMessagesReplaced; }
	@Override public Observable<List<InstantMessageData>> getObservableOnListMessageUpdated() { return mMessagesUpdated; }
	@Override public Observable<List<InstantMessageData>> getObservableOnCounterChanged() { return mCounterChanged; }
	@Override public Observable<List<InstantMessageData>> getObservableOnMessagesRead() { return mMessagesRead; }
	@Override public Observable<ImConversationData> getObservableOnConversationAdded() { return mConversationAdded; }
	@Override public Observable<ImConversationData> getObservableOnConversationUpdated() { return mConversationUpdated; }
	@Override public Observable<ImConversationData> getObservableOnConversationRemove() { return mConversationRemoved; }
	@Override public Observable<ArrayList<ImConversationData>> getObservableOnListConversationsAdded() { return mConversationsAdded; }
	@Override public Observable<ImConversationData> getObservableOnConversationMarkRead() { return mConversationMarkRead; }
	@Override public Observable<Object> getObservableOnDataChanged() { return mChatRepo.getDataChangedObservable().map(count -> (Object) count); }

	@Override public ChatRepo getChatRepo() { return mChatRepo; }

	// unread messages

	@Override
	public List<InstantMessageData> getUnreadMessages() {
		List<InstantMessageData> unread = new ArrayList<>();
		for (ChatData chat : mChatRepo.getAllChats()) {
			unread.addAll(unreadOf(chat));
		}
		return unread;
	}

	@Override
	public List<InstantMessageData> getUnreadMessagesForConversation(long conversationId) {
		ChatData chat = mChatRepo.getChatById(conversationId).blockingGet();
		return chat == null ? new ArrayList<>() : unreadOf(chat);
	}

	private List<InstantMessageData> unreadOf(ChatData chat) {
		return toIms(mChatRepo.getUnreadMessagesForChat(chat.getId(), chat.getType()).blockingGet());
	}

	@Override public int getNumberOfUnreadMessages() { return mChatRepo.getNumberOfUnreadMessages().blockingGet(); }

	@Override public int getNumberOfUnreadMessagesForConversation(long conversationId) { return getUnreadMessagesForConversation(conversationId).size(); }

	@Override
	public int getNumberOfChatsWithUnreadMessages() {
		int chats = 0;
		for (ChatData chat : mChatRepo.getAllChats()) {
			if (!unreadOf(chat).isEmpty()) chats++;
		}
		return chats;
	}

	@Override public int getNumberOfUnreadIMs() { return unreadOfType(ChatType.XMPP); }

	@Override public int getNumberOfUnreadSMSs() { return unreadOfType(ChatType.SMS_API); }

	@Override
	public int getNumberOfUnreadCollabMessages() {
		int count = 0;
		for (com.lanvino.common.controller.im.roomdb.entities.ChatRoom room : mChatRepo.getAllChatRooms().blockingGet()) {
			if (room.isCollab()) count += mChatRepo.getNumberOfUnreadMessagesForChat(room.getId(), ChatType.GROUPCHAT_COLLAB);
		}
		return count;
	}

	private int unreadOfType(ChatType type) {
		int count = 0;
		for (ChatData chat : mChatRepo.getAllChats()) {
			if (chat.getType() == type) count += unreadOf(chat).size();
		}
		return count;
	}

	@Override
	public Single<List<InstantMessageData>> getUnreadNotSwipedMessagesRx() { return Single.fromCallable(this::getUnreadMessages); }

	// conversations

	@Override
	public List<ImConversationData> getAllGroupChatConversations(String accountId) {
		List<ImConversationData> groups = new ArrayList<>();
		for (ImConversationData conversation : getAllConversations()) {
			if (conversation.isGroupChat() && accountId.equals(conversation.getAccountId())) groups.add(conversation);
		}
		return groups;
	}

	/** Newest first. */
	@Override
	public List<ImConversationData> getAllConversations() {
		List<ImConversationData> conversations = new ArrayList<>();
		for (ChatData chat : mChatRepo.getAllChats()) {
			conversations.add(toConversation(chat));
		}
		return conversations;
	}

	@Override public List<ImConversationData> getAllImConversationsByModTime() { return conversationsOfType(ChatType.XMPP); }

	@Override public List<ImConversationData> getAllSmsConversationsByModTime() { return conversationsOfType(ChatType.SMS_API); }

	private List<ImConversationData> conversationsOfType(ChatType type) {
		List<ImConversationData> conversations = new ArrayList<>();
		for (ChatData chat : mChatRepo.getAllChats()) {
			if (chat.getType() == type) conversations.add(toConversation(chat));
		}
		return conversations;
	}

	@Override
	public ImConversationData getConversationByParticipants(String participants) {
		for (ImConversationData conversation : getAllConversations()) {
			if (participants.equals(conversation.getParticipants())) return conversation;
		}
		return null;
	}

	@Override
	public ImConversationData getConversationById(long conversationId) {
		ChatData chat = mChatRepo.getChatById(conversationId).blockingGet();
		return chat == null ? null : toConversation(chat);
	}

	@Override
	public ImConversationData getConversationByRemoteKeyAndType(String remoteKey, int sessionType) {
		ChatData chat = mChatRepo.getChatByRemoteAddress(remoteKey);
		return chat != null && chat.getType().getTypeId() == sessionType ? toConversation(chat) : null;
	}

	@Override
	public void addConversation(ImConversationData conversation) {
		addConversationBlocking(conversation);
		mConversationAdded.onNext(conversation);
	}

	@Override
	public void addConversationBlocking(ImConversationData conversation) {
		conversation.setId(mChatRepo.addChat(toChat(conversation)).blockingGet());
	}

	@Override
	public void addConversations(List<? extends ImConversationData> listConversations) {
		ArrayList<ImConversationData> added = new ArrayList<>();
		for (ImConversationData conversation : listConversations) {
			if (conversation == null) continue;
			addConversationBlocking(conversation);
			added.add(conversation);
		}
		mConversationsAdded.onNext(added);
	}

	@Override
	public void updateConversation(ImConversationData conversation) {
		mChatRepo.updateChat(toChat(conversation));
		mConversationUpdated.onNext(conversation);
	}

	/** Removes the conversation with its messages. */
	@Override
	public void removeConversation(ImConversationData conversation) {
		mChatRepo.deleteChat(toChat(conversation));
		mConversationRemoved.onNext(conversation);
	}

	// messages

	@Override
	public InstantMessageData getMessageById(long id) {
		Message message = mChatRepo.getMessageById(id).blockingGet();
		return message == null ? null : toIm(message);
	}

	@Override
	public InstantMessageData getMessageByExternalId(String externalId) {
		Message message = mChatRepo.getMessageByExternalId(externalId);
		return message == null ? null : toIm(message);
	}

	@Override public InstantMessageData getLastAddedMessage() { return mLastAddedMessage; }

	@Override
	public InstantMessageData getLastMessageForConversation(long conversationId) {
		ChatData chat = mChatRepo.getChatById(conversationId).blockingGet();
		Message message = chat == null ? null : mChatRepo.getLastMessageForChat(chat.getId(), chat.getType()).blockingGet();
		return message == null ? null : toIm(message);
	}

	/** Newest first: offset 0 is the latest message. */
	@Override
	public List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int numberOfMessages) {
		ChatData chat = mChatRepo.getChatById(conversationId).blockingGet();
		if (chat == null) return new ArrayList<>();
		return toIms(mChatRepo.getNMessageWithOffsetForChat(chat.getId(), chat.getType(), offset, numberOfMessages).blockingGet());
	}

	@Override
	public void addMessage(InstantMessageData im) {
		store(im);
		mMessagesAdded.onNext(Collections.singletonList(im));
		mCounterChanged.onNext(Collections.singletonList(im));
		IImRemoteStorage remoteStorage = mRemoteStorage;
		ImConversationData conversation = remoteStorage == null || !im.getSyncMe() ? null : getConversationById(im.getConversationId());
		if (conversation != null) remoteStorage.syncNewMessage(conversation, im);
	}

	/** Adds [im] to the conversation whose remote key is {@code internalConversationId}. */
	@Override
	public void addMessage(InstantMessageData im, String internalConversationId) {
		ChatData chat = mChatRepo.getChatByRemoteAddress(internalConversationId);
		if (chat == null) return;
		im.setConversationId(chat.getId());
		addMessage(im);
	}

	@Override
	public void addMessages(List<? extends InstantMessageData> listIm) {
		List<InstantMessageData> added = new ArrayList<>();
		for (InstantMessageData im : listIm) {
			if (im == null) continue;
			store(im);
			added.add(im);
		}
		mMessagesAdded.onNext(added);
		mCounterChanged.onNext(added);
	}

	@Override
	public void addMessages(List<? extends InstantMessageData> listIm, String conversationId) {
		ChatData chat = mChatRepo.getChatByRemoteAddress(conversationId);
		if (chat == null) return;
		for (InstantMessageData im : listIm) {
			if (im != null) im.setConversationId(chat.getId());
		}
		addMessages(listIm);
	}

	private void store(InstantMessageData im) {
		im.setId(mChatRepo.addMessage(toMessage(im)));
		mLastAddedMessage = im;
	}

	@Override
	public void updateMessage(InstantMessageData im) {
		updateMessages(Collections.singletonList(im));
	}

	/** A message marked syncMe that the sync server already holds (it has a server id) is updated there too. */
	@Override
	public void updateMessages(List<? extends InstantMessageData> listIm) {
		List<InstantMessageData> updated = nonNull(listIm);
		mChatRepo.updateMessages(toMessages(updated));
		mMessagesUpdated.onNext(updated);
		IImRemoteStorage remoteStorage = mRemoteStorage;
		for (InstantMessageData im : updated) {
			if (remoteStorage != null && im.getSyncMe() && im.getServerId() != null && im.getServerId() != 0L) {
				remoteStorage.updateMessage(getConversationById(im.getConversationId()), im);
			}
		}
	}

	@Override
	public void removeMessage(InstantMessageData im) {
		removeBulkMessages(Collections.singletonList(im));
	}

	@Override
	public void removeBulkMessages(List<? extends InstantMessageData> listIm) {
		List<InstantMessageData> removed = nonNull(listIm);
		mChatRepo.deleteMessages(toMessages(removed));
		mMessagesRemoved.onNext(removed);
		mCounterChanged.onNext(removed);
	}

	/** Removes every message of the conversation; the conversation stays. */
	@Override
	public void removeMessages(ImConversationData conversation, boolean shouldSync) {
		ChatData chat = toChat(conversation);
		List<InstantMessageData> removed = toIms(mChatRepo.getMessagesForChat(chat.getId(), chat.getType()));
		removeBulkMessages(removed);
		if (shouldSync && mRemoteStorage != null) {
			conversation.setDeleted(true);
			mRemoteStorage.updateImConversation(conversation);
		}
	}

	@Override
	public void replaceMessages(ImConversationData conversation, List<? extends InstantMessageData> messages) {
		ChatData chat = toChat(conversation);
		mChatRepo.deleteMessages(mChatRepo.getMessagesForChat(chat.getId(), chat.getType()));
		for (InstantMessageData im : messages) {
			im.setConversationId(chat.getId());
			store(im);
		}
		List<InstantMessageData> replaced = new ArrayList<>(messages);
		mMessagesReplaced.onNext(replaced);
		mCounterChanged.onNext(replaced);
	}

	@Override
	public void markMessagesRead(ImConversationData conversationData) {
		ChatData chat = toChat(conversationData);
		List<InstantMessageData> read = unreadOf(chat);
		mChatRepo.markReadChat(chat.getId(), chat.getType());
		mMessagesRead.onNext(read);
		mCounterChanged.onNext(read);
		mConversationMarkRead.onNext(conversationData);
		if (conversationData.getSyncMe() && mRemoteStorage != null) {
			mRemoteSyncUnreadCounts.put(chat.getId(), 0);
			mRemoteStorage.updateImConversation(conversationData);
		}
	}

	@Override
	public void markMessagesRead(long conversationId) {
		ImConversationData conversation = getConversationById(conversationId);
		if (conversation != null) markMessagesRead(conversation);
	}

	@Override
	public void markMessagesRead(List<? extends InstantMessageData> listIm) {
		List<InstantMessageData> read = nonNull(listIm);
		for (InstantMessageData im : read) {
			im.setRead(true);
		}
		mChatRepo.markRead(toMessages(read));
		mMessagesRead.onNext(read);
		mCounterChanged.onNext(read);
	}

	@Override public Single<Integer> getTotalNumberOfMessages() { return mChatRepo.getNumberOfMessages(); }

	@Override
	public List<InstantMessageData> getUnfinishedFileTransfers() { return toIms(mChatRepo.getUnfinishedFileTransfers().blockingGet()); }

	// the first store's data lives in the chat database, so there is nothing left to convert

	@Override public void setupConvert() { }
	@Override public void messagesConverted() { }
	@Override public void conversationsConverted() { }
	@Override public boolean areConversationsConverted() { return true; }

	// remote sync

	@Override public void setRemoteStorage(IImRemoteStorage remoteStorage) { mRemoteStorage = remoteStorage; }

	@Override public void updateSyncableAccounts(Set<String> accounts) { mSyncableAccounts = new HashSet<>(accounts); }

	@Override public void setRemoteSyncUnreadMessagesCount(long conversationId, int count) { mRemoteSyncUnreadCounts.put(conversationId, count); }

	@Override public Integer getRemoteSyncUnreadMessagesCount(long conversationId) { return mRemoteSyncUnreadCounts.get(conversationId); }

	// forms

	private static List<InstantMessageData> nonNull(List<? extends InstantMessageData> list) {
		List<InstantMessageData> result = new ArrayList<>();
		for (InstantMessageData im : list) {
			if (im != null) result.add(im);
		}
		return result;
	}

	private ChatData toChat(ImConversationData conversation) {
		ChatType type = ChatType.fromTypeId(conversation.getType());
		HashSet<Jid> participants = new HashSet<>();
		String participant = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.getParticipants().isEmpty() ? conversation.getRemoteKey() : conversation.getParticipants());
		if (!participant.isEmpty()) participants.add(Jid.fromString(participant));
		Long id = conversation.getId();
		ChatData chat = new ChatData(id == null ? 0 : id, type == null ? ChatType.XMPP : type, participants, conversation.getAccountId(),
				conversation.getModTime(), conversation.getDisplayName());
		chat.setRemoteAddress(conversation.getRemoteKey());
		chat.setSyncMe(conversation.getSyncMe());
		chat.setDeleted(conversation.getDeleted());
		return chat;
	}

	private static ImConversationData toConversation(ChatData chat) {
		ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
				.setAccountId(chat.getAccountId())
				.setRemoteKey(chat.getRemoteAddress())
				.setDeleted(chat.getDeleted())
				.setModTime(chat.getModTime())
				.setType(chat.getType().getTypeId())
				.setDisplayName(chat.getName())
				.setParticipants(chat.getRemoteAddress())
				.createImConversationData();
		conversation.setId(chat.getId());
		conversation.setSyncMe(chat.getSyncMe());
		return conversation;
	}

	private List<Message> toMessages(List<InstantMessageData> ims) {
		List<Message> messages = new ArrayList<>();
		for (InstantMessageData im : ims) {
			messages.add(toMessage(im));
		}
		return messages;
	}

	private Message toMessage(InstantMessageData im) {
		Long conversationId = im.getConversationId();
		ChatData chat = conversationId == null ? null : mChatRepo.getChatById(conversationId).blockingGet();
		Long id = im.getId();
		Long serverId = im.getServerId();
		return new Message(id == null || id < 0 ? 0 : id, conversationId == null ? 0 : conversationId, chat == null ? null : chat.getType(),
				im.getStatus(), im.getTime(), im.getModTime(), im.getMessage(), im.getExternalId(), serverId == null ? 0 : serverId,
				im.getSyncRev(), im.getDeleted(), im.isRead() ? MessageReadState.READ : MessageReadState.UNREAD_NOT_SWIPED, 0, 0,
				im.getRemoteAddress(), im.getXmppThreadId(), im.getSyncMe());
	}

	private static List<InstantMessageData> toIms(List<Message> messages) {
		List<InstantMessageData> ims = new ArrayList<>();
		for (Message message : messages) {
			ims.add(toIm(message));
		}
		return ims;
	}

	private static InstantMessageData toIm(Message message) {
		InstantMessageData im = new InstantMessageData.InstantMessageDataBuilder()
				.setMessage(message.getText() == null ? "" : message.getText())
				.setStatus(message.getStatus())
				.setTime(message.getCreationTime())
				.setModTime(message.getModificationTime())
				.setDeleted(message.getDeleted())
				.setExternalId(message.getExternalId())
				.setRemoteAddress(message.getRemoteAddress())
				.setServerId(message.getServerId())
				.setXmppThreadId(message.getXmppThreadId())
				.createInstantMessageData();
		im.setId(message.getId());
		im.setConversationId(message.getChatId());
		im.setRead(message.getReadState() == MessageReadState.READ);
		im.setSyncRev(message.getSyncRev());
		im.setSyncMe(message.getSyncMe());
		return im;
	}
}
