/*
 * Extension functions on KClass<Database> that return the single Schema object and build a
 * LandscapeDatabase over a given driver.
 */
package app.landscape.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.storage.Database
import kotlin.reflect.KClass

public fun KClass<Database>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = LandscapeDatabase.Schema

public fun KClass<Database>.createDatabase(driver: SqlDriver): Database {
    return LandscapeDatabase(driver)
}
