package com.meltatra.im.server;

import com.sun.im.service.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Hands archive events to the archive plug-ins named in iim_server.archiveproviders (comma
 * separated classes with public no-arg constructors). A plug-in gets an event by having a public
 * method of the event's name and parameters, e.g. onLogin(String uid) or
 * onConferenceMessage(String room, Message m); events it has no method for pass it by.
 */
public class ArchiveProviders {
    static final String PROVIDERS = "iim_server.archiveproviders";

    private static ArchiveProviders _instance;
    private List _providers = new ArrayList();

    public static synchronized ArchiveProviders getArchiveProvider() {
        if (_instance == null) {
            _instance = new ArchiveProviders(ServerConfig.getServerConfig().getSetting(PROVIDERS, ""));
        }
        return _instance;
    }

    private ArchiveProviders(String classes) {
        StringTokenizer st = new StringTokenizer(classes, ", ");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            try {
                _providers.add(Class.forName(name).getDeclaredConstructor().newInstance());
                Log.info("[Archive] loaded " + name);
            } catch (Exception e) {
                Log.error("[Archive] cannot load " + name + ": " + e);
            }
        }
    }

    public boolean enabled() {
        return !_providers.isEmpty();
    }

    /**
     * True when some plug-in takes news messages.
     */
    public boolean isNewsArchiveEnabled() {
        for (Iterator i = _providers.iterator(); i.hasNext();) {
            Object p = i.next();
            if (find(p, "onNewsMessage", new Object[] { "", null }) != null) return true;
        }
        return false;
    }

    public void onLogin(String uid) { fire("onLogin", new Object[] { uid }); }

    public void onLogout(String uid) { fire("onLogout", new Object[] { uid }); }

    public void onSetup(String id, String uid) { fire("onSetup", new Object[] { id, uid }); }

    public void onClose(String id, String uid) { fire("onClose", new Object[] { id, uid }); }

    public void onJoin(String room, String uid) { fire("onJoin", new Object[] { room, uid }); }

    public void onLeave(String room, String uid) { fire("onLeave", new Object[] { room, uid }); }

    public void onSubscribe(String node, String uid) { fire("onSubscribe", new Object[] { node, uid }); }

    public void onUnsubscribe(String node, String uid) { fire("onUnsubscribe", new Object[] { node, uid }); }

    public void onConferenceMessage(String room, Message m) { fire("onConferenceMessage", new Object[] { room, m }); }

    public void onInvite(String room, Message m) { fire("onInvite", new Object[] { room, m }); }

    public void onNewsMessage(String node, Message m) { fire("onNewsMessage", new Object[] { node, m }); }

    /**
     * A plug-in that throws is logged; the others still get the event.
     */
    private void fire(String event, Object[] args) {
        for (Iterator i = _providers.iterator(); i.hasNext();) {
            Object p = i.next();
            Method m = find(p, event, args);
            if (m == null) continue;
            try {
                m.invoke(p, args);
            } catch (Exception e) {
                Log.warning("[Archive] " + p.getClass().getName() + "." + event + " failed: " + e);
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * A public method of that name whose parameters take the arguments (null fits any object
     * type).
     */
    private static Method find(Object p, String name, Object[] args) {
        Method[] ms = p.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            Class[] types = ms[i].getParameterTypes();
            if (!ms[i].getName().equals(name) || types.length != args.length) continue;
            boolean fits = true;
            for (int j = 0; j < types.length; j++) {
                if (args[j] != null ? !types[j].isInstance(args[j]) : types[j].isPrimitive()) fits = false;
            }
            if (fits) return ms[i];
        }
        return null;
    }
}
