/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.xdata;

import java.util.ArrayList;
import java.util.List;
import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/** <x xmlns="jabber:x:data" type=..> with <field> children. */
public class XDataForm extends Extension {
    public static final NSI NAME = new NSI("x", "jabber:x:data");
    public static final String FORM = "form", RESULT = "result", SUBMIT = "submit";

    public void setType(String type) { setAttributeValue("type", type); }

    /** Creates a field and appends it. */
    public XDataField addField(String var, String type) {
        XDataField f = (XDataField) JSOImplementation.getInstance().getDataFactory().createElementNode(new NSI("field", null), XDataField.class);
        f.setAttributeValue("var", var);
        f.setAttributeValue("type", type);
        add(f);
        return f;
    }

    public XDataField getField(String var) {
        for (Object o : listFields()) if (var != null && var.equals(((XDataField) o).getVar())) return (XDataField) o;
        return null;
    }

    public String getFieldValue(String var) {
        XDataField f = getField(var);
        return f == null ? null : f.getValue();
    }

    public List listFields() {
        List l = new ArrayList();
        for (Object o : listElements("field")) if (o instanceof XDataField) l.add(o);
        return l;
    }

    /** The fields of the <item> rows of a result form. */
    public List listItems() {
        List l = new ArrayList();
        for (Object o : listElements("item"))
            for (Object f : ((StreamElement) o).listElements("field")) if (f instanceof XDataField) l.add(f);
        return l;
    }
}
