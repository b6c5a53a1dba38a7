/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.xdata;

import org.jabberstudio.jso.StreamElement;

/** <field var= type=><value/>..<option/>..</field> of a data form. */
public class XDataField extends StreamElement {
    public static final String HIDDEN = "hidden", BOOLEAN = "boolean", TEXT_SINGLE = "text-single";

    public String getVar() { return getAttributeValue("var"); }

    public String getValue() { return getChildText("value"); }

    /** Replaces the values with this one (none for null). */
    public void setValue(String value) {
        clearElements("value");
        if (value != null) addElement("value").addText(value);
    }

    public void clearOptions() { clearElements("option"); }
}
