/*
 * Mutable holder of three public flags for enabled, loaded and dirty state, all false initially.
 */
package app.state2;

public final class StateFlags {
   public boolean isEnabled;
   public boolean isLoaded;
   public boolean isDirty;
}
