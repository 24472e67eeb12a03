/*
 * Contract for a slot that reports capacity and priority and decides, through accepts, whether an
 * int is allowed.
 */
package app.controller2;

public interface Slot {
    boolean accepts(int i);

    int getCapacity();

    int getPriority();
}
