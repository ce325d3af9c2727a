package com.evbedor.cloud.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evbedor.auth.Token;
import com.evbedor.example.ExampleIdentityProvider;
import com.evbedor.stubs.auth0.Auth0StandIn;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs of {@link Auth0IdentityProvider} against the Auth0 stand-in.
 */
public class Auth0IdentityProviderTest {

    private static final Map<String, Object> DATA = ImmutableMap.of("plan",
            "free", "seats", 3);
    /**
     * PRO holds only "plan", so putting it must leave DATA's "seats" of 3 in place.
     */
    private static final Map<String, Object> PRO = ImmutableMap.of("plan", "pro");

    private static Auth0StandIn server;
    private static ExampleIdentityProvider provider;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Auth0StandIn(0, "example-client", "example-secret");
        System.setProperty("auth0.domain", "http://localhost:" + server.port());
        provider = new ExampleIdentityProvider();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so code run later in the same JVM sees the default domain again.
        System.clearProperty("auth0.domain");
    }

    /**
     * Create a user with a new email, password "pw" and {@code data}.
     */
    private static String create(Map<String, Object> data) {
        String email = UUID.randomUUID() + "@example.com";
        assertTrue(provider.create(email, "pw", data));
        return email;
    }

    private static Token login(String email) {
        return provider.authenticate(email, "pw");
    }

    @Test
    public void testCreate() {
        assertEquals(DATA, provider.get(login(create(DATA)), "plan", "seats"));
    }

    @Test
    public void testAuthenticate() {
        String email = create(DATA);
        assertEquals(email, provider.authenticate(email, "pw").username());
        assertNull(provider.authenticate(email, "wrong"));
        // The wrong secret is in force only while this provider is built and is cleared before
        // authenticate runs, so the assertion expects the provider to keep the secret it was built
        // with.
        System.setProperty("auth0.clientSecret", "refused");
        ExampleIdentityProvider refused = new ExampleIdentityProvider();
        System.clearProperty("auth0.clientSecret");
        assertThrows(RuntimeException.class, () -> refused.authenticate(email, "pw"));
    }

    @Test
    public void testParse() {
        String email = create(DATA);
        assertEquals(email, provider.parse(login(email).token()).username());
        assertThrows(SecurityException.class, () -> provider.parse("unknown"));
    }

    @Test
    public void testGetAnswersOnlyTheKeysAskedFor() {
        Token token = login(create(DATA));
        assertEquals(ImmutableMap.of("plan", "free"), provider.get(token, "plan"));
        assertEquals(ImmutableMap.of(), provider.get(token));
    }

    @Test
    public void testPutReplacesGivenKeysAndKeepsOthers() {
        Token token = login(create(DATA));
        provider.put(token, PRO);
        assertEquals(ImmutableMap.of("plan", "pro", "seats", 3),
                provider.get(token, "plan", "seats"));
    }

    @Test
    public void testGetAndPutForUserWithoutData() {
        Token token = login(create(null));
        assertEquals(ImmutableMap.of(), provider.get(token, "plan"));
        provider.put(token, PRO);
        assertEquals(PRO, provider.get(token, "plan"));
    }

    @Test
    public void testImpersonate() {
        String email = create(DATA);
        assertNull(provider.impersonate(email, "example-client", "wrong"));
        // With no credentials, as with a wrong secret, impersonate returns null rather than
        // throwing.
        assertNull(provider.impersonate(email));
        Token token = provider.impersonate(email, "example-client",
                "example-secret");
        // The impersonation token is not a user access token, so parse is expected to throw, yet
        // put, get and delete still accept it.
        assertThrows(IllegalStateException.class,
                () -> provider.parse(token.token()));
        provider.put(token, PRO);
        assertEquals(PRO, provider.get(token, "plan"));
        assertTrue(provider.delete(token));
        assertNull(login(email));
    }

    @Test
    public void testImpersonateFromManyThreadsKeepsEveryToken() {
        // toList gathers all 100000 tokens before any check, so a null or lost token shows up as a
        // failed assertThrows.
        IntStream.range(0, 100000).parallel().mapToObj(i -> provider.impersonate(
                "ann@example.com", "example-client", "example-secret")).toList()
                .forEach(token -> assertThrows(IllegalStateException.class,
                        () -> provider.parse(token.token())));
    }

    @Test
    public void testDelete() {
        String email = create(DATA);
        assertTrue(provider.delete(login(email)));
        assertNull(login(email));
    }

    @Test
    public void testCreateRefusesUsernameThatIsNotAnEmail() {
        assertThrows(IllegalArgumentException.class,
                () -> provider.create("not-an-email", "pw", DATA));
        // The refused create must leave no user behind, so authenticate finds none and returns
        // null.
        assertNull(provider.authenticate("not-an-email", "pw"));
    }

}
