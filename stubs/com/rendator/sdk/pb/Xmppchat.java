// Stand-in for the vendor SDK's one-to-one chat messages.
package com.rendator.sdk.pb;

public final class Xmppchat {

    private Xmppchat() {
    }

    public static final class XmppChatEvents {

        private XmppChatEvents() {
        }

        public static final class NewChatEvent {
            private final String remoteAddress;

            public NewChatEvent(String remoteAddress) { this.remoteAddress = remoteAddress; }

            public String getRemoteAddress() { return remoteAddress; }
        }

        /** from is the sender's bare JID; timestamp in seconds, millisecond the rest. */
        public static final class NewMessageEvent {
            private final String messageId, threadId, from, plain, html;
            private final long timestamp;
            private final int millisecond;

            public NewMessageEvent(String messageId, String threadId, String from, String plain, String html, long timestamp, int millisecond) {
                this.messageId = messageId;
                this.threadId = threadId;
                this.from = from;
                this.plain = plain;
                this.html = html;
                this.timestamp = timestamp;
                this.millisecond = millisecond;
            }

            public String getMessageId() { return messageId; }
            public String getThreadId() { return threadId; }
            public String getFrom() { return from; }
            public String getPlain() { return plain; }
            public String getHtml() { return html; }
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
        }

        /** A file: its name and bytes, with the id, thread, sender and time of the message it came as. */
        public static final class NewFileEvent {
            private final NewMessageEvent message;
            private final byte[] content;

            public NewFileEvent(NewMessageEvent message, byte[] content) {
                this.message = message;
                this.content = content;
            }

            public NewMessageEvent getMessage() { return message; }
            public String getFileName() { return message.getPlain(); }
            public byte[] getContent() { return content; }
        }

        /** handle is what sendMessage or sendFile returned. */
        public static final class SendMessageSuccessEvent {
            private final int handle;
            private final String messageId;

            public SendMessageSuccessEvent(int handle, String messageId) {
                this.handle = handle;
                this.messageId = messageId;
            }

            public int getHandle() { return handle; }
            public String getMessageId() { return messageId; }
        }

        /** The contact is unknown or not signed in. */
        public static final class SendMessageFailureEvent {
            private final int handle;

            public SendMessageFailureEvent(int handle) { this.handle = handle; }

            public int getHandle() { return handle; }
        }

        public static final class IsComposingMessageEvent {
            private final boolean composing;

            public IsComposingMessageEvent(boolean composing) { this.composing = composing; }

            public boolean isComposing() { return composing; }
        }
    }
}
