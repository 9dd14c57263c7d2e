// A stand-in for the optional value of a functional-types library that no registry serves: only the
// members that this project calls.
package com.atlassian.fugue;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A value that may be absent.
 */
public final class Option<A> {
    private static final Option<Object> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    /**
     * @return none when {@code a} is null, else some of it
     */
    public static <A> Option<A> option(A a) {
        return a == null ? Option.<A>none() : new Option<>(a);
    }

    public static <A> Option<A> some(A a) {
        return new Option<>(Objects.requireNonNull(a));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    /**
     * @throws NoSuchElementException on none
     */
    public A get() {
        if (value == null) {
            throw new NoSuchElementException("get on none");
        }
        return value;
    }
}
