/*
 * A HashSet of Indexed wrappers, with a factory that copies an existing set into a new instance.
 */
package com.github.tordezo.pipe;

import java.util.HashSet;
import java.util.Set;

public class IndexedSet<E> extends HashSet<Indexed<E>> {

    public static <E> IndexedSet<E> from(Set<Indexed<E>> set) {
        IndexedSet<E> indexedSet = new IndexedSet<>();
        // A null set throws NullPointerException; entries equal under Indexed's equals collapse to
        // one.
        indexedSet.addAll(set);
        return indexedSet;
    }

}
