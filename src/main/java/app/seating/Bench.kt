/*
 * Keeps a fixed-size list of seats for a landscape part and hands them out to men. assignSeat
 * picks a seat index, and occupySeat fills it, sets its x from screenXRange and hooks the man's
 * disposal so releaseSeat frees the seat. startSitting then runs a SittingBehavior on the seated
 * man. isAvailableForSeating gates seating on disposal and, while checkPath is on, on the weather.
 * seatListener is the hook SittingBehavior calls when its script finishes uncancelled.
 */
package app.seating

import app.random.RandomSource
import app.util.FloatRange
import man.script.Man
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import seasons.SnowLandscapePart

open class Bench(name: String, scale: Float, count: Int): SnowLandscapePart(name, scale) {

    var seatListener: SeatListener? = null
    var worldZ = 0f
    var worldY = 0f
    /**
     * Must be set through setSeatRange before any occupySeat call; as a lateinit property it
     * throws until then.
     */
    lateinit var screenXRange: FloatRange

    /** A garden bench's front and back lines: its y and z, as a street bench's. */
    var frontY by ::worldY
    var backY by ::worldZ

    fun setSeatRange(range: FloatRange) {
        screenXRange = range
    }
    var seatSpacing = 0.5f
    /**
     * Lowest feels-like temperature at which hasClearWalkway still passes: -20 fails, while -15
     * passes.
     */
    private var minX = -15f
    var checkPath = true
    /** The bench's own scale and whether men sit on both of its sides, as StationLandscape's street sets them; nothing shown reads them (README). */
    private var benchScale = 1f
    private var doubleSided = true

    fun setScale(value: Float) {
        benchScale = value
    }

    fun setDoubleSided(value: Boolean) {
        doubleSided = value
    }

    val seats = ArrayList<Seat>(count)
    val seatCount: Int
        get() = seats.size

    init {
        for (i in 0..<count) {
          seats.add(i, Seat(this))
        }
    }

    /**
     * Fires when a seated man is disposed and frees his seat; it throws if no seat holds that
     * exact man.
     */
    private val disposeListener = ChangeListener<ActorEvent> {
        val man = (it as ActorEvent).actor as Man
        val seat = findSeatOfMan(man)?: throw IllegalStateException("seat not found for man")
        releaseSeat(seat)
    }

    private fun countOccupiedSeats(): Int {
        var count = 0
        for (i in seats.indices) {
            if (seats[i].isOccupied) count++
        }
        return count
    }

    private fun findSeatOfMan(man: Man): Seat? {
        for (i in seats.indices) {
            if (seats[i].man === man) return seats[i]
        }
        return null
    }

    private fun hasClearWalkway(): Boolean {
        var weather = context.weather
        var temp = weather.feelsLike.value
        var precip = weather.sky.precipitation
        return !precip.isRain() && !precip.isHail() && temp >= minX
    }

    fun releaseSeats() {
        for (i in seats.indices) {
            var seat = seats[i]
            if (seat.isOccupied) releaseSeat(seat)
        }
        // Empties the list after freeing the seats, so later assignSeat calls find zero seats, log
        // severe and return null.
        seats.clear()
    }

    fun startSitting(seat: Seat) {
        val d = SittingBehavior(this, seat)
        checkNotNull(seat.man).runScript(d)
    }

    fun hasOccupiedSeat(): Boolean {
        val occupiedSeatCount = countOccupiedSeats()
        // True when fewer seats are taken than exist, that is, when at least one seat is free;
        // with no seats it is false.
        return seats.size != occupiedSeatCount
    }

    fun isAvailableForSeating(): Boolean {
        return !disposed && (!checkPath || hasClearWalkway())
    }

    fun releaseSeat(seat: Seat) {
        val man = checkNotNull(seat.man)
        man.onDisposed.remove(disposeListener)
        seat.reserved = false
        seat.man = null
    }

    /**
     * Assign seat to the man. Return null if the bench is disposed or the
     * chosen seat is occupied
     */
    fun assignSeat(man: Man): Seat? {
        if (disposed)
            return null
        if (seats.size == 1) {
            return occupySeat(man, 0)
        } else if (seats.size == 2) {
            // With both seats free, a coin flip picks the side. Otherwise it takes seat 1 if seat
            // 0 is taken, else seat 0, and occupySeat returns null when both are taken.
            if (countOccupiedSeats() == 0) {
                val i = if (RandomSource.Default.nextFloat() < 0.5) 0 else 1
                return occupySeat(man, i)
            } else {
                val i = if (seats[0].isOccupied) 1 else 0
                return occupySeat(man, i)
            }
        }
        severe("Unexpected seat count, value=" + seats.size)
        return null
    }

    fun occupySeat(man: Man, i: Int): Seat? {
        val seat = seats[i]
        if (seat.isOccupied) return null
        seat.man = man
        man.onDisposed.add(disposeListener)
        // A single seat sits at the range center, and two seats sit at its min and max ends; any
        // other count leaves x at 0.
        if (seats.size == 1) seat.worldX = screenXRange.center
        if (seats.size == 2) {
            if (i == 0) {
                seat.worldX = screenXRange.min
            } else {
                seat.worldX = screenXRange.max
            }
        }
        return seat
    }

    /** The chance that each seat is taken when the street fills (ManPopulator); shown nowhere, so none is (README). */
    open fun sitChance(): Float = 0f

    interface SeatListener {
        fun onSeatAssigned(seat: Seat, man: Man)
    }
}
