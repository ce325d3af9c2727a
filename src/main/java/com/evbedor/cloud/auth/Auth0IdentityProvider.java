/*
 * Wraps Auth0's authentication and management APIs as an identity provider whose users are
 * email-identified accounts on one configured connection, with per-user data kept as app metadata.
 * Login and token parsing use the authentication API directly, while create, delete, get and put
 * first obtain a fresh management token through getManagementAPI and then call the users endpoint.
 * getUserId resolves tokens in two ways: real access tokens through the user-info endpoint, and
 * random impersonation tokens, held in a shared concurrent map, by searching for their email.
 * Subclasses supply the domain, connection, audience and client credentials.
 */
package com.evbedor.cloud.auth;

import com.auth0.client.auth.AuthAPI;
import com.auth0.client.mgmt.ManagementAPI;
import com.auth0.exception.APIException;
import com.auth0.exception.Auth0Exception;
import com.auth0.json.auth.TokenHolder;
import com.auth0.json.auth.UserInfo;
import com.auth0.json.mgmt.users.User;
import com.auth0.net.AuthRequest;
import com.auth0.net.Request;
import com.evbedor.auth.IdentityProvider;
import com.evbedor.auth.Token;
import com.evbedor.common.base.CheckedExceptions;
import com.evbedor.common.base.Verify;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * An {@link IdentityProvider} that leverages the Auth0 API to manage users and
 * authenticate.
 */
public abstract class Auth0IdentityProvider implements IdentityProvider {

    /**
     * These are the claim names read from the user-info values: "sub" holds the Auth0 user id used
     * by management calls, and "email" becomes a parsed token's username.
     */
    private static final String USER_ID_KEY = "sub";
    private static final String EMAIL_KEY = "email";
    /**
     * This is the error code Auth0 reports for rejected credentials, and authenticate turns only
     * this case into a null result.
     */
    private static final String ERROR_INVALID_GRANT = "invalid_grant";

    private final AuthAPI auth;
    private final String domain;
    private final String connection;
    private final String audience;

    /**
     * {@link Map} from tokens to corresponding username for which an
     * impersonation is in progress.
     */
    private final Map<String, String> impersonations = Maps.newConcurrentMap();

    /**
     * The abstract accessors run inside this constructor, so subclass implementations execute
     * before the subclass's own field initializers and constructor body.
     */
    protected Auth0IdentityProvider() {
        this.domain = domain();
        this.connection = connection();
        this.audience = audience();
        // clientId and clientSecret are not stored, and impersonate calls them again on each
        // request.
        this.auth = new AuthAPI(domain, clientId(), clientSecret());
    }

    @Override
    @Nullable
    public Token authenticate(String username, String password) {
        try {
            // Logs in against the configured connection; the returned token carries the username
            // as given, not one read back from Auth0.
            AuthRequest request = auth.login(username, password, connection);
            TokenHolder holder = request.execute();
            return new Auth0Token(username, holder.getAccessToken());
        }
        catch (Auth0Exception e) {
            // Any other Auth0 failure, including non-API errors, is rethrown unchecked rather than
            // reported as a failed login.
            if(e instanceof APIException && ERROR_INVALID_GRANT
                    .equals(((APIException) e).getError())) {
                return null;

            }
            else {
                throw CheckedExceptions.throwAsRuntimeException(e);
            }
        }
    }

    @Override
    public boolean create(String username, String password,
            Map<String, Object> data) {
        // The username becomes the Auth0 user's email, so anything not valid as an email address
        // is rejected before any network call.
        Verify.thatArgument(EmailValidator.getInstance().isValid(username));
        try {
            ManagementAPI mgmt = getManagementAPI();
            User user = new User();
            user.setEmail(username);
            user.setPassword(password);
            // The caller's map is stored as the user's app metadata, which get and put later read
            // and merge into.
            user.setAppMetadata(data);
            user.setConnection(connection);
            Request<User> request = mgmt.users().create(user);
            user = request.execute();
            // Failures arrive as exceptions, so false results only if execute returns null.
            return user != null;
        }
        catch (Auth0Exception e) {
            throw CheckedExceptions.throwAsRuntimeException(e);
        }
    }

