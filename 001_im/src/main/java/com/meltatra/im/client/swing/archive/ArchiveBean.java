/*
 * Adds a server-side archive toggle to the messenger's bean framework. The factory offers the bean
 * in chat and in both alert locations and supplies ArchiveBeanSettingsPanel as its preferences
 * page. It hands out an item listener only to RoomView containers. Each listener takes its
 * starting selection and the container's server archive flag from the current user's archive
 * properties. After that it copies every change of the item's state to the container.
 */
package com.meltatra.im.client.swing.archive;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerItemListener;
import com.sun.im.desktop.MessengerPreferencesPanel;

import java.awt.event.ItemEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;

public class ArchiveBean extends MessengerBeanFactory {

    public static final String ID_ARCHIVE_ICON = "/com/meltatra/im/client/images/Archive_16.gif";

    public ArchiveBean() {
        Manager.Out("ArchiveBean.ArchiveBean(): Creating new instance of ArchiveBean");
    }

    public MessengerEventListener getEventListener(MessengerContainer container) {
        Manager.Out(container.getClass().getName() + " called ArchiveBean.getEventListener");
        // Only RoomView containers get a listener; any other container gets null.
        if (container instanceof RoomView) {
            return new ArchiveBeanItemListener(container);
        } else {
            return null;
        }
    }

    public int getLocations() {
        // The location flags are combined with OR, so the bean is offered in all three places.
        return MBEAN_LOCATION_CHAT | MBEAN_LOCATION_COMPOSE_ALERT | MBEAN_LOCATION_RECEIVE_ALERT;
    }

    public MessengerPreferencesPanel getPreferencesPanel() {
        return new ArchiveBeanSettingsPanel();
    }

    public void removeEventListener(MessengerEventListener listener) {
        // currently ArchiveBeanEventListeners do not need to be unregistered.
    }

    class ArchiveBeanItemListener extends MessengerItemListener {

        /** Creates a new instance of ArchiveBeanItemListener */
        public ArchiveBeanItemListener(MessengerContainer container) {
            _container = container;
            _appContext = MessengerAppContext.getAppContext();
            _p = CurrentUserManager.getCurrentUserProperties();

            // The leading slash makes Class.getResource resolve the path from the classpath root,
            // not from this class's package.
            URL u = this.getClass().getResource(ID_ARCHIVE_ICON);
            _icon = new ImageIcon(u);

            // Without an application context, the preference step is skipped and the selection and
            // the container's archive flag are left as they were.
            if (_appContext != null) {
                try {
                    // Example: archiving enabled, option 2 off and option 30 on give
                    // archiveThisConf = true. With archiving disabled the result is false,
                    // whatever the options say.
                    boolean archiveEnabled = iIMPropsUtil.isArchiveEnabled(_p);
                    boolean allConfEnabled = iIMPropsUtil.isArchiveOptionEnabled(_p, 2);
                    boolean everythingEnabled = iIMPropsUtil.isArchiveOptionEnabled(_p, 30);

                    //
                    // True if archive is enabled and (everything archive or
                    // conferencing
                    // archive) is enabled
                    //
                    boolean archiveThisConf = archiveEnabled && (everythingEnabled || allConfEnabled);

                    // set the checkMenuItem as selected
                    setSelected(archiveThisConf);
                    // set server-side archive as enabled for this session/room
                    container.setServerArchive(archiveThisConf);
                } catch (Exception e) {
                    // A failure while reading properties or setting the flag is only printed; the
                    // listener is still built and returned.
                    System.out.println("ArchiveBeanItemListener.Constructor: " + e);
                }
            }
        }

        public ImageIcon getIcon() {
            return _icon;
        }

        public String getLabel() {
            return null;
        }

        public void itemStateChanged(ItemEvent e) {
            Manager.Out("ArchiveBean.itemStateChanged(): Button archiving is: " + e.getStateChange());
            // Selecting the item turns server archiving on and deselecting turns it off, so the
            // container follows the item.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                _container.setServerArchive(true);
              } else
                _container.setServerArchive(false);
        }
        private MessengerContainer _container;
        private MessengerAppContext _appContext;
        private ImageIcon _icon = null;
        private String _label = null;
        private Properties _p = null;
    }
}
