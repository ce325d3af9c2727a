/*
 * A stand-in for the Auth0 server, for the tests and the example only: it is no part of the
 * library. It keeps users in memory and answers, on loopback, the Authentication API and
 * Management API v2 calls that Auth0IdentityProvider makes through the Auth0 SDK.
 */
package com.evbedor.stubs.auth0;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * An in-memory Auth0 tenant with one application. Requests are handled one at a
 * time on the server's dispatcher thread, so its maps need no locking.
 */
public class Auth0StandIn {

    private static final String USERS = "/api/v2/users";

    /**
     * Serve until the process is stopped, with the port, client id and client
     * secret given as arguments.
     */
    public static void main(String[] args) throws IOException {
        Auth0StandIn server = new Auth0StandIn(
                args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "example-client",
                args.length > 2 ? args[2] : "example-secret");
        System.out.println("Auth0 stand-in at http://localhost:" + server.port());
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;

    /**
     * The users by user_id, each as the Management API shows it.
     */
    private final Map<String, Map<String, Object>> users = Maps.newLinkedHashMap();

    /**
     * The password and connection of each user_id, which are never shown.
     */
    private final Map<String, String> passwords = Maps.newHashMap();
    private final Map<String, Object> connections = Maps.newHashMap();

    /**
     * The user access tokens issued, to the user_id each belongs to.
     */
    private final Map<String, Object> accessTokens = Maps.newHashMap();
    private final Set<String> managementTokens = Sets.newHashSet();

    /**
     * Start serving on loopback, on {@code port} or, if it is 0, a free one.
     */
    public Auth0StandIn(int port, String clientId, String clientSecret)
            throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Return the port served.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Stop serving.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Answer one request with a status and, unless it is 204, a JSON body.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<?, ?> fields = body.length == 0 ? Map.of()
                    : mapper.readValue(body, Map.class);
            String bearer = Objects.toString(exchange.getRequestHeaders()
                    .getFirst("Authorization"), "").replaceFirst("^Bearer ", "");
            String path = exchange.getRequestURI().getPath();
            if(path.equals("/oauth/token")) {
                reply = token(fields);
            }
            else if(path.equals("/userinfo")) {
                Map<String, Object> user = users.get(accessTokens.get(bearer));
                reply = user == null ? error(401, "invalid_token")
                        : new Reply(200, ImmutableMap.of("sub",
                                user.get("user_id"), "email", user.get("email")));
            }
            else if(!managementTokens.contains(bearer)) {
                reply = error(401, "invalid_token");
            }
            else if(path.equals("/api/v2/users-by-email")) {
                String email = URLDecoder.decode(exchange.getRequestURI()
                        .getRawQuery().replaceFirst("(.*&)?email=([^&]*).*", "$2"),
                        StandardCharsets.UTF_8);
                reply = new Reply(200, users.values().stream()
                        .filter(user -> user.get("email").equals(email))
                        .collect(Collectors.toList()));
            }
            else if(path.equals(USERS)) {
                reply = create(fields);
            }
            else {
                reply = user(exchange.getRequestMethod(),
                        path.substring(USERS.length() + 1), fields);
            }
        }
        catch (IOException | RuntimeException e) {
            reply = error(400, "invalid_request");
        }
        byte[] json = mapper.writeValueAsBytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status,
                reply.status == 204 ? -1 : json.length);
        if(reply.status != 204) {
            exchange.getResponseBody().write(json);
        }
        exchange.close();
    }

    /**
     * {@code POST /oauth/token}, for the client credentials and password-realm
     * grants.
     */
    private Reply token(Map<?, ?> fields) {
        if(!clientId.equals(fields.get("client_id"))
                || !clientSecret.equals(fields.get("client_secret"))) {
            return error(401, "access_denied");
        }
        String token = UUID.randomUUID().toString();
        if("client_credentials".equals(fields.get("grant_type"))) {
            managementTokens.add(token);
        }
        else {
            // The password-realm grant: the user must be in the realm's connection.
            String id = find(fields.get("username"), fields.get("realm"));
            if(id == null || !passwords.get(id).equals(fields.get("password"))) {
                return new Reply(403, ImmutableMap.of("error", "invalid_grant",
                        "error_description", "Wrong email or password."));
            }
            accessTokens.put(token, id);
        }
        return new Reply(200,
                ImmutableMap.of("access_token", token, "token_type", "Bearer"));
    }

    /**
     * {@code POST /api/v2/users}.
     */
    private Reply create(Map<?, ?> fields) {
        if(find(fields.get("email"), fields.get("connection")) != null) {
            return error(409, "user_exists");
        }
        String id = "auth0|" + UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> user = Maps.newLinkedHashMap();
        user.put("user_id", id);
        user.put("email", Objects.requireNonNull(fields.get("email")));
        // Like Auth0, a user without app metadata is shown without the field.
        if(fields.get("app_metadata") != null) {
            user.put("app_metadata", fields.get("app_metadata"));
        }
        users.put(id, user);
        passwords.put(id, (String) Objects.requireNonNull(fields.get("password")));
        connections.put(id, Objects.requireNonNull(fields.get("connection")));
        return new Reply(201, user);
    }

    /**
     * {@code GET}, {@code PATCH} and {@code DELETE} of
     * {@code /api/v2/users/{id}}.
     */
    @SuppressWarnings("unchecked")
    private Reply user(String method, String id, Map<?, ?> fields) {
        Map<String, Object> user = users.get(id);
        if(user == null) {
            return error(404, "inexistent_user");
        }
        else if(method.equals("PATCH")) {
            // The given keys replace the user's, and the user's other keys stay.
            Map<String, Object> metadata = Maps.newLinkedHashMap(
                    (Map<String, Object>) user.getOrDefault("app_metadata", Map.of()));
            metadata.putAll((Map<String, Object>) fields.get("app_metadata"));
            user.put("app_metadata", metadata);
        }
        else if(method.equals("DELETE")) {
            users.remove(id);
            accessTokens.values().removeIf(id::equals);
            return new Reply(204, null);
        }
        return new Reply(200, user);
    }

    /**
     * Return the user_id of the user with {@code email} in {@code connection},
     * or {@code null} if there is none.
     */
    private String find(Object email, Object connection) {
        return users.keySet().stream()
                .filter(id -> users.get(id).get("email").equals(email)
                        && connections.get(id).equals(connection))
                .findFirst().orElse(null);
    }

    /**
     * An error in the form that the Auth0 SDK reads.
     */
    private static Reply error(int status, String error) {
        return new Reply(status, ImmutableMap.of("error", error));
    }

    /**
     * An HTTP status and the body to send as JSON.
     */
    private record Reply(int status, Object body) {}

}
