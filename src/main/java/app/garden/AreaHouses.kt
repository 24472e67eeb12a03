package app.garden

import galvira.StreetLocation
import scene.firstline.FirstLineHouse5
import rs.lib.mp.pixi.DisplayObject
import seasons.SnowLandscapePart

// The garden areas' houses are the first line's houses of the same clip (scene.firstline.FirstLineHouses).
typealias FirstAreaHouse = PlainDoorScene
typealias SecondAreaHouse = GarlandShrubDoorScene
typealias BalloonSkin = GarlandDoorScene
typealias FifthAreaHouse = FirstLineHouse5

/** A step of a man's walk in a garden: a street location. */
typealias ActorSlot = StreetLocation

/** A garden's postbox: its clip, coloured and snowed on as the garden's other pieces. */
class Postbox(name: String, distance: Float) : SnowLandscapePart(name, distance)

/** A clip's colour transform as a property: set copies the values. */
internal var DisplayObject.colorTransform: FloatArray?
    get() = getColorTransform()
    set(value) = setColorTransform(value)
