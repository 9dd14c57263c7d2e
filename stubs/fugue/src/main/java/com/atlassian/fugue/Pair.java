// A stand-in for the pair of a functional-types library that no registry serves: only the members
// that this project calls.
package com.atlassian.fugue;

import java.util.Objects;

/**
 * Two values, neither of them null.
 */
public final class Pair<A, B> {
    private final A left;
    private final B right;

    private Pair(A left, B right) {
        this.left = Objects.requireNonNull(left);
        this.right = Objects.requireNonNull(right);
    }

    public static <A, B> Pair<A, B> pair(A a, B b) {
        return new Pair<>(a, b);
    }

    public A left() {
        return left;
    }

    public B right() {
        return right;
    }
}
