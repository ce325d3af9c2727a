package com.evbedor.common.base;

/**
 * Utilities for dealing with checked exceptions.
 */
public final class CheckedExceptions {

    /**
     * Return {@code t} as an unchecked exception, so the caller can write
     * {@code throw CheckedExceptions.throwAsRuntimeException(t);}.
     * 
     * @param t
     * @return {@code t} itself if it is a {@link RuntimeException}, else a
     *         {@link RuntimeException} with {@code t} as its cause
     */
    public static RuntimeException throwAsRuntimeException(Throwable t) {
        if(t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        else {
            return new RuntimeException(t);
        }
    }

    private CheckedExceptions() {/* no-op */}

}
