package kd.bos.mservice.sdk.extension;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's kd.bos.mservice.sdk.extension.ConcurrentHashSet: a set that threads may
 * change at the same time.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {
    private final Set<E> set;

    public ConcurrentHashSet(int initialCapacity) {
        set = ConcurrentHashMap.newKeySet(initialCapacity);
    }

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return set.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
