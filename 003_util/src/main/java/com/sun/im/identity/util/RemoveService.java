/*
 * Removes the IM and presence services from one organization given on the command line. main sets
 * the static XML header and footer and the admin credentials that doRemove relies on, then opens
 * an admin store connection and handles SunIM before SunPresence. For each service, doRemove
 * unassigns and deletes the policies, writes a DeletePolicy request file and runs amadmin on it.
 * When amadmin exits with 0, unregisterService drops the service's template and registration. Any
 * failure prints a stack trace and ends the process, so a service not yet reached is not handled.
 */
package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMTemplate;
import com.meltatra.am.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Set;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;

/**
 * This class deletes the IM and Presence services' policies and
 * unregisters the services from the given organization.
 * Run this class on the Policy server directly because it runs
 * the amadmin command line tool. 
 */
public class RemoveService {
    /**
     * Service names passed to the policy-template and registration calls; each also forms part of
     * the temp file name, for example /tmp/deleteSunIMPolicies.xml.
     */
    static String IM_SERVICE = "SunIM";
    static String PRESENCE_SERVICE = "SunPresence";
    static String ORG_REQ_HEADER = null;
    static String ORG_REQ_FOOTER = null;
    static String orgDN = null;
    static String _adminDN = null;
    static String _password = null;

    public RemoveService() {
    }
    
    public static void main(String args[]) {
        try {
            if (args.length < 1) {
                System.out.println("Usage:\n RemoveService orgDN");
                System.exit(1);
            }
            orgDN = args[0];

            // The header ends inside the open DN attribute, so doRemove must append orgDN and the
            // closing quote before any nested request.
            ORG_REQ_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    +"<!DOCTYPE Requests PUBLIC "
                       + "\"-//iPlanet//Sun ONE Identity Server 6.0 Admin CLI DTD//EN\"\n"
                    +"\"jar://com/meltatra/am/admin/cli/amAdmin.dtd\">\n"
                    +"<Requests>\n"
                    +"\t<OrganizationRequests DN=\"";
            ORG_REQ_FOOTER = "\t</OrganizationRequests>\n"
                            +"</Requests>";

            _adminDN = Auth.getAdminDN();
            _password = Auth.getAdminPassword();
            AMOrganization org = Auth.getAdminStoreConnection(
                    _adminDN, _password).getOrganization(orgDN);
            doRemove(org, IM_SERVICE);
            doRemove(org, PRESENCE_SERVICE);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void doRemove(AMOrganization org, String serviceName) {
        try {
            AMTemplate template = org.getPolicyTemplate(serviceName);
            Set policies = null;
            try {
                policies = template.getPolicyNames();
            } catch (AMException ame) {
                // policies does not exist so clean up the service template
                unregisterService(org, serviceName);
                return;
            }

            // Policies are unassigned from the organization before the loop below deletes their
            // templates.
            org.unassignAllPolicies(serviceName, policies);
            
            StringBuffer sb = new StringBuffer(ORG_REQ_HEADER);
            sb.append(orgDN);
            sb.append("\">\n");
            sb.append("\t\t<DeletePolicy deleteDN=\"");
            sb.append(orgDN);
            sb.append("\">\n");
            Iterator iter = policies.iterator();
            String dn = null;
            String policyName = null;
            while (iter.hasNext()) {
                dn = (String) iter.next();
                // The policy name is the text after the first "ou=" up to the first comma, so
                // "ou=Pol1,o=example" gives "Pol1". Each name is written into the request, and
                // that DN's named policy templates are deleted.
                policyName = dn.substring(dn.indexOf("ou=")+3, dn.indexOf(","));
                sb.append("\t\t\t<PolicyName name= \"");
                sb.append(policyName);
                sb.append("\" />\n");
                org.deleteAllNamedPolicyTemplates(dn);
            }
            sb.append("\t\t</DeletePolicy>\n");
            sb.append(ORG_REQ_FOOTER);
            
            // write the xml file to /tmp
            File tmpFile = new File("/tmp/delete"+serviceName+"Policies.xml");
            // a file or link left at this name is removed and the file made anew; one put there meanwhile fails the run
            Files.deleteIfExists(tmpFile.toPath());
            Writer fw = new OutputStreamWriter(
                    Files.newOutputStream(tmpFile.toPath(), StandardOpenOption.CREATE_NEW));
            fw.write(sb.toString());
            fw.flush();
            fw.close();
            
            // run amadmin to delete the named policies listed in the xml file
            String installDir = SystemProperties.get("com.meltatra.am.installdir");
            // amadmin is found under the install directory property and runs as the admin DN, with
            // the request file as its data.
            String[] cmds = {
                installDir+"/bin/amadmin",
                "--runasdn",
                _adminDN,
                "--password",
                _password,
                "--verbose",
                "--data",
                tmpFile.getPath()
            };
            System.out.println("Deleting named policies"+serviceName);
            Process p = Runtime.getRuntime().exec(cmds);
            // amadmin's output is printed while it runs, then its exit is awaited.
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String str = null;
            while ((str = r.readLine()) != null) {
                System.out.println(str);
            }
            int rc = p.waitFor();
            rc = p.exitValue();
            
            // A nonzero amadmin exit ends the whole process with that code, which leaves the
            // request file in /tmp and the service still registered.
            if (rc == 0) {
                 unregisterService(org, serviceName);
                 tmpFile.delete();
            } else {
                System.exit(rc);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void unregisterService(AMOrganization org, String serviceName) {
        try {
            // Only a service the organization has registered is touched, so running this again for
            // an already removed service does nothing.
            if (org.getRegisteredServiceNames().contains(serviceName)) {
                System.out.println("Unregistering the service");
                // removing the default template
                AMTemplate dt = org.getTemplate(serviceName, 303);
                // A failure to delete the template is ignored so that unregistration still goes
                // ahead.
                try {
                    if (dt != null) {
                        dt.delete();
                    }
                } catch (AMException ame) {
                    //ignore
                }                

                // unregister the service from the organization
                org.unregisterService(serviceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Connects as binddn with LDAP version 3, fetches the schema at schemadn and removes the named
     * object class if it is present, without touching its attributes. The connection is closed in
     * finally even when the removal throws.
     */
    protected void removeServiceObjectClass(
        String binddn,
        String password,
        String ldaphost,
        int port,
        String oc,
        String schemadn)
        throws LDAPException {
        LDAPConnection ld = new LDAPConnection();
        ld.connect(3, ldaphost, port, binddn, password);
        try {
            LDAPSchema schema = new LDAPSchema();
            schema.fetchSchema(ld, schemadn);
            LDAPObjectClassSchema ldapoc = schema.getObjectClass(oc);
            if (ldapoc != null) {
                ldapoc.remove(ld, schemadn);
            }
        } finally {
            ld.disconnect();
        }
    }
}
