/*
 * Lifecycle observer whose destroy method is bound to the ON_DESTROY event of any lifecycle it
 * joins.
 */
package com.lanvalin.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class Tip$getObserver$1 implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void destroy() {
        throw null;
    }
}
