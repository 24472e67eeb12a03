/*
 * Range contract that exposes its start and inclusive end as Comparables.
 */
package math.range;

public interface ClosedRange {
    Comparable getStart();

    Comparable getEndInclusive();
}
