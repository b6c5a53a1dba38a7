/* Stand-in for the identity server SDK's ServiceSchemaManager, written from this project's calls: a service is the entry ou=<name>,ou=services of the directory stand-in, with its version and, per schema type (User, Dynamic, Policy), the attribute names as values. */
package com.sun.identity.sm;

import com.meltatra.am.sdk.Directory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.HashSet;
import java.util.Set;

public class ServiceSchemaManager {
    private final Directory.Entry service;

    public ServiceSchemaManager(SSOToken token, String serviceName, String version) throws SSOException, SMSException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("Invalid token");
        service = Directory.get("ou=" + serviceName + ",ou=services");
        if (service == null || !service.has("version", version)) throw new SMSException("No service " + serviceName + " " + version);
    }

    public ServiceSchema getSchema(SchemaType type) throws SMSException {
        return new ServiceSchema(getServiceAttributeNames(type));
    }

    public Set getServiceAttributeNames(SchemaType type) throws SMSException {
        return new HashSet<>(service.get(type.toString()));
    }
}
