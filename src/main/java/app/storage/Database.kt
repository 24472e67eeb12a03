/*
 * Declares the database entry point, an interface that inherits transaction support and exposes
 * one query object per property, plus a factory that builds the schema and the database from a SQL
 * driver.
 */
package app.storage

import app.cash.sqldelight.Transacter as DbTransactions
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlSchema
import app.landscape.database.createDatabase
import app.landscape.database.getSchema

interface Database : DbTransactions {
  public val locationQueries: LocationQueries

  public val landscapeGroupQueries: JsonMapQueries

  public val landscapeQueries: LandscapeQueries

  public val landscapeShowcaseQueries: LandscapeShowcaseQueries

  public val showcaseQueries: LandscapeGroupQueries

  public val statement: AppdataFilesQueries

  public companion object Factory {
    /**
     * Both builders delegate to generated extensions on Database::class.
     */
    public fun createSchema(): SqlSchema<QueryResult.Value<Unit>> = Database::class.getSchema()

    public fun createDatabase(driver: app.cash.sqldelight.db.SqlDriver): Database =
        Database::class.createDatabase(driver)
  }
}
