package com.lanvalin.util;

import b.n.g_2;
import b.n.j;
import b.n.t;

/**
 * Tied to the ON_DESTROY lifecycle event.
 */
public final class Tip$getObserver$1 implements j {
    @t(g_2.a_2.ON_DESTROY)
    public final void destroy() {
        throw null;
    }
}
