/*
 * Answers jabber:iq:private requests from client sessions. A set stores each child of the query as
 * a per-user setting, keyed by its prefixed local name. A get returns the one requested element,
 * either from storage or, for the policy extension, generated from the user's policy attributes.
 * Storing requires validation and a policy check, each request may be timed by a monitor
 * transaction, and failures are sent back as XMPP errors.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

public class PrivateHandler extends AbstractHandler {
	
	/**
	 * Obtained once per handler instance, when it is constructed; set requests save through it.
	 */
	UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
	/**
	 * A child element is stored under PREFIX plus its local name, so a roster child becomes
	 * "private_roster".
	 */
	private static final String PREFIX = "private_";            //Prefix of the keys used in storage
    /**
     * Local name of the get child that is answered from policy attributes rather than from
     * storage.
     */
    private static final String POLICY_EXT = "sunmsgrpolicy";
    private String [] superfluosUserDynamicAttrs = {
            		"sunimproperties", "sunimuserproperties", "sunimuserconferenceroster", "sunimconferenceroster",
                    "sunimusernewsroster", "sunimnewsroster", "sunimuserroster", "sunimroster",
                    "sunpresenceentitydefaultaccess", "sunpresenceentityaccesspermitted",
                    "sunpresenceentityaccessdenied", "sunpresencedefaultaccess", "sunpresenceaccesspermitted",
                    "sunpresenceaccessdenied", "sunpresenceuserprivacy", "sunpresenceprivacy","sunimuserprivatesettings"};

    /**
     * In process, only this key is compared, case-insensitively, against the prefixed local name.
     */
    public final static String NAMESPACE_SUNMSGR = PREFIX+"sunmsgr";
    public final static String NAMESPACE_LDAPGROUP = PREFIX+"sunldapgrp";
    public final static String NAMESPACE_ROSTER = PREFIX+"roster";
    public final static String NAMESPACE_STORAGE = PREFIX + "storage";
    public final static String NAMESPACE_OLD_USER_PROPS = PREFIX + "old_user_props";
    public final static String NAMESPACE_OLD_USER_ACLS = PREFIX + "old_user_acls";
    
    /**
     * These stay null when there is no monitor or creating them fails, and requests then run with
     * a null transaction.
     */
    static MonitorTransactionFactory getTranFactory = null;
    static MonitorTransactionFactory setTranFactory = null;
	
    static {
        MonitorInterface monitor = NMS.get().getMonitorInterface();
        if (monitor != null) {
            try {
            getTranFactory = monitor.getTransactionFactory("private-get");
            setTranFactory = monitor.getTransactionFactory("private-set");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }        
    }
	

    public void process(StreamEndPoint sep, Packet packet) {
    	String errorText = null;
    	String errorCondition = null;
    	PacketError.Type errorType = null;
    	ClientSession session;

    	// Any endpoint other than a client session gets a plain result, and nothing is stored.
    	if (sep instanceof ClientSession) {
    		session = (ClientSession)sep;
    	} else {
    		sep.sendResult(packet);
    		return;
    	}

    	LocalUser user = (LocalUser)session.getUser();
    	MonitorTransaction transaction = null;

    	//Make sure the user is validated
    	if (!session.validate(packet))
    		return;

    	//Get the jabber:iq:private query element.
    	List queryNodes = packet.listElements("query");
    	// Only the first query element is used; get(0) throws if the packet has none.
    	StreamElement query = (StreamElement) queryNodes.get(0);

    	//There are 2 types of query iq request 
    	//1. GET request - Used to retrieve the private information from the server
    	//2. SET request - Used to store the private information in the server.
    	if (packet.getType().equals(InfoQuery.SET)) {
    		Log.debug("[Private] set properties");
    		if (setTranFactory != null)
    			transaction = setTranFactory.startTransaction();

    		// The policy check covers all children of the request at once.
    		if (IMPolicyManager.canChangeSettings(user)) {
    			Iterator i = query.listElements().iterator();
    			while(i.hasNext()) {
    				try {
    					StreamElement element = (StreamElement) i.next();
    					// The whole element is stored as its serialized XML, before the sunmsgr
    					// child is also applied to the user object.
    					us.savePrivateSettings(user, (PREFIX + element.getLocalName()), element.toString());
    					String namespace = PREFIX + element.getLocalName();
						if (NAMESPACE_SUNMSGR.equalsIgnoreCase(namespace)) {
							user.setPrivateProperties(element);
						}

    				} catch (Exception e) {
    					// Processing stops at the first failure; children saved before it stay
    					// stored even though the client receives an error.
    					errorType = PacketError.CANCEL;
    					errorText = e.getMessage();
    					Log.printStackTrace(e);
    					break;
    				}
    			}
    			if (errorType == null) {
    				session.sendResult(packet, transaction);
    			} else {
    				session.sendError(packet, errorType,"internal-server-error", errorText,transaction);
    			}

    		} else {
    			session.sendError(packet,PacketError.AUTH,"not-authorized","you are not authorized to change settings",transaction);
    		}
    	} else if (packet.getType().equals(InfoQuery.GET)) {
    		if (getTranFactory != null)
    			transaction = getTranFactory.startTransaction();

    		Log.debug("[Private] get properties");
    		packet.getFrom();

    		//prepare outgoing query element for the private settings
    		StreamDataFactory fac = session.getDataFactory();
    		// The reply is always wrapped in a newly built jabber:iq:private query element.
    		StreamElement responseQuery = (StreamElement) fac.createElementNode(new NSI("query", "jabber:iq:private"), null);
    		StreamElement e1 = null;
    		List privateExt = query.listElements();
    		//examine incoming extension xml element; exactly one child is expected.
    		/*
                <iq type="get">
                <query xmlns="jabber:iq:private">
                <otherUser/>
                </query>
                </iq>
    		*/
    		if (privateExt.size() == 0) {
    			errorText = "jabber:iq:private extension get request should have atleast one child element";
    			errorType = PacketError.MODIFY;
    			errorCondition = "not-acceptable";
    		} else if (privateExt.size() > 1) {
    			errorText = "jabber:iq:private extension get request should have atmost one child element";
    			errorType = PacketError.MODIFY;
    			errorCondition = "not-acceptable";
    		}
    		else {
    			StreamElement element = (StreamElement) privateExt.get(0); 

    			//check whether the user understand sunmsgrpolicy extension
    			if (element.getLocalName().equals(POLICY_EXT)) {
    				//get the policy of the user
    				Map policyAttrs = new HashMap();
    				// Each policy attribute becomes a property element named after it, with one
    				// value child per value.
    				policyAttrs = IMPolicyManager.getPolicyAttrs(user);
    				//prepare the policy xml response
    				e1 = (StreamElement)(fac.createExtensionNode(new NSI(POLICY_EXT, "sun:xmpp:properties")));
    				Iterator i = policyAttrs.keySet().iterator() ;
    				while (i.hasNext()) {
    					String propName = (String) i.next();
    					StreamElement propElem = fac.createElementNode(new NSI("property",null),null);
    					propElem.setAttributeValue("name", propName);

    					//find the corresponding value for this property name
    					//and add this to the propElerment
    					Object values = policyAttrs.get(propName);
    					addValue(propElem, values, fac);
    					//add the property element as the child of the policy element.
    					e1.add(propElem);
    				}
    				//put this to response
    				responseQuery.add(e1);
    			} else {
    				//user wants to know anyting other than policy.
    				try {
    					String namespace = PREFIX + element.getLocalName();
						if (NAMESPACE_SUNMSGR.equalsIgnoreCase(namespace)) {
							// sunmsgr is read from the user object; every other name comes from
							// stored settings.
							e1 = user.getPrivateProperties(session);
						} else {
							e1 = UserSettings.getPrivateSettings(user,session,(PREFIX+element.getLocalName())); 
						}
    					// If nothing is stored, an empty element with the requested name and
    					// namespace is returned in its place.
    					if (e1 == null) {
    						e1 = fac.createElementNode(new NSI(element.getLocalName(),element.getNamespaceURI()),null);
    					}
    					responseQuery.add(e1);
    				} catch (Exception e) {
    					errorText = e.getMessage();
    					errorType = PacketError.CANCEL;
    					errorCondition = "internal-server-error";
    					Log.printStackTrace(e);
    				} 
    			}
    		}

    		if (errorType == null) {
    			session.sendResult(packet,responseQuery, transaction);
    		} else {
    			session.sendError(packet, errorType,errorCondition, errorText, transaction);
    		}
    	} else {
    		// Any other IQ type gets bad-request, and no transaction is started for it.
    		session.sendError(packet, PacketError.MODIFY, "bad-request", "IQ request types are set or get, period.");
    	}
    }

    	
    /**
     * Adds the given value, or each value of a set, as a value child
     * of the property node.
     * @param propElem
     * @param values
     * @param sdf
     */
    private void addValue(StreamElement propElem, Object values, StreamDataFactory sdf) {
    	// A set gives one value child per element, so {"a","b"} gives two. An empty set or null
    	// gives a single empty value. Any other object is cast to String.
    	if (values instanceof Set) {
    		Set valueSet = (Set) values;
    		String valueStr = null;
    		if (valueSet.size() == 0) {
    			valueStr = "";
    			// valueStr is declared as String, so these calls bind to the String overload, not
    			// back to this method.
    			addValue(propElem, valueStr, sdf);
    		}
    		Iterator j = valueSet.iterator();
    		while (j.hasNext()) {
    			valueStr = (String) j.next();
    			addValue(propElem, valueStr, sdf);
    		}
    	} else {
    		if (values == null) {
    			values = "";
    		}
    		addValue(propElem, (String)values, sdf);
    	}
    }
    
    private void addValue(StreamElement propElem, String value, StreamDataFactory fac) {
    	// Each value becomes a value element without a namespace, with the string as its text.
    	StreamElement valueElem = (StreamElement) fac.createElementNode(new NSI("value",null),null);
		valueElem.addText(value);
		propElem.add(valueElem);
    }

}
