// A stand-in for the disjoint union of a functional-types library that no registry serves: only the
// members that this project calls.
package com.atlassian.fugue;

/**
 * Either a left value (by convention the failure) or a right value.
 */
public final class Either<L, R> {
    private final boolean isLeft;
    private final L left;
    private final R right;

    private Either(boolean isLeft, L left, R right) {
        this.isLeft = isLeft;
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L l) {
        return new Either<>(true, l, null);
    }

    public static <L, R> Either<L, R> right(R r) {
        return new Either<>(false, null, r);
    }

    public boolean isLeft() {
        return isLeft;
    }

    public boolean isRight() {
        return !isLeft;
    }

    /**
     * @return the left value, none on a right
     */
    public Option<L> left() {
        return Option.option(left);
    }

    /**
     * @return the right value, none on a left
     */
    public Option<R> right() {
        return Option.option(right);
    }
}
