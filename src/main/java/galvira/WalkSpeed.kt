/*
 * Gives a walk-speed factor, used to scale crowd sizes and chances. Unless speed has been
 * assigned, it follows a curve over the hour of day whose points rise from 1/12 at midnight to 1
 * between hours 8 and 9 and again between hours 18 and 19.
 */
package galvira

import app.spline.CurveBase
import app.spline.CurvePoint
import app.thunder.LandscapeContext

public class WalkSpeed(private val landscapeContext: LandscapeContext) {
	/**
	 * NaN means no override; any other assigned value is returned until NaN is assigned again.
	 */
	private var _speed: Float = Float.NaN;

	public var speed: Float
		get() {
			if (!_speed.isNaN()) return _speed;

			val hour = landscapeContext.time.getHour()
			return speedCurve.valueAt(hour.toFloat()) as Float
		}
		public set(value) {
			_speed = value
		}


	companion object {
		private val speedCurve = CurveBase(arrayOf(
				CurvePoint(0.0f, 1.0f / 12f),
				CurvePoint(7.0f, 4f / 12f),
				CurvePoint(8.0f, 1.0f),
				CurvePoint(9.0f, 1.0f),
				CurvePoint(10.0f, 7f / 12f),
				CurvePoint(17.0f, 7f / 12f),
				CurvePoint(18.0f, 1.0f),
				CurvePoint(19.0f, 1.0f),
				CurvePoint(21.0f, 9f / 12f),
				CurvePoint(22.0f, 5f / 12f),
				CurvePoint(23.0f, 2f / 12f)
		))

	}
}
