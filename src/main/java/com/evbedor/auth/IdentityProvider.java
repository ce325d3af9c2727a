package com.evbedor.auth;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A service that authenticates users and manages them, along with the data
 * kept for each user.
 */
public interface IdentityProvider {

    /**
     * Authenticate {@code username} with {@code password}.
     * 
     * @param username
     * @param password
     * @return a {@link Token} for the user, or {@code null} if the credentials
     *         are wrong
     */
    @Nullable
    Token authenticate(String username, String password);

    /**
     * Create a user with {@code password} and the initial {@code data}.
     * 
     * @param username
     * @param password
     * @param data
     * @return {@code true} if the user was created
     */
    boolean create(String username, String password,
            Map<String, Object> data);

    /**
     * Delete the user that {@code token} belongs to.
     * 
     * @param token
     * @return {@code true} if the user was deleted
     */
    boolean delete(Token token);

    /**
     * Get the data under {@code keys} of the user that {@code token} belongs
     * to.
     * 
     * @param token
     * @param keys
     * @return the data under the requested keys
     */
    Map<String, Object> get(Token token, String... keys);

    /**
     * Get a {@link Token} that acts for {@code username} without the user's
     * password.
     * 
     * @param username
     * @param credentials that allow the caller to impersonate
     * @return the {@link Token}, or {@code null} if the {@code credentials} are
     *         refused
     */
    Token impersonate(String username, String... credentials);

    /**
     * Put {@code data} for the user that {@code token} belongs to, replacing
     * the values under its keys and keeping all others.
     * 
     * @param token
     * @param data
     */
    void put(Token token, Map<String, Object> data);

    /**
     * Get the {@link Token} whose string form is {@code token}.
     * 
     * @param token
     * @return the {@link Token}
     */
    Token parse(String token);

}
