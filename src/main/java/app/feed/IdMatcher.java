/*
 * Integer predicate that matches exactly one category id; PostFilter uses it with noneMatch over a
 * post's categories.
 */
package app.feed;

import java.util.function.IntPredicate;

public final class IdMatcher implements IntPredicate {
    public final int target;

    public IdMatcher(int target) {
        this.target = target;
    }

    @Override
    public boolean test(int category) {
        return category == target;
    }
}
