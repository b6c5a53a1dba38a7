/*
 * Maps screen keys to help pages and opens them in a browser window. Key-to-path pairs come from a
 * properties resource loaded through init or loadPropsNow. The base location comes from init's
 * codebase argument, or, on the first showHelp call without one, from the applet or Web Start
 * codebase plus the default locale. If init has not run, props is empty and showHelp returns
 * without doing anything.
 */
package com.meltatra.im.client.manager;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

public class HelpManager extends Manager {
    public final static String ID_GETTING_STARTED = "getstart";
    public final static String ID_LOGON = "logon";
    public final static String ID_MAIN_VIEW = "mainview";
    public final static String ID_CHAT = "chat";
    public final static String ID_MOD_CHAT = "modchat";
    public final static String ID_SEND_ALERT = "sendalert_publishtopic";
    public final static String ID_RECIEVE_ALERT = "receivealert";
    public final static String ID_CREATE_POLL = "polluser";
    public final static String ID_USER_SETTINGS = "usersettings";
    public final static String ID_CREATE_ROOM = "createroom";
    public final static String ID_USER_SEARCH = "usersearch";
    public final static String ID_PRIVACY_NEW_EDIT = "privacynewedit";
    public final static String ID_AUTHORIZE_CONTACT = "authorizecontact";
    public final static String ID_NEW_USER_REGISTER = "newuserregister";
    public final static String ID_WATCHERS = "watchers";
    public final static String ID_INVITE_USER = "recipients";
    public final static String ID_SELECT_CONTACT = "selectcontacts";
    public final static String ID_ADD_CONTACT = "addnewcontact";
    public final static String ID_ADD_CONTACT_BYID = "addcontactbyid";
    public final static String ID_ADD_SERVICE = "addservice";
    public final static String ID_SUBSCRIBE = "subscriberoom";
    public final static String ID_TOPICS = "viewtopics";
    public final static String ID_TOPIC_SUBSCRIPTION = "topicsubscriptions";
    public final static String ID_TOPIC_ADMIN = "room_topicadmin";
    public final static String ID_TOPIC_MANAGEMENT = "topicmanagement";
    /**
     * This shares its value with ID_TOPIC_ADMIN, and ID_CREATE_TOPIC shares its value with
     * ID_CREATE_ROOM, so each pair opens the same help page.
     */
    public final static String ID_ROOM_ADMIN = "room_topicadmin";
    public final static String ID_CREATE_TOPIC = "createroom";
    public final static String ID_COMMUNICATOR = "userlist";
    public final static String ID_ALERT_STATUS = "statusalert";
    public final static String ID_RECIEVE_POLL = "pollfrom";
    
    /**
     * Filled by loadPropsNow; because load adds to existing entries, a second load overwrites
     * matching keys and keeps the others.
     */
    private static Properties props = new Properties();
    private static String _codebase = null;
    private static String _root = null;
    
    /**
     * Props load first; a null codebase leaves any earlier value, so initCodebase can still supply
     * it later.
     */
    public static void init(Object o,String codebase) {
        loadPropsNow(o);
        if (codebase != null) {
            _codebase = codebase;
        }
    }
    
    /**
     * init codebase from the applet codebase or Web Start codebase
     **/
    private static void initCodebase() {
        URL u;
        if (Manager._is_applet) {
            u = Manager._applet.getCodeBase();
        } else {
            u = WebStartManager.getCodeBase();
        }
        Out("using default help codebase: "+_codebase);
        if (u != null) {
            // For a codebase string ending in "/app/" and locale en_US, this gives
            // ".../app//en_US/"; showHelp then adds another "/" before the path.
            _codebase = u.toString()+"/"+Locale.getDefault().toString()+"/"; 
            Out("using default help codebase: "+_codebase);
        }       
    }
    
    public static void loadPropsNow(Object o) {
        
        
        try {
            // load the props as a resource of the given object's class
            InputStream is;
            // If the resource is missing, u is null and the resulting exception is caught below,
            // leaving props empty.
            URL u =  o.getClass().getResource("/com/meltatra/im/client/help/help.properties") ;
            System.out.println(u);
            is = (InputStream) u.getContent();
            
            props.load(is);
            is.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        Out("... GOT HELP PROPS ... "+props);
    }
    
    /**
     *  show the help page for the given screen key.
     *  The help paths for the keys are in the help.properties file.
     */
    public static void showHelp(String key) {
        String path = (String)props.get(key);
        Out("showHelp key="+key+" path="+path);
        // Unknown keys show nothing.
        if (path == null) {
            return;
        }
        Out("before init _codebase: "+_codebase);
        // Computed only once: after a non-null result, later calls reuse it.
        if (_codebase == null) {
            initCodebase();
        }
        if (_codebase == null) {
            return;
        }
        try {
            Out("before init _codebase: "+_codebase);
            String url = _codebase+"/"+path;
            Out("Showing Help page: "+url);
            // Any failure while opening is printed and not rethrown.
            openLink(url, "_blank");
        } catch (Exception e) {
            System.out.println(e);
        }
        
    }    
    
}
