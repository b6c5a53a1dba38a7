/* Stand-in for the XMPP stream library, written from this project's calls. */
package org.jabberstudio.jso.x.sift;

import org.jabberstudio.jso.x.si.SIProfile;

/** <file xmlns="http://jabber.org/protocol/si/profile/file-transfer" name= size=>. */
public class FileTransferProfile extends SIProfile {
    public String getName() { return getAttributeValue("name"); }
}
