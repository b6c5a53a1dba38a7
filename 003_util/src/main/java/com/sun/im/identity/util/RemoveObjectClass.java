/*
 * Command-line tool that deletes one object class definition from an LDAP server's schema and,
 * with -a, the attribute definitions that class lists. main parses the arguments into the static
 * fields, then doit connects, fetches the schema and removes the definitions. The process exits
 * with 0 on success and 1 on any failure.
 */
package com.sun.im.identity.util;

import java.util.Enumeration;

import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;

public class RemoveObjectClass
{
    /**
     * These defaults apply when the matching option is absent; oc has no default and must be given
     * with -O.
     */
    static String binddn = "cn=Directory Manager";
    static String password = null;
    static String ldaphost = "localhost";
    static int port = 389;
    static String oc = null;
    static String schemadn = "cn=schema";

    static boolean removeAttributes = false;

    public RemoveObjectClass() {
    }
    
    public static void main(String args[]) {
        try {
            parseCommand(args, 0);
            doit();
            System.exit(0);
        } catch (Exception e) {
            System.exit(1);
        }
    }
    
    /**
     * Options are matched without regard to case, and each option's value is the next argument;
     * unknown arguments are skipped. A flag with no value after it, a port that is not a number,
     * or a missing -O prints the usage line and exits with status 1.
     */
    public static void parseCommand(String args[], int i) {
        try {
            for (int k = i; k < args.length; k++) {
                if (args[k].equalsIgnoreCase("-h")) {
                    ldaphost = args[++k];
                } else if (args[k].equalsIgnoreCase("-p")) {
                    port = Integer.parseInt(args[++k]);
                } else if (args[k].equalsIgnoreCase("-D")) {
                    binddn = args[++k];
                } else if (args[k].equalsIgnoreCase("-w")) {
                    password = args[++k];
                } else if (args[k].equalsIgnoreCase("-O")) {
                    oc = args[++k];
                } else if (args[k].equalsIgnoreCase("-b")) {
                    schemadn = args[++k];
                } else if (args[k].equalsIgnoreCase("-a")) {
                    removeAttributes = true;
                } 
            }
            
            if (oc == null) {
                throw new Exception("Object class not specified");
            }
        } catch (Exception e) {
            System.out.println("Usage: RemoveObjectClass -O name [ -h ldaphost ] [ -p port ] [ -D binddn ] [ -w password ] [ -b schemadn ] [ -a ]");
            System.exit(1);
        }
    }
    
    private static void doit() throws LDAPException {        
        LDAPConnection ld = new LDAPConnection();
        // Connects with LDAP protocol version 3 and binds as binddn in the same call.
        ld.connect(3, ldaphost, port, binddn, password);
        
        LDAPSchema schema = new LDAPSchema();
        schema.fetchSchema(ld, schemadn);
        
        LDAPObjectClassSchema ldapoc = schema.getObjectClass(oc);
        // An object class that is not in the fetched schema is left alone, and the run still
        // succeeds.
        if (ldapoc != null) {
            ldapoc.remove(ld, schemadn);
            
            // The class is removed first. Then each optional and required attribute it names is
            // removed if the schema defines it; names the schema lacks are skipped.
            if (removeAttributes) {
                Enumeration enumeration;
                enumeration = ldapoc.getOptionalAttributes();
                if (enumeration != null) {
                    while (enumeration.hasMoreElements()) {
                        LDAPAttributeSchema ldapatt =
                            schema.getAttribute((String)(enumeration.nextElement()));
                        if (ldapatt != null) {
                            ldapatt.remove(ld, schemadn);
                        }
                    }
                }
                enumeration = ldapoc.getRequiredAttributes();
                if (enumeration != null) {
                    while (enumeration.hasMoreElements()) {
                        LDAPAttributeSchema ldapatt =
                            schema.getAttribute((String)(enumeration.nextElement()));
                        if (ldapatt != null) {
                            ldapatt.remove(ld, schemadn);
                        }
                    }
                }
            }
        }

        ld.disconnect();
    }
}
