/*
 * Orders map entries largest list first, so list sizes 5 and 2 sort as 5, then 2.
 */
package com.evlerix.app.data.repository

class RecommendationsComparator<T> : Comparator<Map.Entry<T, List<*>>> {
    override fun compare(a: Map.Entry<T, List<*>>, b: Map.Entry<T, List<*>>): Int {
        return compareValues(b.value.size, a.value.size)
    }
}
