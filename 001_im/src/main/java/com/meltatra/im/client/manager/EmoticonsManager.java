package com.meltatra.im.client.manager;

import com.sun.im.service.util.HtmlUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A <code>EmoticonsManager</code> is responsible to manage a collection
 * of emoticons.  Each emoticon in the collection is described through
 * a set of properties: an image path, a shortcut and a tooltip.
 * The image path is resolved to the <code>URL</code> of the emoticon's image file to load.
 * The shortcut is the string that is used to define the emoticon in
 * rich text.  The tooltip is the string to show with the emoticon's
 * image when using the emoticon in GUI panels of the rich chat.
 * The properties are loaded from properties file <code>emoticons.properties</code>
 * residing in "com/sun/im/desktop/emoticons".  Image files are looked up
 * first in "com/sun/im/desktop/emoticons", then in
 * "com/sun/im/desktop/default/emoticons".
 */
public class EmoticonsManager extends Manager {

    // suffix to define shortcut
    private static final String SHORTCUT_KEY_SUFFIX = ".shortcut";
    // suffix to define tooltip
    private static final String TOOLTIP_KEY_SUFFIX = ".tooltip";
    // suffix to define path to emoticon's image file
    private static final String IMAGE_KEY_SUFFIX = ".image";
    
    /**
     * The properties file that is loaded to
     * retrieve information about emoticons.
     */
    private static Properties _props = null;
    /**
     * The table of shortcuts\emoticon names associations.
     */
    private static HashMap _htShortcuts = null;
    /**
     * The table of URLs to the emoticons' image files. <emoticon name, <code>URL</code>>.
     */
    private static HashMap _htIconsURLs = null;
    /**
     * The table of icons object: HashMap<String, Icon>.
     */
    private static HashMap _htIcons = null;
    /**
     * The sorted table of shortcut, longuest to shortest, to match for
     * substitution: String[].
     */
    private static String[] _shortcuts = null;
    /**
     * The sorted table of unique shortcut to match longuest to shortest,
     * keeping only one shortcut per emoticon: String[].
     */
    private static String[] _uniqueShortcuts = null;
    
    /**
     * The sorted table of tooltip keys, longuest to shortest: String[].
     */
    private static String[] _tooltips = null;
    
    /**
     * The table of tooltips icons association.
     */
    private static HashMap _htTooltips = null;
    
    /**
     * The sorted table of unique tooltip: String[].
     */
    private static String[] _uniqueTooltips = null;
    
    private static HashMap _htTooltips1 = null;
    
    /**
     * Static block to auto-initialize this class.
     */
    static {
        try {
            init();
        } catch(Exception e) {
            System.out.println("EmoticonsManager.<init>: " +
                               "Exception thrown while initializing emoticons: " + e);
        }
    }
    
