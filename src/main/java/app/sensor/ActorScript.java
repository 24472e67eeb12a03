/*
 * Turns accelerometer samples into shake events and a two-angle tilt. While listening,
 * sensorListener is registered on the sensor source's onSample, and each sample goes to
 * processSample. Every sample feeds detectShake, which may fire shakeSignal. Only while active is
 * the sample remapped for display rotation, low-pass filtered, converted to clamped angles and
 * stored in tilt, with tiltSignal fired on a real change. setListening attaches or detaches the
 * listener and resets the filter; setActive picks the sensor delay mode and zeroes tilt when
 * switching off.
 */
package app.sensor;

import app.device.DisplayInfo;
import config.FeatureFlags;
import app.geometry.Vec2;
import app.util.Clock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.core.event.EventDispatcher;

/**
 * Derives tilt angles and shake events from accelerometer samples.
 */
public final class ActorScript {
	private EventDispatcher shakeSignal = new EventDispatcher();
	private EventDispatcher tiltSignal = new EventDispatcher();
	private final SensorSource sensorSource = new SensorSource();
	private boolean listening;
	private long lastSampleTime;
	private final float[] lastSample = new float[3];
	private long lastShakeTime;
	private long lastEventTime;
	private int shakeCount;
	private boolean active;
	private final Vec2 tilt = new Vec2();
	/**
	 * NaN means no filtered value yet, so the first sample after listening starts seeds the filter
	 * unsmoothed.
	 */
	private float smoothedX = Float.NaN;
	private float smoothedY = Float.NaN;
	private final Function1 sensorListener = (samples) -> onSensorSample(this, (float[])samples);

	private static Unit onSensorSample(ActorScript actorScript, float[] samples) {
		return processSample(actorScript, samples);
	}

	private static final Unit processSample(final ActorScript actorScript, float[] samples) {
		if (samples == null) {
			throw new IllegalStateException("Required value was null.");
		}
		actorScript.detectShake(samples);
		if (!actorScript.active) {
			return Unit.INSTANCE;
		}
		float x = samples[0];
		float y = samples[2];

		// Default axes are samples[0] and samples[2]; rotations 1 and 3 take x from samples[1]
		// instead, negated for rotation 1.
		int rotation = DisplayInfo.INSTANCE.getRotation();
		if (rotation == 1) {
			x = -samples[1];
			y = samples[2];
		} else if (rotation == 3) {
			x = samples[1];
			y = samples[2];
		}

		// Gravity in G's.
		float gx = x / 9.8F;
		float gy = y / 9.8F;

		// Apply low pass filter
		if (!Float.isNaN(actorScript.smoothedX)) {
			// Exponential low-pass filter keeping 95% of the old value, e.g. a smoothed 0 and a
			// new 1 G reading give 0.05.
			gx = actorScript.smoothedX * 0.95F + gx * 0.05F;
			gy = actorScript.smoothedY * 0.95F + gy * 0.05F;
		}
		actorScript.smoothedX = gx;
		actorScript.smoothedY = gy;

		// Get the angles.
		float tiltX = (float)Math.asin(-gx);
		// asin returns NaN when the filtered value exceeds 1 G in magnitude, e.g. 1.02 during
		// movement.
		if (Float.isNaN(tiltX)) {
			// Outside the asin range: pick the limit by sign.
			tiltX = gx < 0.0F ? (float)Math.PI / 2F : -(float)Math.PI / 2F;
		}

		if (FeatureFlags.INSTANCE.isTiltBoost()) {
			tiltX *= 2;
		}
		// Doubling can push the angle past ±π/2, so it is clamped back.
		if (Math.abs(tiltX) > Math.PI / 2) {
			tiltX = tiltX > 0.0F ? (float)Math.PI / 2F : -(float)Math.PI / 2F;
		}

		// Limit to ~50 degrees
		float max = 0.87266463F;
		if (tiltX > max) {
			tiltX = max;
		} else if (tiltX < -max) {
			tiltX = -max;
		}
		// Scales [-max, max] onto [-π/2, π/2], e.g. 0.436 (half of max) becomes π/4.
		tiltX = (float)(tiltX / max * Math.PI / 2.0D);

		// Map a 60 degree pitch range starting at ~20 degrees.
		float min = 0.34906584F;
		float range = 1.0471976F;
		float tiltY = (float)Math.asin(gy);
		if (Float.isNaN(tiltY)) {
			tiltY = (float)Math.PI / 2F;
		}
		if (tiltY < min) {
			tiltY = min;
		}
		// With tiltY clamped to at least min, min maps to -π/4 and min+range to +π/4; a NaN asin
		// gives π/2, which maps to about 1.047, since there is no upper clamp.
		tiltY = (float)(((tiltY - min) / range - 0.5D) * Math.PI / 2.0D);

		actorScript.updateTilt(tiltX, tiltY);
		return Unit.INSTANCE;
	}


