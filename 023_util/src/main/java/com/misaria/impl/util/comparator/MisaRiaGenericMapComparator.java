package com.misaria.impl.util.comparator;

import java.util.Comparator;
import java.util.Map;

/**
 * Class description:
 * Comparator that compare items that are kept in map
 *
 */
public abstract class MisaRiaGenericMapComparator implements Comparator {

    /**
     * Map to sort
     */
    protected Map mapToSort;

    /**
     * Constructor
     *
     * @param mapToSort map to sort
     */
    public MisaRiaGenericMapComparator(Map mapToSort) {

        // Stored by reference, so later changes to the map are seen when subclasses compare.
        this.mapToSort = mapToSort;
    }

    @Override
    public abstract int compare(Object o1, Object o2);
}