    /**
     * Creation and initialization
     * @throws IOException
     */
    public  static void init() throws IOException	 {
        // Three passes over the properties in a fixed order: images first, then shortcuts, then
        // tooltips. Shortcuts and tooltips are kept only for names that already have a resolved
        // image URL.
        int i=0;
        int j=0;
        Iterator keyIterator = null;
        Iterator keyToolIterator = null;
        // _props is replaced on every call, but the maps are only created when null. Calling init
        // again without clearCache adds to the existing entries, which is why reload clears first.
        _props = new Properties();
        if (_htShortcuts == null) {
            _htShortcuts = new HashMap();
        }
        if (_htTooltips == null) {
            _htTooltips = new HashMap();
        }
        if (_htIconsURLs == null) {
            _htIconsURLs = new HashMap();
        }
        // The class reference is resolved once by name and cached in emoticonsManagerClass for the
        // later lookups. If the properties file is absent the stream is null and load throws,
        // which ends init.
        InputStream is = (emoticonsManagerClass == null ? (emoticonsManagerClass = classForName("com.meltatra.im.client.manager.EmoticonsManager")) : emoticonsManagerClass).getResourceAsStream("/com/sun/im/desktop/emoticons/emoticons.properties");
        _props.load(is);
        is.close();
        String key = null;
        String keyTooltip = null;
        String newKey = null;
        String newTooltipKey = null;
        Enumeration keysEnum = null;
        // look for all image properties and create url list
        keysEnum = _props.propertyNames();
        while(keysEnum.hasMoreElements()) {
            key = (String)keysEnum.nextElement();
            // indexOf finds the suffix anywhere in the key, but the name is cut by the suffix
            // length from the end, e.g. "smile.image" gives "smile".
            int suffixPos = key.indexOf(IMAGE_KEY_SUFFIX);
            if (suffixPos == -1) {
                continue; // not an image property
            }
            // get emoticon's name (from property name)
            newKey = key.substring(0,key.length() - IMAGE_KEY_SUFFIX.length());
            // A name that already holds a URL keeps the first one; this also happens when init
            // runs again without clearCache.
            if (_htIconsURLs.containsKey(newKey) == true) {
                // property defined more than once
                System.err.println("EmoticonsManager.init(): "
                                   + "Emoticon: " + newKey + " is defined more than once, ignoring this instance.");
                continue;
            }
            // get path to file image
            String value = (String)_props.get(key);
            if ( (value == null) || (value.length() <= 0) ) {
                // no image defined
                continue;
            }
            // look first in the emoticons directory
            URL iconURL = (emoticonsManagerClass == null ? (emoticonsManagerClass = classForName("com.meltatra.im.client.manager.EmoticonsManager")) : emoticonsManagerClass).getResource("/com/sun/im/desktop/emoticons/" + value);
            if (iconURL == null) {
                // use default
                iconURL = (emoticonsManagerClass == null ? (emoticonsManagerClass = classForName("com.meltatra.im.client.manager.EmoticonsManager")) : emoticonsManagerClass).getResource("/com/sun/im/desktop/default/emoticons/" + value);
            }
            // An image found in neither place is dropped silently. Its shortcuts and tooltips are
            // then skipped below because the name has no URL.
            if (iconURL != null) {
                _htIconsURLs.put(key.substring(0, key.length() - IMAGE_KEY_SUFFIX.length()),
                                 iconURL);
            }
        }
        // now look for all shortcut properties and create reference table
        keysEnum = _props.propertyNames();
        while(keysEnum.hasMoreElements()) {
            key = (String)keysEnum.nextElement();
            int suffixPos = key.indexOf(SHORTCUT_KEY_SUFFIX);
            if (suffixPos == -1) {
                continue; // not a shortcut property
            }
            // get emoticon's name (from property name)
            String iconName = key.substring(0,suffixPos);
            // Only keys that end in .shortcut or continue with a further dot-separated part are
            // accepted; "smile.shortcutX" is rejected.
            if ( !key.endsWith(SHORTCUT_KEY_SUFFIX) &&
                    !key.substring(suffixPos+SHORTCUT_KEY_SUFFIX.length()).startsWith(".") ) {
                // extra specialization suffix are illegal
                System.err.println("EmoticonsManager.init(): "
                                   + "Key: " + key + " is illegal: unrecognized suffix: "
                                   + key.substring(suffixPos+1) + ", ignoring...");
                continue;
            }
            if (_htIconsURLs.containsKey(iconName) == true) {
                // get shortcut
                String shortcut = (String)_props.get(key);
                if ( (shortcut == null) || (shortcut.length() <= 0) ) {
                    // no shortcut defined
                    continue;
                }
                // Shortcut strings must be unique across all emoticons. The map goes from shortcut
                // to emoticon name, and the first one enumerated wins.
                if (_htShortcuts.containsKey(shortcut) == true) {
                    // shortcut defined more than once
                    System.err.println("EmoticonsManager.init(): "
                                       + "Shortcut: " + shortcut + " is defined more than once, " +
                                       "ignoring this instance.");
                    continue;
                } else {
                    _htShortcuts.put(shortcut, iconName);
                }
            }
        }
        
        // keep only icons that have shortcuts
        keyIterator = _htIconsURLs.keySet().iterator();
        while (keyIterator.hasNext()) {
            key = (String)keyIterator.next();
            if ( !_htShortcuts.containsValue(key) ) {
                // no shortcut for this icon: remove
                System.err.println("EmoticonsManager.init(): "
                                   + "Emoticon: " + key + " has no shortcut associated: removing");
                keyIterator.remove();
            }
        }
        
        // build shortcuts tab
        i = 0;
        // Pruning only drops icons, never shortcuts, so every shortcut here still maps to a name
        // that has a URL.
        _shortcuts = new String[_htShortcuts.size()];
        keyIterator = _htShortcuts.keySet().iterator();
        while (keyIterator.hasNext()) {
            _shortcuts[i++] = (String)keyIterator.next();
        }
        // sort table according to the longuest shortcut first
        Arrays.sort(_shortcuts, new LonguestFirstComparator());
        if (debugEnabled() == true) {
            for (i=0 ; i<_shortcuts.length ; i++) {
                Out("EmoticonsManager.init(): "
                    + "loaded: " + _shortcuts[i]);
            }
        }
        // The count covers emoticons that have both an image and a shortcut; tooltips are read
        // after this point.
        Out("EmoticonsManager.init(): "
            + "Initialization terminated, " + _htIconsURLs.size() + " emoticon(s) loaded.");
        
        // now look for all tooltip properties and create reference table
        keysEnum = _props.propertyNames();
        while(keysEnum.hasMoreElements()) {
            keyTooltip = (String)keysEnum.nextElement();
            int suffixTooltipPos = keyTooltip.indexOf(TOOLTIP_KEY_SUFFIX);
            if (suffixTooltipPos == -1) {
                continue; // not a tooltip property
            }
            // get emoticon's name (from property name)
            String iconTooltipName = keyTooltip.substring(0,suffixTooltipPos);
            if ( !keyTooltip.endsWith(TOOLTIP_KEY_SUFFIX) &&
                    !keyTooltip.endsWith(SHORTCUT_KEY_SUFFIX) &&
                    !keyTooltip.substring(suffixTooltipPos+TOOLTIP_KEY_SUFFIX.length()).startsWith(".") ) {
                // extra specialization suffix are illegal
                System.err.println("EmoticonsManager.init(): "
                                   + "Key: " + keyTooltip + " is illegal: unrecognized suffix: "
                                   + keyTooltip.substring(suffixTooltipPos+1) + ", ignoring...");
                continue;
            }
            // Tooltips are read only for names still holding a URL after pruning, so an emoticon
            // without a shortcut gets no tooltip.
            if (_htIconsURLs.containsKey(iconTooltipName) == true) {
                // get tooltip
                String tooltip = (String)_props.get(keyTooltip);
                if ( (tooltip == null) || (tooltip.length() <= 0) ) {
                    // no tooltip defined
                    continue;
                }
                if (_htTooltips.containsValue(tooltip) == true) {
                    // tooltip defined more than once
                    System.err.println("EmoticonsManager.init(): "
                                       + "Tooltip: " + tooltip + " is defined more than once, " +
                                       "ignoring this instance.");
                    continue;
                } else {
                    // Stored as emoticon name to tooltip text, the reverse direction of
                    // _htShortcuts, which goes from shortcut to name.
                    _htTooltips.put(iconTooltipName, tooltip);
                }
            }
        }
        
        // build tooltips tab
        j = 0;
        // _tooltips therefore holds emoticon names, not tooltip texts, sorted longest name first.
        _tooltips = new String[_htTooltips.size()];
        
        keyToolIterator = _htTooltips.keySet().iterator();
        while (keyToolIterator.hasNext()) {
            
            _tooltips[j++] = (String)keyToolIterator.next();
        }
        // sort table according to the longuest first
        Arrays.sort(_tooltips, new LonguestFirstComparator());
        if (debugEnabled() == true) {
            for (j=0 ; j<_tooltips.length ; j++) {
                Out("EmoticonsManager.init(): "
                    + "loaded: " + _tooltips[j]);
            }
        }
        Out("EmoticonsManager.init(): "
            + "Initialization terminated, " + _htIconsURLs.size() + " emoticon(s) loaded.");
    }
    
