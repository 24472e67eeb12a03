/*
 * Abstract subtype of ActorSlot that adds no members of its own.
 */
package math.range;

public abstract class NumericRangeBase extends ActorSlot {
}
