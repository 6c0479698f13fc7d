package d.f;

import d.a.ProgressionIterator;

/**
 * The int progression iterator that ProgressionIterator steps: a the last value, b whether a value
 * is still to come, c the next value, d the step.
 */
public final class c_2 extends ProgressionIterator {
    public final int a;
    public boolean b;
    public int c;
    public final int d;

    public c_2(int first, int last, int step) {
        a = last;
        b = step > 0 ? first <= last : first >= last;
        c = b ? first : last;
        d = step;
    }

    @Override
    public boolean hasNext() {
        return b;
    }
}
