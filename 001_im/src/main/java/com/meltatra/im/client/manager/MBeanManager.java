package com.meltatra.im.client.manager;

import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The plug-ins (beans) of the messenger. Each is started (init) once registered; the windows
 * ask for their parts through getFactories.
 */
public class MBeanManager extends Manager {
    private static Vector _factories = new Vector();
    /** The beans' view of the messenger; exists before any bean starts. */
    private static MessengerAppContext _context = new MessengerAppContext();

    public static void addFactory(MessengerBeanFactory f) {
        _factories.addElement(f);
        try {
            f.init();
        } catch (Exception e) {
            Out("MBeanManager: " + f.getClass().getName() + " failed to start: " + e);
        }
    }

    /**
     * Registers the beans named in the argument: class names separated by commas or blanks.
     */
    public static void init(String classNames) {
        StringTokenizer st = new StringTokenizer(classNames, ", ");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            try {
                addFactory((MessengerBeanFactory) Class.forName(name).getDeclaredConstructor().newInstance());
                Out("Loaded bean " + name);
            } catch (Exception e) {
                Out("MBeanManager: cannot load bean " + name + ": " + e, true);
            }
        }
    }

    public static MessengerBeanFactory[] getFactories() {
        return (MessengerBeanFactory[]) _factories.toArray(new MessengerBeanFactory[_factories.size()]);
    }
}
