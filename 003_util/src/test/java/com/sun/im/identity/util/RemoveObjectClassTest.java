/*
 * Tests RemoveObjectClass end to end against a fresh in-memory LDAP directory for each test. The
 * directory holds the standard schema plus one auxiliary test class and two attribute types. Each
 * test runs the tool's option parser and then its private doit method by reflection. It then reads
 * the schema back over a new connection to see what is gone. An operation interceptor rewrites
 * schema searches and modifies as they arrive, so the tool's requests fit what this server
 * expects. The server field is shared by setup, the interceptor, run and teardown.
 */
package com.sun.im.identity.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.schema.Schema;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs RemoveObjectClass against an in-memory directory whose schema has a test object class
 * testThing (MUST testColor, MAY testSize).
 */
class RemoveObjectClassTest {
    /**
     * Built before each test and shut down after it, so a schema change made by one test never
     * reaches the next; run reads its port and the interceptor reads its live schema.
     */
    private InMemoryDirectoryServer server;

    @BeforeEach
    void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the system pick a free loopback port, which run later reads back through
        // getListenPort, so tests never compete for a fixed port.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "ldap", InetAddress.getLoopbackAddress(), 0, null));
        // Works on a copy of the standard schema entry, so the added definitions go only into this
        // server's schema.
        Entry schema = Schema.getDefaultStandardSchema().getSchemaEntry().duplicate();
        schema.addAttribute("attributeTypes",
            "( 1.3.6.1.4.1.32473.1.1 NAME 'testColor' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
            "( 1.3.6.1.4.1.32473.1.2 NAME 'testSize' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )");
        // testThing names testColor and testSize, so both attribute types are added in the same
        // entry; removesObjectClassAndItsAttributes expects all three gone.
        schema.addAttribute("objectClasses",
            "( 1.3.6.1.4.1.32473.2.1 NAME 'testThing' SUP top AUXILIARY MUST testColor MAY testSize )");
        config.setSchema(new Schema(schema));
        // The interceptor has to be in the config before the server is built from it.
        config.addInMemoryOperationInterceptor(new SchemaAsNetscapeSees());
        server = new InMemoryDirectoryServer(config);
        server.startListening();
    }

    /**
     * Two things this server does otherwise than the directories netscape.ldap was written for:
     * it returns the schema definitions only when asked for operational attributes, and it
     * deletes a definition only by its exact text, where netscape.ldap sends text it rebuilt.
     */
    private class SchemaAsNetscapeSees extends InMemoryOperationInterceptor {
        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
            // Only searches whose base DN equals cn=schema, ignoring case, are changed; "+" is
            // added to the requested attributes so that operational attributes, where this server
            // keeps the definitions, come back.
            if (request.getRequest().getBaseDN().equalsIgnoreCase("cn=schema")) {
                // The request is copied, changed and set back instead of being changed where it
                // is.
                SearchRequest search = request.getRequest().duplicate();
                List<String> attributes = new ArrayList<>(search.getAttributeList());
                attributes.add("+");
                search.setAttributes(attributes);
                request.setRequest(search);
            }
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
            List<Modification> mods = new ArrayList<>();
            // Rewrites every value of every modification. For example, "( 9.9 NAME 'x' )" becomes
            // "  9.9 NAME 'x' )" after the parenthesis is replaced, then "9.9 NAME 'x' )" after
            // trimming, and its first space-separated token, 9.9, is looked up.
            for (Modification m : request.getRequest().getModifications()) {
                String[] values = m.getValues();
                for (int i = 0; i < values.length; i++) {
                    String oid = values[i].replace("(", " ").trim().split(" ")[0];
                    // Values of objectClasses are looked up as object classes; values of any other
                    // attribute are looked up as attribute types.
                    Object stored = m.getAttributeName().equalsIgnoreCase("objectClasses")
                        ? server.getSchema().getObjectClass(oid) : server.getSchema().getAttributeType(oid);
                    // A known definition is replaced by the server's own stored text so that a
                    // delete matches it exactly; an unknown one, such as a new definition being
                    // added, is left as sent.
                    values[i] = stored != null ? stored.toString() : values[i];
                }
                mods.add(new Modification(m.getModificationType(), m.getAttributeName(), values));
            }
            ModifyRequest modify = request.getRequest().duplicate();
            modify.setModifications(mods);
            request.setRequest(modify);
        }
    }

    @AfterEach
    void stopServer() {
        // true also closes connections still open, including those opened by schema().
        server.shutDown(true);
    }

    /** Runs the tool as main does, without main's System.exit. */
    private void run(String... options) throws Exception {
        // The ten connection options fill indexes 0 to 9 and the test's options follow from index
        // 10, so run("-O", "testThing", "-a") builds 13 arguments.
        String[] args = new String[options.length + 10];
        System.arraycopy(new String[] { "-h", "127.0.0.1", "-p", String.valueOf(server.getListenPort()),
            "-D", "cn=Directory Manager", "-w", "secret", "-b", "cn=schema" }, 0, args, 0, 10);
        System.arraycopy(options, 0, args, 10, options.length);
        // doit is invoked with no target and no arguments, so the options reach it only through
        // static state, which this call must set first.
        RemoveObjectClass.parseCommand(args, 0);
        Method doit = RemoveObjectClass.class.getDeclaredMethod("doit");
        doit.setAccessible(true);
        // An exception thrown by doit comes out wrapped in InvocationTargetException and fails the
        // test.
        doit.invoke(null);
    }

    private Schema schema() throws Exception {
        // Each call opens a new connection, so every assertion sees the schema as stored at that
        // moment.
        return Schema.getSchema(server.getConnection());
    }

    @Test
    void removesObjectClassAndItsAttributes() throws Exception {
        run("-O", "testThing", "-a");
        assertNull(schema().getObjectClass("testThing"));
        assertNull(schema().getAttributeType("testColor"));
        assertNull(schema().getAttributeType("testSize"));
        // person is checked to show that only the test definitions were removed.
        assertNotNull(schema().getObjectClass("person"));
    }

    @Test
    void unknownObjectClassLeavesSchemaAlone() throws Exception {
        // An unknown class name must leave the test class and its attribute types in place.
        run("-O", "noSuchThing");
        assertNotNull(schema().getObjectClass("testThing"));
        assertNotNull(schema().getAttributeType("testColor"));
    }
}
