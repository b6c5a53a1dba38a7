/*
 * Stores the items of news channels as child entries of each channel's directory entry, reusing
 * the inherited entry naming, write, read and list helpers. Saving and reading go through those
 * helpers. Deleting and listing borrow a pooled context and give it back afterwards, except that a
 * context which lost its connection is closed instead of returned to the pool.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;

/**
 * Keeps news channels in the directory like LDAPGroupChatStorage keeps rooms (base
 * iim_ldap.pubsub.basedn, default "ou=pubsub," + iim_ldap.searchbase). Each message is an entry
 * "cn=<message id>" below its channel's entry, with the XML in the attribute immessage.
 */
public class LDAPNewsStorage extends LDAPGroupChatStorage implements NewsStorageProvider {
    static final String MESSAGE_ATTRIBUTE = "immessage";

    public LDAPNewsStorage() {
        super("pubsub");
    }

    private String messageDN(String id, String msgId) {
        // Escaping keeps a message id that contains commas, plus signs or equals signs inside one
        // RDN value; for example, id a,b gives cn=a\,b under the channel DN.
        return "cn=" + Rdn.escapeValue(msgId) + "," + dn(id);
    }

    public void saveMessage(String id, String msgId, String xml) throws Exception {
        write(messageDN(id, msgId), msgId, MESSAGE_ATTRIBUTE, xml);
    }

    public void deleteMessage(String id, String msgId) throws Exception {
        DirContext dc = ldap.getContext();
        boolean broken = false;
        try {
            dc.destroySubcontext(messageDN(id, msgId));
        } catch (CommunicationException e) {
            // A context that lost its connection is closed rather than recycled, so the pool does
            // not hand it out again; any other naming error still recycles it.
            broken = true;
            throw e;
        } finally {
            if (broken) {
                try {
                    dc.close();
                } catch (NamingException ignored) {
                }
            } else {
                ldap.recycleContext(dc);
            }
        }
    }

    public void deleteMessages(String id) throws Exception {
        String[] ids = getMessageIds(id);
        // Each id is deleted with its own pooled context, and an exception stops the loop with the
        // remaining messages left in place.
        for (int i = 0; i < ids.length; i++) {
            deleteMessage(id, ids[i]);
        }
    }

    public String getMessage(String id, String msgId) throws Exception {
        return read(messageDN(id, msgId), MESSAGE_ATTRIBUTE);
    }

    public String[] getMessageIds(String id) throws Exception {
        DirContext dc = ldap.getContext();
        try {
            return list(dc, dn(id));
        } finally {
            ldap.recycleContext(dc);
        }
    }
}