    @Override
    public boolean delete(Token token) {
        Verify.thatArgument(token != null);
        try {
            // The id is resolved before the management token is requested, so a token rejected
            // with 401 raises SecurityException without fetching a management token.
            String userId = getUserId(token.token());
            ManagementAPI mgmt = getManagementAPI();
            Request<?> request = mgmt.users().delete(userId);
            request.execute();
            return true;
        }
        catch (Auth0Exception e) {
            throw CheckedExceptions.throwAsRuntimeException(e);
        }
    }

    @Override
    public Map<String, Object> get(Token token, String... keys) {
        Verify.thatArgument(token != null);
        try {
            User user = getUser(token);
            // getUser already replaces null metadata with an empty map, so in practice only the
            // empty check applies here.
            Map<String, Object> data = user.getAppMetadata();
            if(data == null || data.isEmpty()) {
                return Collections.emptyMap();
            }
            else {
                // Only requested keys that exist in the metadata come back. Example: stored {a=1,
                // b=2} and keys a, c give {a=1}.
                Set<String> keySet = Sets.newHashSet(keys);
                return data.entrySet().stream()
                        .filter(entry -> keySet.contains(entry.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey,
                                Map.Entry::getValue));
            }
        }
        catch (Auth0Exception e) {
            throw CheckedExceptions.throwAsRuntimeException(e);
        }
    }

    @Override
    public Token impersonate(String email, String... credentials) {
        // A token is issued only when exactly two credentials are given and they are the client id
        // and secret, in that order; anything else yields null.
        if(credentials.length == 2 && credentials[0].equals(clientId())
                && credentials[1].equals(clientSecret())) {
            // Sixteen random bytes in padded base32hex make a 32-character string: 26 data
            // characters and 6 padding characters.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            String accessToken = BaseEncoding.base32Hex().encode(bytes);
            // The email is not checked here; getUserId later throws IllegalStateException if no
            // user, or more than one, has it.
            impersonations.put(accessToken, email);
            return new Auth0Token(email, accessToken);
        }
        return null;
    }

    @Override
    public void put(Token token, Map<String, Object> data) {
        Verify.thatArgument(token != null);
        try {
            ManagementAPI mgmt = getManagementAPI();
            User user = getUser(token);
            // Incoming values replace stored ones for the same key, and keys absent from data keep
            // their stored values. Example: stored {a=1, b=2} with data {b=3} gives {a=1, b=3}.
            Map<String, Object> appMetadata = user.getAppMetadata();
            data.forEach((key, value) -> appMetadata.merge(key, value,
                    (oldVal, newVal) -> newVal));
            String id = user.getId();
            // A fresh User carrying only the metadata is sent, so the update does not resend the
            // fetched user's other fields.
            user = new User();
            user.setAppMetadata(appMetadata);
            Request<User> request = mgmt.users().update(id, user);
            request.execute();
        }
        catch (Auth0Exception e) {
            throw CheckedExceptions.throwAsRuntimeException(e);
        }
    }

    @Override
    public Token parse(String token) {
        // getUserInfo throws IllegalStateException for impersonation tokens, so only real Auth0
        // access tokens can be parsed. An API error other than 401 gives null here.
        Map<String, Object> profile = getUserInfo(token);
        if(profile != null) {
            // If the profile has no email claim, the cast yields null and the token's username is
            // null.
            String email = (String) profile.get(EMAIL_KEY);
            return new Auth0Token(email, token);
        }
        return null;
    }

    /**
     * Returns the Auth0 domain.
     * 
     * @return the domain
     */
    protected abstract String domain();

    /**
     * Returns the Auth0 Connection to define the credential provider used for
     * authentication.
     * 
     * @return the connection
     */
    protected abstract String connection();

    /**
     * Return the Auth0 audience for the user management API.
     * 
     * @return the audience
     */
    protected abstract String audience();

