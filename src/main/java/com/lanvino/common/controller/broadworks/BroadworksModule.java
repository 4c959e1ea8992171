package com.lanvino.common.controller.broadworks;

import android.util.Base64;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.ldap.LdapContact;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/** BroadWorks as the settings set it up. */
public class BroadworksModule {

    private final Settings mSettings;

    public BroadworksModule(Settings settings) {
        mSettings = settings;
    }

    /** True when the settings turn BroadWorks on. */
    public boolean isBroadworksFullEnabled() {
        return mSettings.getBool(ESetting.BroadWorksEnabled);
    }

    /** The account BroadWorks serves: the primary account. */
    public Account getBroadWorksAccount() throws BroadWorksException {
        Account account = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        if (!isBroadworksFullEnabled() || account == null) {
            throw new BroadWorksException("No BroadWorks account");
        }
        return account;
    }

    /**
     * Searches the enterprise directory on the Xsi server of the settings (BroadWorksXsiUrl) as the BroadWorks
     * account (user@domain, with its password): the people whose first or last name holds the query, or everyone
     * for an empty query.
     */
    public Single<List<LdapContact>> searchDirectory(String query) {
        return Single.fromCallable(() -> {
            String path = "/directories/Enterprise";
            if (!query.isEmpty()) {
                String pattern = URLEncoder.encode("*" + query + "*/i", "UTF-8");
                path += "?searchCriteriaModeOr=true&firstName=" + pattern + "&lastName=" + pattern;
            }
            NodeList details = xsiGet(path).getElementsByTagName("directoryDetails");
            List<LdapContact> found = new ArrayList<>();
            for (int i = 0; i < details.getLength(); i++) {
                Element entry = (Element) details.item(i);
                String first = text(entry, "firstName");
                String last = text(entry, "lastName");
                String number = text(entry, "number");
                found.add(new LdapContact(text(entry, "userId"), first, last, (first + " " + last).trim(),
                        number.isEmpty() ? Collections.emptyList() : Collections.singletonList(number), text(entry, "emailAddress")));
            }
            return found;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * GETs {@code path} (with its query) under the BroadWorks account's (user@domain) part of the Xsi server of the
     * settings (BroadWorksXsiUrl), authenticated with the account's password, and parses the XML answer.
     */
    public Document xsiGet(String path) throws Exception {
        Account account = getBroadWorksAccount();
        String user = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain);
        String url = mSettings.getStr(ESetting.BroadWorksXsiUrl) + "/com.broadsoft.xsi-actions/v2.0/user/" + user + path;
        CpcHttpConnection connection = new CpcHttpConnection((HttpURLConnection) new URL(url).openConnection());
        String credentials = user + ":" + account.getStr(EAccountSetting.Password);
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new BroadWorksException("The Xsi server answered " + connection.getResponseCode());
        }
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream());
    }

    /** The text of {@code entry}'s first {@code tag} element, or "". */
    public static String text(Element entry, String tag) {
        NodeList nodes = entry.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
