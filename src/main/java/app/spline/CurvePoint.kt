/*
 * A curve control point: a Float x and a y of any type.
 */
package app.spline

class CurvePoint(x:Float, y:Any) {
    var x:Float = x
    var y:Any = y
}