    /**
     * Return the Auth0 client id.
     * 
     * @return the client id
     */
    protected abstract String clientId();

    /**
     * Return the Auth0 client secret.
     * 
     * @return the client secret
     */
    protected abstract String clientSecret();

    /**
     * Get the id of the user associated with {@code token}.
     * 
     * @param token
     * @return the id
     */
    private String getUserId(String token) {
        // Impersonation tokens cannot use the user-info endpoint, so the stored email is looked up
        // through the management API and must match exactly one user.
        if(impersonations.containsKey(token)) {
            String email = impersonations.get(token);
            try {
                ManagementAPI mgmt = getManagementAPI();
                List<User> users = mgmt.users().listByEmail(email, null)
                        .execute();
                if(users.size() != 1) {
                    if(users.size() < 1) {
                        throw new IllegalStateException("An impersonation "
                                + "token is associated with a "
                                + "non-existing email address");
                    }
                    else {
                        throw new IllegalStateException("Multiple users have "
                                + "the same email address");
                    }
                }

                return users.get(0).getId();
            }
            catch (Auth0Exception e) {
                throw CheckedExceptions.throwAsRuntimeException(e);
            }
        }
        else {
            // For a real access token, the sub claim of the user-info response is the Auth0 user
            // id.
            return (String) getUserInfo(token).get(USER_ID_KEY);
        }
    }

    /**
     * Get the {@code user_info} associated with {@code token}.
     * 
     * @param token
     * @return the user info or {@code null}
     */
    @Nullable
    private Map<String, Object> getUserInfo(String token) {
        // Only real access tokens can reach the user-info endpoint.
        if(!impersonations.containsKey(token)) {
            Request<UserInfo> request = auth.userInfo(token);
            try {
                UserInfo result = request.execute();
                return result.getValues();
            }
            catch (APIException e) {
                // A 401 means Auth0 rejected the token, and this is surfaced as SecurityException.
                // Other API errors return null, which parse treats as an unknown token.
                if(e.getStatusCode() == 401) {
                    throw new SecurityException(e.getDescription());
                }
                else {
                    return null;
                }
            }
            catch (Auth0Exception e) {
                throw CheckedExceptions.throwAsRuntimeException(e);
            }
        }
        else {
            throw new IllegalStateException("Cannot retrieve user info using "
                    + "an impersonation token");
        }
    }

    /**
     * Get the {@link User} associated with {@code token}.
     * 
     * @param token
     * @return the user
     * @throws Auth0Exception
     */
    private User getUser(Token token) throws Auth0Exception {
        String userId = getUserId(token.token());
        ManagementAPI mgmt = getManagementAPI();
        Request<User> request = mgmt.users().get(userId, null);
        User user = request.execute();
        // Filling in an empty map lets get and put read and merge metadata without null checks.
        if(user.getAppMetadata() == null) {
            user.setAppMetadata(Maps.newHashMap()); // guard against NPEs later
        }
        return user;
    }

    /**
     * Create a {@link ManagementAPI} instance.
     * 
     * @return the ManagementAPI
     * @throws Auth0Exception
     */
    private ManagementAPI getManagementAPI() throws Auth0Exception {
        // Request an access token for the management API
        AuthRequest authRequest = auth.requestToken(audience);
        // A new management token is requested on every call, so each management operation costs an
        // extra round trip to Auth0.
        TokenHolder tokenHolder = authRequest.execute();
        String managementAccessToken = tokenHolder.getAccessToken();
        return new ManagementAPI(domain, managementAccessToken);
    }

    /**
     * A {@link Token} produced by {@link Auth0IdentityProvider}.
     *
     */
    private class Auth0Token implements Token {

        private final String email;
        private final String accessToken;

        public Auth0Token(String email, String accessToken) {
            this.email = email;
            this.accessToken = accessToken;
        }

        @Override
        public String username() {
            return email;
        }

        @Override
        public String token() {
            return accessToken;
        }

        @Override
        public String toString() {
            // Returns the bare access token, the same value as token().
            return accessToken;
        }

    }
}
