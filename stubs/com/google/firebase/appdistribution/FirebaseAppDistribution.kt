// Stand-in for Firebase App Distribution (tester builds' in-app updates), which no registry serves
// here. There is no distribution server, so a check finds no new release: it succeeds at once and
// reports no progress. Only the members the app calls.
package com.google.firebase.appdistribution

class FirebaseAppDistribution private constructor() {
    fun updateIfNewReleaseAvailable(): UpdateTask = UpdateTask()

    companion object {
        private val instance = FirebaseAppDistribution()

        @JvmStatic
        fun getInstance(): FirebaseAppDistribution = instance
    }
}

/** An update check that has already finished with no new release. */
class UpdateTask internal constructor() {
    fun addOnProgressListener(listener: (UpdateProgress) -> Unit): UpdateTask = this

    fun addOnSuccessListener(listener: (Void?) -> Unit): UpdateTask {
        listener(null)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): UpdateTask = this
}

class UpdateProgress

class FirebaseAppDistributionException(message: String, private val status: Status) : Exception(message) {
    fun getErrorCode(): Status = status

    enum class Status { NOT_IMPLEMENTED }
}
