/*
 * A ClosedRange that can also test whether a value lies inside it.
 */
package math.range;

public interface ComparableRange extends ClosedRange {

    boolean contains(Comparable value);
}