    public static int getEmoticonsCount() {
        // Counts only emoticons with a URL and at least one shortcut. After clearCache the map is
        // null until init runs again.
        return _htIconsURLs.size();
    }
    
    /**
     * Get the shortcuts for the emoticons sorted by longuest
     * first to match.
     */
    public static String[] getShortcuts() {
        // Returns the internal array itself, so changing its elements changes the order used by
        // substituteHTMLEmoticons.
        return _shortcuts;
    }
    
    /**
     * Get the tooltip keys for the emoticons sorted by longuest
     * first.
     */
    public static String[] getTooltips() {
        return _tooltips;
    }
    
    /**
     * Get the unique shortcuts: keep only one shortcut
     * per emoticon.
     */
    public static String[] getUniqueShortcuts() {
        // Computed once and cached until clearCache or reload resets this field.
        if (_uniqueShortcuts == null) {
            ArrayList shortcuts = new ArrayList();
            ArrayList names = new ArrayList();
            Iterator keyIterator = null;
            int i = 0;
            for (i=0 ; i<_shortcuts.length ; i++) {
                shortcuts.add(_shortcuts[i]);
            }
            keyIterator = _htIconsURLs.keySet().iterator();
            while (keyIterator.hasNext()) {
                names.add((String)keyIterator.next());
            }
            String name = null;
            // Walks shortcuts longest first and keeps the first one seen for each emoticon, so
            // each keeps its longest shortcut, e.g. ":-)" over ":)". After a removal, i-- keeps
            // the next element from being skipped.
            for (i=0 ; i<shortcuts.size() ; i++) {
                name = (String)_htShortcuts.get((String)shortcuts.get(i));
                if (names.indexOf(name) > -1) {
                    // keep shortcut
                    names.remove(name);
                } else {
                    // remove shortcut
                    shortcuts.remove(i--);
                }
            }
            names = null;
            _uniqueShortcuts = new String[shortcuts.size()];
            for (i=0 ; i<shortcuts.size() ; i++) {
                _uniqueShortcuts[i] = (String)shortcuts.get(i);
                Out("EmoticonsManager.getUniqueShortcuts(): keeping shortcut: " +
                    _uniqueShortcuts[i]);
            }
            shortcuts = null;
        }
        return _uniqueShortcuts;
    }
    
