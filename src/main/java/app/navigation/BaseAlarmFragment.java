/*
 * Base for fragments in the alarm flow: it keeps blocked and interactive flags that only
 * subclasses may set but anyone may read, and declares the intent, finish-request, alarm-state and
 * exit-check hooks each subclass must supply. A new fragment starts unblocked and interactive.
 */
package app.navigation;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public abstract class BaseAlarmFragment extends Fragment {
   private boolean blocked;
   private boolean interactive = true;

   public final boolean isBlocked() {
      return this.blocked;
   }

   protected final void setBlocked(boolean value) {
      this.blocked = value;
   }

   public final boolean isInteractive() {
      return this.interactive;
   }

   protected final void setInteractive(boolean value) {
      this.interactive = value;
   }

   public abstract void handleIntent(Intent intent);

   public abstract void onFinishRequested();

   public abstract void onAlarmStateChanged(boolean value);

   public abstract boolean canExit();
}
