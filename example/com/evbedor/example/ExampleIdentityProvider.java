package com.evbedor.example;

import com.evbedor.cloud.auth.Auth0IdentityProvider;

/**
 * An {@link Auth0IdentityProvider} whose settings come from system properties,
 * with defaults that match the Auth0 stand-in's. The settings are read on each
 * call, because the superclass constructor asks for them before any field of
 * this class would be set.
 */
public class ExampleIdentityProvider extends Auth0IdentityProvider {

    @Override
    protected String domain() {
        return System.getProperty("auth0.domain", "http://localhost:8080");
    }

    @Override
    protected String connection() {
        return System.getProperty("auth0.connection",
                "Username-Password-Authentication");
    }

    @Override
    protected String audience() {
        return System.getProperty("auth0.audience", domain() + "/api/v2/");
    }

    @Override
    protected String clientId() {
        return System.getProperty("auth0.clientId", "example-client");
    }

    @Override
    protected String clientSecret() {
        return System.getProperty("auth0.clientSecret", "example-secret");
    }

}
