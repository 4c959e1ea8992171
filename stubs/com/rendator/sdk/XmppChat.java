// Stand-in for the vendor SDK's one-to-one chat with one contact; its events come with this object.
package com.rendator.sdk;

import java.io.File;
import java.util.UUID;

public class XmppChat {

    private final XmppApiChat api;
    private final String remoteAddress;
    final String threadId = UUID.randomUUID().toString();

    XmppChat(XmppApiChat api, String remoteAddress) {
        this.api = api;
        this.remoteAddress = remoteAddress;
    }

    public XmppApiChat getApi() {
        return api;
    }

    /** The contact's bare JID. */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    /** Returns the handle of SendMessageSuccess (the contact is signed in and gets NewMessage) or SendMessageFailure. */
    public int sendMessage(String plain, String html) {
        int handle = XmppServer.INSTANCE.nextHandle();
        api.getAccount().post(() -> XmppServer.INSTANCE.sendIm(this, handle, plain, html));
        return handle;
    }

    /** Sends the file at [path]; returns the handle of SendMessageSuccess (the contact gets NewFile) or SendMessageFailure (the contact is offline or the file can't be read). */
    public int sendFile(String path) {
        int handle = XmppServer.INSTANCE.nextHandle();
        api.getAccount().post(() -> XmppServer.INSTANCE.sendFile(this, handle, new File(path)));
        return handle;
    }

    /** The contact gets IsComposingMessage. */
    public void setIsComposingMessage(boolean composing) {
        api.getAccount().post(() -> XmppServer.INSTANCE.composing(this, composing));
    }
}
