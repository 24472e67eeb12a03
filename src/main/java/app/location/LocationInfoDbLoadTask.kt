/*
 * Reads one location row, plus its city's row when the location names a city, from the local
 * database and adds the parsed LocationInfo objects to LocationRepository. doRun runs the nested
 * LocationJsonLoader synchronously. It then finishes with the loader's error, finishes empty, or
 * posts the repository update to the thread controller. locationInfo carries the result until
 * doAfterFinish clears it.
 */
package app.location

import app.database.DbProvider
import app.cash.sqldelight.TransactionWithoutReturn as DbTransaction
import app.storage.Database
import app.util.Clock
import report.ErrorReporter
import rs.core.RsError
import rs.core.severe
import rs.core.task.ReloadTask

class LocationInfoDbLoadTask(private val locationId: String) : ReloadTask(Clock.mainThread()) {
    var locationInfo: LocationInfo? = null
        private set

    init {
        // Except for the cancelled return, each path ends in an explicit done() or errorFinish(),
        // even the posted one that runs after doRun has returned.
        this.setAutoFinish(false)
    }

    override fun doRun() {
        try {
            val loader = LocationJsonLoader(locationId)
            loader.run()
            // Cancellation is checked only after the database read, and this return finishes the
            // task neither way.
            if (this.isCancelled) {
                return
            }

            // error wins over primaryInfo: a missing or unparsable city leaves primaryInfo set but
            // still fails the task.
            if (loader.error != null) {
                this.errorFinish(loader.error!!)
                return
            }

            val info = loader.primaryInfo
            // No row for this id: the task finishes with locationInfo null, which
            // LocationInfoLoadTask takes as the cue to download instead.
            if (info == null) {
                this.done()
                return
            }

            // Repository writes are deferred through the thread controller, and the task only
            // completes once that posted block runs.
            Clock.threadController().post {
                applyLoadedInfo(loader, info, this)
            }
        } catch (e: Exception) {
            severe(e.stackTraceToString())
            throw e
        }
    }

    private fun applyLoadedInfo(loader: LocationJsonLoader, info: LocationInfo, task: LocationInfoDbLoadTask) {
        val city = loader.cityInfo
        if (city != null) {
            // The city goes in before the location, so the location's parent is already in the
            // repository.
            LocationRepository.add(city)
        }
        LocationRepository.add(info)
        task.locationInfo = info
        task.done()
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        this.locationInfo = null
    }

    override fun doRetry(retry: Boolean) {
        super.doRetry(retry)
    }

    class LocationJsonLoader(private val locationId: String) : Runnable {
        var primaryInfo: LocationInfo? = null
            private set
        var cityInfo: LocationInfo? = null
            private set
        var error: RsError? = null
            private set

        override fun run() {
            val db = DbProvider.database()

            try {
                // A thrown exception rolls the transaction back, which fires onTransactionError
                // and sets error, and is then reported here.
                db.transaction(false) { loadLocation(db, this) }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        private fun loadLocation(db: Database, tx: DbTransaction) {
            tx.afterRollback { onTransactionError() }
            tx.afterCommit { emptyCallback() }

            try {
                val dbLocation = db.locationQueries.selectLocation(locationId).executeAsOneOrNull()
                if (dbLocation == null) {
                    return
                }

                // primaryInfo is assigned before the null check, so a parse failure leaves it null
                // alongside the error.
                val info = LocationInfo.fromJson(dbLocation.json)
                primaryInfo = info
                if (info == null) {
                    error = RsError("error", "Parse location json error")
                    return
                }

                if (info.getServer().hasCity()) {
                    // checkNotNull throws if hasCity() is true but cityId is null, which rolls the
                    // transaction back.
                    val cityId = CityIdResolver.normalize(checkNotNull(info.getServer().cityId))
                    val dbCity = db.locationQueries.selectLocation(cityId).executeAsOneOrNull()
                    if (dbCity == null) {
                        error = RsError("city not found for $cityId")
                    } else {
                        val cityInfo = LocationInfo.fromJson(dbCity.json)
                        info.setParent(cityInfo)
                        this.cityInfo = cityInfo
                        if (cityInfo == null) {
                            error = RsError("error", "Parse json error")
                        }
                    }
                }
            } catch (e: Exception) {
                severe(e.stackTraceToString())
                throw e
            }
        }

        private fun onTransactionError() {
            ErrorReporter.report(IllegalStateException("jsonMap transaction error, LocationInfo was not loaded, id=$locationId."))
            error = RsError("error", "Error")
        }

        private fun emptyCallback() {
        }
    }
}
