package com.sun.im.provider;

import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;

/**
 * The <code>Realm</code> interface provides a mechanism by which the Collaboration object provides a mechanism to create principal objects based on information stored in the application's external security repository.
 */
public interface Realm {
    
    /**
     * Interface fields are implicitly public, static and final. Each value is a separate bit, so
     * attributes can be OR-ed into one mask and tested with &. For example, NAME_ATTRIBUTE |
     * MAIL_ATTRIBUTE = 5, and 5 & UID_ATTRIBUTE = 0. A new attribute must take the next unused bit
     * (8), or masks could no longer tell it from the existing ones.
     */
    static final int NAME_ATTRIBUTE = 1;
    static final int UID_ATTRIBUTE = 2;
    static final int MAIL_ATTRIBUTE = 4;
    
    /**
     * Gracefully terminate this Realm and release all resources.
     */
    public void stop();
    
    // Principal manipulation and queries
    
    /**
     * Return a CollaborationPrincipal representing a principal
     * with the specified name.  If no such principal exists,
     * return <code>null</code>.
     *
     * @param caller The principal whose credentials are
     * currently being used for retrieval
     * @param name Name of the principal to look up
     */
    public CollaborationPrincipal getPrincipal(CollaborationPrincipal caller,
                                String name)
	throws RealmException;
    
    public CollaborationPrincipal getPrincipal(String caller, String name)
	throws RealmException;
    
    public CollaborationPrincipal createUser(String name, String password, Map properties)
	throws RealmException;

    public void removeUser(String name)
	throws RealmException;
    
    public boolean changeUserPassword(String uid, String newPassword) 
        throws RealmException;
    
    public String getUserPassword(CollaborationPrincipal caller);
    
    /**
     * Return a CollaborationGroup representing a group
     * with the specified name.  If no such group exists,
     * return <code>null</code>.
     *
     * @param caller The principal whose credentials are being
     * used for retrieval
     * @param name Name of the group to look up
     */
    public CollaborationGroup getGroup(CollaborationPrincipal caller, String name)
	throws RealmException;
    
    public CollaborationPrincipal [] expandGroup(CollaborationPrincipal caller, CollaborationGroup group)
	throws RealmException;
    
    public RealmSearchResults search(CollaborationPrincipal caller, String filter, int searchType, String domain)
	throws RealmException;

    public RealmSearchResults search(String caller, String filter, int searchType, String domain)
	throws RealmException;

    public RealmSearchResults search(String filter, String cookie)
	throws RealmException;

    public CollaborationPrincipal authenticate(String username, String password)
				    throws RealmException;
    
    public boolean isMemberOfGroup(CollaborationPrincipal p, CollaborationGroup g)
				    throws RealmException;
    
    /** Maps domain to LDAPSearchBase **/
    public String getSearchBase(String domainName) throws RealmException;
    
    /** Map list of hosts to a domain name **/
    public String getDomainName(String hostname) throws RealmException;
    
    public UserSettingsStorageProvider getUserSettingsStorageProvider(); 
    
    public ConferenceStorageProvider getConferenceStorageProvider();
    
    public NewsStorageProvider getNewsStorageProvider();
    
    public PolicyProvider getPolicyProvider();

    public boolean ignoreDomains();
    
}
