// Stand-in for the vendor SDK's XMPP nano messages: the data form (XEP-0004) that room configuration travels in.
package com.rendator.sdk.pb.nano;

public interface Xmpp {

    final class XmppDataFormField {
        /** XEP-0004 field type, e.g. 0 boolean, 6 list-single, 9 text-single. */
        public int type;
        public String name = "";
        public String[] values = new String[0];
    }

    final class XmppDataForm {
        public XmppDataFormField[] fields = new XmppDataFormField[0];
    }
}
