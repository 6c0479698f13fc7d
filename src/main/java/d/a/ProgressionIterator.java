package d.a;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Steps through an int progression; the last element is handed out once before the iterator runs dry.
public abstract class ProgressionIterator implements Iterator, kotlin.jvm.internal.markers.KMappedMarker {
    @Override // java.util.Iterator
    public Object next() {
        Object obj;
        // Works only when this is a d.f.c_2. Field c is the next value, a the final value, d the
        // step, and b marks the final value as still pending.
        d.f.c_2 progression = (d.f.c_2) this;
        int current = progression.c;
        if (current == progression.a) {
            if (!progression.b) {
                throw new NoSuchElementException();
            }
            progression.b = false;
            obj = Integer.valueOf(current);
        } else {
            // Returns the value before stepping. With c=1, d=2, a=5 it yields 1, 3, then 5, then
            // throws.
            progression.c += progression.d;
            obj = Integer.valueOf(current);
        }
        return obj;
    }

    @Override // java.util.Iterator
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
