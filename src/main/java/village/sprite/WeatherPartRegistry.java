/*
 * Looks up per-direction offset vectors in two nested maps, one for current weather parts and one
 * for forecast parts, both set from outside and null until set. CompassHelper splits a direction
 * into an axis orientation, which keys the outer map, and a direction category, which keys the
 * inner map holding a LegPair. The chosen leg is combined through componentMultiply with that
 * direction's vector.
 */
package village.sprite;

import app.animation.LegPair;
import app.arena.CompassHelper;
import app.geometry.Vec2;

import java.util.Map;

public final class WeatherPartRegistry extends ActorSettings {
    private Map currentMap;
    private Map forecastMap;

    public final Vec2 getCurrentPart(int direction, int index) {
        CompassHelper compassHelper = CompassHelper.INSTANCE;
        CompassHelper.AxisOrientation axisOrientation = compassHelper.getAxisOrientation(direction);
        CompassHelper.DirectionCategory directionCategory = compassHelper.getDirectionCategory(direction);
        Map map = this.currentMap;
        // Null comes back at any missing step: no map set, no inner map for the orientation, no
        // LegPair for the category, or, below, no leg at the index.
        LegPair legPair = (map == null || (map = (Map) map.get(axisOrientation)) == null) ? null : (LegPair) map.get(directionCategory);
        if (legPair != null) {
            Vec2 vec2 = (Vec2) legPair.getLeg(index);
            if (vec2 != null) {
                return vec2.componentMultiply(compassHelper.getDirectionVector(direction));
            }
        }
        return null;
    }

    public final Vec2 getForecastPart(int direction, int index) {
        CompassHelper compassHelper = CompassHelper.INSTANCE;
        CompassHelper.AxisOrientation axisOrientation = compassHelper.getAxisOrientation(direction);
        CompassHelper.DirectionCategory directionCategory = compassHelper.getDirectionCategory(direction);
        Map map = this.forecastMap;
        // Same lookup as getCurrentPart against forecastMap; its values must also be inner maps of
        // LegPair, or the casts throw ClassCastException.
        LegPair legPair = (map == null || (map = (Map) map.get(axisOrientation)) == null) ? null : (LegPair) map.get(directionCategory);
        if (legPair != null) {
            Vec2 vec2 = (Vec2) legPair.getLeg(index);
            if (vec2 != null) {
                return vec2.componentMultiply(compassHelper.getDirectionVector(direction));
            }
        }
        return null;
    }

    public final Map getCurrentMap() {
        return this.currentMap;
    }

    public final Map getForecastMap() {
        return this.forecastMap;
    }

    /**
     * The map is stored as given, so later changes to it show up in lookups.
     */
    public final void setCurrentMap(Map map) {
        this.currentMap = map;
    }

    public final void setForecastMap(Map map) {
        this.forecastMap = map;
    }
}
