package com.meltatra.im.client.swing.login;

import com.sun.im.service.RegistrationListener;

import java.awt.Frame;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler: The class gets the set of values (if any) for registration.
 */
public class RegistrationListenerImpl implements RegistrationListener {
    Frame _parent;

    /**
     * This order fixes the row order of the dialog.
     */
    private String registrationFields[] = { "username", "password", "first", "last", "name", "email" };

    /**
     * Constructor
     * @param p parent frame.
     */
    public RegistrationListenerImpl(Frame p) {
        System.out.println("======service registration listener==");
        _parent = p;
    }

    /**
     * Asks the user for the registration fields and puts the entered values
     * into fieldValuePairs.
     */
    public boolean fillRegistrationInformation(Map fieldValuePairs, String server) {
        System.out.println("Please fill the registration fields");
        String fieldName = null, value = null;
        Set fields = fieldValuePairs.keySet();
        // showing necessary dialogue box to get the fieldName and value name
        // pair
        List fieldList = new ArrayList();
        List unKnownFields = new ArrayList();
        for (int i = 0; i < registrationFields.length; i++) {
            if (fields.contains(registrationFields[i])) {
                fieldList.add(registrationFields[i]);
            }
        }
        Iterator f = fields.iterator();
        while (f.hasNext()) {
            Object field = f.next();
            if (!fieldList.contains(field)) {
                unKnownFields.add(field);
            }
        }
        fieldList.addAll(unKnownFields);
        System.out.println("Fields.............");
        Iterator i = fieldList.iterator();
        while (i.hasNext()) {
            System.out.println("field........." + (String) i.next());
        }

        GenaricRegistrationPanel rDialog = new GenaricRegistrationPanel(_parent, "Register", true, fieldList);
        // Blocks until the modal dialog closes, so the setModal call after it affects only later
        // showings.
        rDialog.setVisible(true);
        rDialog.setModal(true);
        // Reads the fields again after the dialog is disposed. Empty fields get another message
        // and are left out of m.
        Map m = rDialog.getValues();

        System.out.println("After returning............");
        Iterator i1= m.keySet().iterator();
        while(i1.hasNext()) {
            String key = (String)i1.next();
            System.out.println("key " + key + " value " + m.get(key));
        }
        // Entered values overwrite the server's entries. Keys left empty keep whatever the map
        // held.
        fieldValuePairs.putAll(m);
        return true;
    }

    /**
     * Called when registration has to be completed at the given URL.
     */
    public void redirected(URL url, String server) {
        System.out.println("Please follow " + url + " for registration");
    }

    /**
     * Called when user was successfully registered on this server.
     * @param server server
     */
    public void registered(String server) {
        System.out.println("User was successfully registered on " + server);
    }

    /**
     * Called when user was successfully unregistered on this server.
     * @param server server
     */
    public void unregistered(String server) {
        System.out.println("User was successfully unregistered on " + server);
    }

    /**
     * Called when registration fails
     * @param errorCondition error condition.
     * @param errorText error text.
     * @param server server.
     */
    public void registrationFailed(String errorCondition, String errorText, String server) {
        System.out.println("Registration failed with error condition " + errorCondition + "message: " + errorText);
    }

    /**
     * Called when unregistration fails.
     * @param errorCondition error condition.
     * @param errorText error text.
     * @param server server.
     */
    public void unregistrationFailed(String errorCondition, String errorText, String server) {
        System.out.println("Unregistration failed with error condition " + errorCondition + "message: " + errorText);
    }

    /*
     * called when updting the registration information was successful.
     * @param server    server.
     */
    public void registrationUpdated(String server) {
    }

    /**
     * called when updting the registration information failed.
     * @param errorCondition error condition.
     * @param errorText error text.
     * @param server server.
     */
    public void registrationUpdateFailed(String errorCondition, String errorText, String server) {
        System.out.println("Registration updated failed with error condition " + errorCondition + "message: "
                + errorText);
    }
}
