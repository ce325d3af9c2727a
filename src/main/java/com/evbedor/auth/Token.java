package com.evbedor.auth;

/**
 * A proof of authentication that an {@link IdentityProvider} issues for a
 * user.
 */
public interface Token {

    /**
     * Return the username of the user that this token belongs to.
     * 
     * @return the username
     */
    String username();

    /**
     * Return the string form of this token.
     * 
     * @return the token
     */
    String token();

}