	private final void updateTilt(float viewAngleY, float viewAngleZ) {
		Clock.threadController().checkThread();
		// Skips changes under 0.01 in x and 0.05 in y; listeners get a null payload and must read
		// getTilt.
		if (Math.abs(this.tilt.getComponents()[0] - viewAngleY) < 0.01F
				&& Math.abs(this.tilt.getComponents()[1] - viewAngleZ) < 0.05F) {
			return;
		}

		this.tilt.getComponents()[0] = viewAngleY;
		this.tilt.getComponents()[1] = viewAngleZ;
		this.tiltSignal.dispatch((Object)null);
	}

	private final void detectShake(float[] samples) {
		long now = Clock.now();

		// Reset the shake count after a quiet period.
		if (now - this.lastShakeTime > 500L) {
			this.shakeCount = 0;
		}

		// Look for intended shakes (shakes meant to trigger an event), but only every 100ms.
		if (now - this.lastSampleTime > 100L) {
			// Change in the summed axes 1 and 2 per elapsed millisecond, scaled by 10000, e.g. a
			// change of 4 over 101 ms gives about 396, which counts.
			float speed = Math.abs(samples[1] + samples[2] - this.lastSample[1] - this.lastSample[2]) / (float)(now - this.lastSampleTime) * 10000;
			if (speed > 350.0F) {
				// 2 times in a row should do...
				++this.shakeCount;
				// Two fast samples, each 500 ms or less after the previous, fire the event, at
				// most once per 1000 ms.
				if (this.shakeCount >= 2 && now - this.lastEventTime > 1000L) {
					this.lastEventTime = now;
					this.shakeCount = 0;
					this.shakeSignal.dispatch((Object)null);
				}

				this.lastShakeTime = now;
			}

			this.lastSampleTime = now;
		}

		// Updated on every sample, so speed compares against the immediately previous sample, not
		// the one at the last 100 ms check.
		this.lastSample[0] = samples[0];
		this.lastSample[1] = samples[1];
		this.lastSample[2] = samples[2];
	}

	public final EventDispatcher getTiltSignal() {
		return this.tiltSignal;
	}

	public final EventDispatcher getShakeSignal() {
		return this.shakeSignal;
	}

	public final Vec2 getTilt() {
		return this.tilt;
	}

	public final void setActive(boolean value) {
		if (this.active == value) {
			return;
		}

		this.active = value;
		if (!this.active) {
			// Zeroing fires tiltSignal if the last tilt was non-zero, so listeners see the reset.
			this.updateTilt(0.0F, 0.0F);
		}

		this.sensorSource.setDelayMode(this.active ? 1 : 2);
	}

	public final void setListening(boolean value) {
		if (this.listening == value) {
			return;
		}
		this.listening = value;
		this.sensorSource.setEnabled(this.listening);

		if (this.listening) {
			// Clearing the filter stops a smoothed value from an earlier listening period from
			// biasing new readings.
			this.smoothedX = Float.NaN;
			this.smoothedY = Float.NaN;
			this.sensorSource.getOnSample().add(this.sensorListener);
		} else {
			this.sensorSource.getOnSample().remove(this.sensorListener);
		}
	}
}
