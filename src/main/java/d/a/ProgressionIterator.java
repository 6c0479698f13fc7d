package d.a;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Steps through an int progression; the last element is handed out once before the iterator runs dry.
public abstract class ProgressionIterator implements Iterator, kotlin.jvm.internal.markers.KMappedMarker {
    @Override // java.util.Iterator
    public Object next() {
        Object obj;
        // Works only when this is a d.f.IntProgressionIterator. hasNext marks the final value as
        // still pending.
        d.f.IntProgressionIterator progression = (d.f.IntProgressionIterator) this;
        int current = progression.next;
        if (current == progression.finalElement) {
            if (!progression.hasNext) {
                throw new NoSuchElementException();
            }
            progression.hasNext = false;
            obj = Integer.valueOf(current);
        } else {
            // Returns the value before stepping. With next=1, step=2, finalElement=5 it yields 1,
            // 3, then 5, then throws.
            progression.next += progression.step;
            obj = Integer.valueOf(current);
        }
        return obj;
    }

    @Override // java.util.Iterator
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
