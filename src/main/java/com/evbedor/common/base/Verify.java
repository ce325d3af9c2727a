package com.evbedor.common.base;

/**
 * Checks that throw when a condition does not hold.
 */
public final class Verify {

    /**
     * Verify that {@code condition} about an argument holds.
     * 
     * @param condition
     * @throws IllegalArgumentException if {@code condition} is {@code false}
     */
    public static void thatArgument(boolean condition) {
        if(!condition) {
            throw new IllegalArgumentException();
        }
    }

    private Verify() {/* no-op */}

}
