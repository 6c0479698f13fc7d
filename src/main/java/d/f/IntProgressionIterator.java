/*
 * Holds the state of an int progression from first to last by step; next() itself comes from the
 * ProgressionIterator superclass.
 */
package d.f;

import d.a.ProgressionIterator;

/**
 * The int progression iterator that ProgressionIterator steps.
 */
public final class IntProgressionIterator extends ProgressionIterator {
    public final int finalElement;
    public boolean hasNext;
    public int next;
    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        finalElement = last;
        // Empty when first lies past last in the direction of step, for example first 5, last 1,
        // step 2.
        hasNext = step > 0 ? first <= last : first >= last;
        next = hasNext ? first : last;
        this.step = step;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }
}