    /**
     * Get the unique tooltips, at most one per emoticon.
     */
    public static String[] getUniqueTooltips() {
        // Computed once and cached, like getUniqueShortcuts.
        if (_uniqueTooltips == null) {
            ArrayList tooltips = new ArrayList();
            ArrayList names = new ArrayList();
            Iterator keyIterator = null;
            int i = 0;
            for (i=0 ; i<_tooltips.length ; i++) {
                tooltips.add(_tooltips[i]);
            }
            keyIterator = _htIconsURLs.keySet().iterator();
            while (keyIterator.hasNext()) {
                names.add((String)keyIterator.next());
            }
            String name = null;
            for (i=0 ; i<tooltips.size() ; i++) {
                name = (String)tooltips.get(i);
                if (names.indexOf(name) > -1) {
                    // keep tooltip
                    names.remove(name);
                } else {
                    // remove tooltip
                    tooltips.remove(i--);
                }
            }
            names = null;
            _uniqueTooltips = new String[tooltips.size()];
            for (i=0 ; i<tooltips.size() ; i++) {
                _uniqueTooltips[i] = (String)tooltips.get(i);
                Out("EmoticonsManager.getUniqueTooltips(): keeping tooltips: " +
                    _uniqueTooltips[i]);
            }
            tooltips = null;
        }
        return _uniqueTooltips;
    }
    
    /**
     * Get the URL to the image that represents
     * the emoticon defined by the specified shortcut.
     */
    public static URL getIconURLForShortcut(String shortcut) {
        // An unknown shortcut also gives null. A known shortcut always has a URL, since init drops
        // names without one.
        if ( ( shortcut == null) || (shortcut.length() <= 0) ) {
            return null;
        }
        if (_htShortcuts.containsKey(shortcut) == true) {
            // get icon's name from shortcut association
            String iconName = (String)_htShortcuts.get(shortcut);
            return (URL)_htIconsURLs.get(iconName);
        }
        return null;
    }
    
