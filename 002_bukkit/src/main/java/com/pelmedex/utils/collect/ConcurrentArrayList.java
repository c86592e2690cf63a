package com.pelmedex.utils.collect;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list: every change copies the backing array, so iteration never sees a change.
 */
public class ConcurrentArrayList<E> extends CopyOnWriteArrayList<E> {
    private static final long serialVersionUID = 1L;

    public ConcurrentArrayList(E[] elements) {
        super(elements);
    }
}
