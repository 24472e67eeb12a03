package yo.nativeland.shared.town.car

import app.palette.PaletteSymbol
import galvira.StreetLife

/**
 * A town street's vehicle (the town's CarBuilder picks one): its symbol is its class name, sized as
 * the palette's vehicles. Whether it is drawn mirrored, loaded or with its box (the truck's cargo) is
 * shown nowhere, so those are kept only; [getColor] is its depth range, as the palette's getRange.
 */
abstract class TownCar(welriVex: StreetLife, symbolName: String) : PaletteSymbol(welriVex, symbolName) {
    var boxEnabled = false

    private var mirrored = false

    private var loaded = false

    fun setMirrored(value: Boolean) {
        mirrored = value
    }

    fun setLoaded(value: Boolean) {
        loaded = value
    }

    fun getColor(): Range = getRange()
}

class PassengerCar(welriVex: StreetLife) : TownCar(welriVex, "PassengerCar")
class BoxTruck(welriVex: StreetLife) : TownCar(welriVex, "BoxTruck")
class SirenCar(welriVex: StreetLife) : TownCar(welriVex, "SirenCar")
class ContainerTruck(welriVex: StreetLife) : TownCar(welriVex, "ContainerTruck")
class CompactCar(welriVex: StreetLife) : TownCar(welriVex, "CompactCar")
class DeliveryVan(welriVex: StreetLife) : TownCar(welriVex, "DeliveryVan")
class PickupTruck(welriVex: StreetLife) : TownCar(welriVex, "PickupTruck")