    /**
     * Get the <code>Icon</code> that represents
     * the emoticon defined by the specified shortcut.
     */
    public static Icon getIconForShortcut(String shortcut) {
        if ( ( shortcut == null) || (shortcut.length() <= 0) ) {
            return null;
        }
        if (_htShortcuts.containsKey(shortcut) == true) {
            // All icons are created together on the first lookup of a known shortcut, then reused.
            // Each ImageIcon takes the emoticon name as its description.
            if (_htIcons == null) {
                // build list of icons
                _htIcons = new HashMap(_htIconsURLs.size());
                Iterator keyIterator = _htIconsURLs.keySet().iterator();
                String key = null;
                while (keyIterator.hasNext()) {
                    key = (String)keyIterator.next();
                    _htIcons.put(key, new ImageIcon((URL)_htIconsURLs.get(key), key));
                }
            }
            String iconName = (String)_htShortcuts.get(shortcut);
            return (Icon)_htIcons.get(iconName);
        }
        return null;
    }
    
    /**
     * Get the ToolTip that represents
     * the emoticon defined by the specified shortcut.
     */
    public static String getToolTipForShortcut(String shortcut) {
        if ( ( shortcut == null) || (shortcut.length() <= 0) ) {
            return null;
        }
        if (_htShortcuts.containsKey(shortcut) == true) {
            if (_htTooltips == null) {
                // build list of icons
                _htTooltips = new HashMap(_htIconsURLs.size());
                Iterator keyIterator = _htIconsURLs.keySet().iterator();
                String key = null;
                while (keyIterator.hasNext()) {
                    key = (String)keyIterator.next();
                    _htIcons.put(key, new ImageIcon((URL)_htIconsURLs.get(key), key));
                }
            }
            // _htShortcuts gives the emoticon name, which is the key of _htTooltips. The result is
            // null when that emoticon has no tooltip.
            String toolTip = (String)_htShortcuts.get(shortcut);
            return (String)_htTooltips.get(toolTip);
        }
        return null;
    }
    
    public static String substituteHTMLEmoticons(String s) {
        // Runs in _shortcuts order, longest first, and s must not be null. getIconURLForShortcut
        // does not return null here, because every entry in _shortcuts maps to a name with a URL.
        // The emoticon name is passed as the tag's second argument.
        for (int i = 0; i < _shortcuts.length; i++) {
            String escapedShortcut = HtmlUtility.escape(_shortcuts[i]);
            if (s.indexOf(escapedShortcut) > -1)
                s = HtmlUtility.substitute(s, _shortcuts[i], HtmlUtility.createImageTag(EmoticonsManager.getIconURLForShortcut(_shortcuts[i]).toString(), (String)_htShortcuts.get(_shortcuts[i])));
        }
        return s;
    }
    
    /**
     * Reload emoticon resources.
     */
    public final static void reload() {
        // Clearing first makes init start from empty maps instead of adding to the old entries.
        clearCache();
        try {
            init();
        } catch(Exception e) {
            System.out.println("EmoticonsManager.reload(): " +
                               "Exception thrown while initializing emoticons: " + e);
        }
    }
    
    /**
     * Clear Emoticon cache.
     */
    public final static void clearCache() {
        // The maps are set to null so the next init creates fresh ones. Until then, the getters
        // that read these maps throw NullPointerException.
        if (_htShortcuts != null)
            _htShortcuts.clear();
        if (_htIconsURLs != null)
            _htIconsURLs.clear();
        if (_htIcons != null)
            _htIcons.clear();
        if (_htTooltips != null)
            _htTooltips.clear();
      // just to be safe
        _htShortcuts = null;
        _htIconsURLs = null;
        _htIcons = null;
        _htTooltips = null;
        _uniqueShortcuts = null;
        _uniqueTooltips = null;
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError, keeping it as
     * the cause, so callers need no catch.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // cached class reference used for resource lookups
    static Class emoticonsManagerClass;
}
