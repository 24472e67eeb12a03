/*
 * Runs an alarm inside the main screen: it looks up the alarm instance by id, plays its sound on
 * the UI thread and shows a prompt on the GL thread, whose result snoozes or dismisses the alarm.
 * A broadcast receiver for the alarm-done action stops the sound and closes the prompt when the
 * alarm ends elsewhere. currentAlarm is the shared state: snooze, dismiss and alarm-done each
 * clear it, and the prompt handler does nothing once it is null. After a dismissal a wake timer
 * keeps the alarm wake lock until the user has been idle for the screen-off timeout. Alarms can be
 * started only after the app host has finished loading.
 */
package app.navigation;

import app.ambient.AmbientController;

import app.status.SourceStatus;

import app.startup.AndroidWindow;

import app.time.Timer;

import app.init.AppInitializer;

import app.background.AppHost;

import app.clock.AlarmInstance;

import app.alarm.AlarmPromptController;

import debug.Assert;

import report.ErrorReporter;

import app.util.AdsState;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import rs.core.event.ChangeListener;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

public class AlarmController {
   /**
    * Plays and stops the alarm sound; dispose releases it, after which it is not used again.
    */
   private AmbientController alarmPlayer;
   /**
    * Non-null only while registered, which lets register and unregister be called repeatedly
    * without double registration.
    */
   private BroadcastReceiver alarmReceiver;
   /**
    * Idle time in milliseconds before the alarm wake lock is released; the constructor replaces
    * the initial value with the system setting or one minute.
    */
   private long screenTimeout = 10000L;
   /**
    * The alarm being shown, or null when none is active.
    */
   private AlarmInstance currentAlarm;
   private final MainFragment host;
   /**
    * Fires when the prompt finishes; it detaches itself, reads the prompt's result and acts on it
    * on the UI thread.
    */
   private final ChangeListener promptListener = new ChangeListener() {
      private void handlePromptResult(int result) {
         // Ignored when the host is closing or the alarm was already cleared, for example by an
         // alarm-done broadcast.
         if (!AlarmController.this.host.isClosing() && AlarmController.this.currentAlarm != null) {
            // Result 1 snoozes and closes the activity, result 2 dismisses, and any other value
            // leaves the alarm as it is.
            if (result == 1) {
               AlarmController.this.snoozeAlarm("MAIN_DIALOG");
               AlarmController.this.getMainActivity().finish();
            } else {
               if (result != 2) {
                  return;
               }

               AlarmController.this.dismissAlarm("MAIN_DIALOG");
            }

         }
      }

      @Override
      public void onEvent(Object event) {
         AlarmPromptController promptController = AlarmController.this.getActivityModel().getGlView().getScreen().getAlarmPromptController();
         // Removing the listener makes it one-shot, since attachPromptListener adds it again for
         // each alarm shown.
         promptController.finishEvent.removeListener(AlarmController.this.promptListener);
         int result = promptController.result;
         AlarmController.this.log("onAlarmPromptFinish: result=%d", result);
         AlarmController.this.getMainActivity().runOnUiThread(() -> {
            this.handlePromptResult(result);
         });
      }
   };
   /**
    * Handles the single wake-timer tick: it releases the wake lock once idle time reaches
    * screenTimeout, otherwise it waits out the remainder.
    */
   private final ChangeListener wakeTickListener = new ChangeListener() {
      public void onTick(Timer timer) {
         // Skips ticks that arrive after stopWakeTimer has cleared the timer.
         if (AlarmController.this.wakeTimer != null) {
            AlarmController.this.log("onWakeTimerTick::onEvent");
            AlarmController.this.stopWakeTimer();
            if (AlarmController.this.getMainActivity().isWakeLockHeld()) {
               // With a 60000 ms timeout and the last interaction 20000 ms ago, the timer restarts
               // for 40000 ms; at the next tick the idle time has reached 60000 and the lock is
               // released.
               long dur = System.currentTimeMillis() - AlarmController.this.host.getLastInteractionTime();
               if (dur >= AlarmController.this.screenTimeout) {
                  AlarmController.this.getMainActivity().releaseAlarmWakeLock();
               } else {
                  AlarmController.this.startWakeTimer(AlarmController.this.screenTimeout - dur);
               }

            }
         }
      }

      @Override
      public void onEvent(Object event) {
         this.onTick((Timer)event);
      }
   };
   /**
    * The running one-shot timer (repeat count 1), or null when none is pending.
    */
   private Timer wakeTimer;

