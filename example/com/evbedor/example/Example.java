package com.evbedor.example;

import com.evbedor.auth.IdentityProvider;
import com.evbedor.auth.Token;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * Runs every job of an {@link IdentityProvider} for one user and prints each
 * result.
 */
public class Example {

    /**
     * Run the jobs for the user with the email and password given as the first
     * two arguments, and the data given as {@code key=value} pairs after them.
     * 
     * @param args
     */
    public static void main(String[] args) {
        String email = args[0];
        String password = args[1];
        Map<String, Object> data = Maps.newLinkedHashMap();
        for (String pair : Arrays.copyOfRange(args, 2, args.length)) {
            String[] parts = pair.split("=", 2);
            data.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String[] keys = data.keySet().toArray(new String[0]);
        ExampleIdentityProvider provider = new ExampleIdentityProvider();

        System.out.println("create: " + provider.create(email, password, data));
        Token token = provider.authenticate(email, password);
        System.out.println("authenticate: " + token);
        System.out.println("authenticate with a wrong password: "
                + provider.authenticate(email, password + "-wrong"));
        System.out.println("parse: " + provider.parse(token.token()).username());
        System.out.println("get: " + provider.get(token, keys));
        // A mark on every value shows the change in the data read back.
        Map<String, Object> changed = Maps.transformValues(data,
                value -> value + "*");
        provider.put(token, changed);
        System.out.println("put: " + changed);
        System.out.println("get after put: " + provider.get(token, keys));
        Token impersonation = provider.impersonate(email, provider.clientId(),
                provider.clientSecret());
        System.out.println("impersonate: " + impersonation);
        System.out.println("get by impersonation: "
                + provider.get(impersonation, keys));
        System.out.println("delete: " + provider.delete(token));
    }

}
