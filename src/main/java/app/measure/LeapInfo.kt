/*
 * Holds the three integers and three strings of one temperature-leap notice. Each is read and
 * replaced through a plain getter and setter with no checks, and every value defaults to 0 or an
 * empty string.
 */
package app.measure

class LeapInfo(currentTemp: Int = 0, referenceTemp: Int = 0, timestamp: Int = 0, topText: String = "", bottomText: String = "", timeText: String = "") {
    private var currentTemp: Int = currentTemp
    private var referenceTemp: Int = referenceTemp
    private var timestamp: Int = timestamp
    private var topText: String = topText
    private var bottomText: String = bottomText
    private var timeText: String = timeText

    fun getBottomText(): String {
        return bottomText
    }

    fun getReferenceTemp(): Int {
        return referenceTemp
    }

    fun getTimestamp(): Int {
        return timestamp
    }

    fun getCurrentTemp(): Int {
        return currentTemp
    }

    fun getTimeText(): String {
        return timeText
    }

    fun getTopText(): String {
        return topText
    }

    fun setBottomText(value: String) {
        bottomText = value
    }

    fun setReferenceTemp(value: Int) {
        referenceTemp = value
    }

    fun setTimestamp(value: Int) {
        timestamp = value
    }

    fun setCurrentTemp(value: Int) {
        currentTemp = value
    }

    fun setTimeText(value: String) {
        timeText = value
    }

    fun setTopText(value: String) {
        topText = value
    }

    override fun toString(): String {
        // Only the two texts are printed, so the integers and timeText stay out of logs; an
        // instance with no values set prints "top=, bottom=".
        return "top=$topText, bottom=$bottomText"
    }
}