   public AlarmController(MainFragment host) {
      this.host = host;
      // The player is built from the host's activity, so the host must already be attached to one.
      this.alarmPlayer = new AmbientController(host.getActivity());
      ContentResolver cr = this.getMainActivity().getContentResolver();
      // The -1 default marks a missing setting, which falls back to one minute.
      this.screenTimeout = Settings.System.getLong(cr, "screen_off_timeout", -1L);
      if (this.screenTimeout == -1L) {
         this.screenTimeout = TimeUnit.MINUTES.toMillis(1L);
      }

   }

   private void log(String message, Object... params) {
      SourceStatus.write("MainAlarmController::" + message, params);
   }

   /**
    * Unregistering first means each registration handles at most one alarm-done broadcast.
    */
   private void onAlarmDone(Intent data) {
      this.log("onAlarmDone: %s", data.getStringExtra("reason"));
      this.unregisterReceiver();
      if (this.currentAlarm == null) {
         this.log("onAlarmDone: NO current alarm running!");
      } else {
         this.currentAlarm = null;
         // The prompt belongs to the GL screen, so closing it is posted to the GL thread.
         this.getActivityModel().getGlThreadController().postTask(() -> {
            this.finishPromptIfIdle();
         });
         this.alarmPlayer.stop();
         if (this.getMainActivity().isWakeLockHeld()) {
            this.getMainActivity().releaseAlarmWakeLock();
         }

      }
   }

