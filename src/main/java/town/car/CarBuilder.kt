/*
 * Supplies street car actors by choosing one candidate at random from a weighted set that is
 * rebuilt on each createActor call. buildCarParts constructs every candidate with its weight
 * before the pick, and createActor casts the chosen one to Car and sets up its depth.
 */
package town.car

import app.random.ActionSequence
import kotlin.random.Random
import rs.core.severe
import galvira.ActorFactory
import galvira.StreetLife
import yo.nativeland.shared.town.car.BoxTruck
import yo.nativeland.shared.town.car.CompactCar
import yo.nativeland.shared.town.car.ContainerTruck
import app.street.actor.CarActor as Car
import yo.nativeland.shared.town.car.DeliveryVan
import yo.nativeland.shared.town.car.PassengerCar
import yo.nativeland.shared.town.car.PickupTruck
import yo.nativeland.shared.town.car.SirenCar

class CarBuilder(welriVex: StreetLife) : ActorFactory(welriVex) {

    override fun createActor(): Car {
        // The pick is cast to Car, so every candidate in the sequence, the pedestrian and scaled
        // actor included, must be a Car.
        val c = buildCarParts().pick() as Car
        if (c.children.isEmpty()) {
            // An empty car is only logged; it is still returned.
            severe("car no children")
        }
        c.initDepth()
        return c
    }

    private fun buildCarParts(): ActionSequence<Any> {
        val c1 = Pair(0.20f, PassengerCar(welriVex))
        val c2 = Pair(0.20f, BoxTruck(welriVex))
        val cSiren = Pair(0.10f, SirenCar(welriVex))
        val cContainerContainer = Pair(0.10f, ContainerTruck(welriVex).apply {
            boxEnabled = true
        })
        val apply4 = Pair(0.20f, CompactCar(welriVex))
        val b = DeliveryVan(welriVex)
        // Each random check turns a feature on with probability one half, so the van is mirrored
        // on about half of the builds.
        if (Random.nextDouble() < 0.5) {
            b.setMirrored(true)
        }
        val c5 = Pair(0.05f, b)
        val m = PickupTruck(welriVex)
        if (Random.nextDouble() < 0.5) {
            m.boxEnabled = true
        }
        val c6 = Pair(0.010f, m)
        val gBox = BoxTruck(welriVex)
        gBox.setMirrored(true)
        gBox.setLoaded(true)
        gBox.getColor().setRange(0.15f, 0.20f)
        val c7 = Pair(0.010f, gBox)

        val pedestrian = createPedestrian()
        val c8 = Pair(0.010f, pedestrian)

        val scaledActor = createScaledActor()
        val c9 = Pair(0.020f, scaledActor)

        return ActionSequence(c1, c2, cSiren, cContainerContainer, apply4, c5, c6, c7, c8, c9)
    }
}