   private void registerReceiver() {
      if (this.alarmReceiver == null) {
         this.log("registerReceiver");
         this.alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               if ("deskclock.ALARM_DONE".equals(intent.getAction())) {
                  AlarmController.this.onAlarmDone(intent);
               }

            }
         };
         // The receiver is registered as not exported, so only this app can deliver the
         // broadcast.
         host.requireActivity().registerReceiver(this.alarmReceiver, new IntentFilter("deskclock.ALARM_DONE"), Context.RECEIVER_NOT_EXPORTED);
      }
   }

   /**
    * Sound and wake lock stop before the state change is sent; currentAlarm goes into the intent
    * before it is cleared.
    */
   private void snoozeAlarm(String reason) {
      this.log("snoozeAlarm: %s", reason);
      AppInitializer.ensureInitialized();
      this.alarmPlayer.stop();
      if (this.getMainActivity().isWakeLockHeld()) {
         this.getMainActivity().releaseAlarmWakeLock();
      }

      // The reason tags the change, as in SNOOZE_MAIN_DIALOG or SNOOZE_PAUSE; 4 is the state
      // passed for a snooze.
      Intent intent = AlarmStateManager.createStateChangeIntent(this.getMainActivity().getApplicationContext(), "SNOOZE_" + reason, this.currentAlarm, 4);
      this.currentAlarm = null;
      this.getMainActivity().sendBroadcast(intent);
   }

   /**
    * Replaces any running timer; the log shows whole seconds, so 59999 ms logs 59.
    */
   private void startWakeTimer(long durationMs) {
      this.log("startWakeTimer: %d sec", durationMs / 1000L);
      this.stopWakeTimer();
      this.wakeTimer = new Timer(durationMs, 1);
      this.wakeTimer.onTick.addListener(this.wakeTickListener);
      this.wakeTimer.start();
   }

   private void stopWakeTimer() {
      if (this.wakeTimer != null) {
         this.log("stopWakeTimer");
         this.wakeTimer.stop();
         // Detaching the listener and clearing the field keep a stopped timer from affecting the
         // wake lock.
         this.wakeTimer.onTick.removeListener(this.wakeTickListener);
         this.wakeTimer = null;
      }
   }

   private void unregisterReceiver() {
      if (this.alarmReceiver != null) {
         this.log("unRegisterReceiver");
         this.host.getActivity().unregisterReceiver(this.alarmReceiver);
         this.alarmReceiver = null;
      }
   }

   private MainActivity getMainActivity() {
      return (MainActivity)this.host.getActivity();
   }

   private AndroidWindow getActivityModel() {
      return this.host.getWin();
   }

   private void finishPromptIfIdle() {
      if (!this.host.isClosing()) {
         AlarmPromptController promptController = this.getActivityModel().getGlView().getScreen().getAlarmPromptController();
         if (promptController.isShowing()) {
            promptController.finish();
         }

      }
   }

   /**
    * Unlike snooze, a held wake lock is kept and the wake timer started, so the screen stays on
    * for one timeout after dismissal; 7 is the state passed here.
    */
   private void dismissAlarm(String reason) {
      this.log("dismissAlarm()");
      AppInitializer.ensureInitialized();
      this.alarmPlayer.stop();
      Intent intent = AlarmStateManager.createStateChangeIntent(this.getMainActivity().getApplicationContext(), "DISMISS_" + reason, this.currentAlarm, 7);
      this.currentAlarm = null;
      this.getMainActivity().sendBroadcast(intent);
      if (this.getMainActivity().isWakeLockHeld()) {
         this.startWakeTimer(this.screenTimeout);
      }

   }

   /**
    * The receiver is registered before the lookup so a done broadcast for this alarm is caught; an
    * unknown id leaves currentAlarm null and only logs.
    */
   private void startAlarm(long alarmId) {
      this.registerReceiver();
      this.currentAlarm = AlarmInstance.find(this.getMainActivity().getContentResolver(), alarmId);
      this.log("handleAlarmStart(), myAlarmInstance=" + this.currentAlarm + ", alarmInstanceId=" + alarmId);
      if (this.currentAlarm == null) {
      } else {
         Assert.assertNotNull(this.getActivityModel().getGlThreadController(), "GL thread controller is null");
         this.getMainActivity().runOnUiThread(() -> {
            this.playAlarm();
         });
         // Without a ready surface the prompt is not shown and an error is reported, while the
         // sound still plays.
         if (!this.getActivityModel().isSurfaceReady()) {
            ErrorReporter.report(new IllegalStateException("GL thread is not ready yet"));
         } else {
            this.getActivityModel().getGlThreadController().postTask(() -> {
               this.attachPromptListener();
            });
         }
      }
   }

   private void playAlarm() {
      this.alarmPlayer.play(this.currentAlarm);
   }

   /**
    * Runs on the GL thread; the listener is attached before show so the finish event cannot be
    * missed.
    */
   private void attachPromptListener() {
      if (!this.host.isClosing()) {
         AlarmPromptController promptController = this.getActivityModel().getGlView().getScreen().getAlarmPromptController();
         promptController.finishEvent.addListener(this.promptListener);
         promptController.show();
      }
   }

   public boolean isAlarmServiceRunning() {
      return AlarmService.isRunning();
   }

   /**
    * Silences the alarm without changing its state, so currentAlarm stays set.
    */
   public void stopAlarmSound() {
      this.alarmPlayer.stop();
      if (this.getMainActivity().isWakeLockHeld()) {
         this.getMainActivity().releaseAlarmWakeLock();
      }

   }

   /**
    * An alarm still active when the screen pauses is snoozed with reason PAUSE and its prompt
    * closed on the GL thread.
    */
   public void pause() {
      this.stopWakeTimer();
      this.unregisterReceiver();
      if (this.currentAlarm != null) {
         this.snoozeAlarm("PAUSE");
         this.getActivityModel().getGlThreadController().postTask(() -> {
            this.finishPromptIfIdle();
         });
      }
   }

   /**
    * Releases the player, so the controller must not play alarms afterwards.
    */
   public void dispose() {
      if (AdsState.bannerShown) {
         this.log("dispose");
      }

      this.alarmPlayer.stop();
      this.alarmPlayer.release();
      this.stopWakeTimer();
      this.unregisterReceiver();
   }

   /**
    * Throws until the app host has loaded; an intent without an _id extra is logged and ignored.
    */
   public void handleAlarmIntent(Intent intent) {
      if (!AppHost.INSTANCE.isLoadFinished()) {
         throw new IllegalStateException("HostModel is not loaded yet");
      } else if (!intent.hasExtra("_id")) {
         this.log("handleAlarmIntent(), alarm intent has NO alarm instance id");
      } else {
         long instanceId = intent.getLongExtra("_id", -1L);
         this.startAlarm(instanceId);
      }
   }

   public void handleAlarmInstance(AlarmInstance alarmInstance) {
      if (!AppHost.INSTANCE.isLoadFinished()) {
         throw new IllegalStateException("HostModel is not loaded yet");
      } else {
         this.startAlarm(alarmInstance.id);
      }
   }
}
