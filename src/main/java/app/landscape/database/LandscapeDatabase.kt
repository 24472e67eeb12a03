/*
 * Schema either builds the version-14 tables in one pass with create, or brings an older database
 * forward with migrate. migrate runs the numbered steps in migrateInternal and calls any
 * AfterVersion callbacks once their version is reached. The database class extends TransacterImpl
 * over the same driver and exposes query wrappers that are all built on that driver. Callers
 * obtain it through the createDatabase and getSchema extensions on KClass<Database>.
 */
package app.landscape.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.storage.AppdataFilesQueries
import app.storage.Database
import app.storage.JsonMapQueries
import app.storage.LandscapeGroupQueries
import app.storage.LandscapeQueries
import app.storage.LandscapeShowcaseQueries
import app.storage.LocationQueries

/**
 * The one driver passed in backs TransacterImpl and every query property below.
 */
internal class LandscapeDatabase(
  driver: SqlDriver
) : TransacterImpl(driver), Database {

    public object Schema : SqlSchema<QueryResult.Value<Unit>> {
        /**
         * Applies every step k with oldVersion <= k < newVersion in ascending order, where step k
         * upgrades a version-k database to k+1. For example, oldVersion 5 and newVersion 8 run
         * steps 5, 6 and 7, which add the trial columns, trial_timestamp, like_status and
         * server_json. They stop before views_json in step 8. When oldVersion >= newVersion, no
         * step matches and nothing runs.
         */
        private fun migrateInternal(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
        ): QueryResult.Value<Unit> {
            // Step 1 uses plain CREATE TABLE and CREATE INDEX. Running it against a database that
            // already has these tables or indexes therefore makes SQLite raise an error rather
            // than skip them.
            if (oldVersion <= 1 && newVersion > 1) {
                driver.execute(
                    identifier = null,
                    sql = """
                      CREATE TABLE landscape_showcase (
                        id INTEGER NOT NULL,
                        timestamp TEXT NOT NULL,
                        group_count INTEGER NOT NULL,
                        is_first_load INTEGER NOT NULL,
                        version_check_timestamp INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                      )
                      """.trimIndent(),
                    parameters = 0,
                )
                // landscape_group references landscape_showcase, which is created just above. When
                // foreign keys are enforced, deleting a showcase row also deletes its groups
                // through ON DELETE CASCADE.
                driver.execute(
                    identifier = null,
                    sql = """
                      CREATE TABLE landscape_group (
                        id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                        group_id INTEGER NOT NULL,
                        showcase_id INTEGER NOT NULL,
                        server_json TEXT NOT NULL,
                        local_json TEXT NOT NULL,
                        FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) ON DELETE CASCADE
                      )
                      """.trimIndent(),
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = "CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)",
                    parameters = 0,
                )
                // The unique index keeps group_id distinct across all rows, so inserting a second
                // row with the same group_id fails.
                driver.execute(
                    identifier = null,
                    sql = "CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)",
                    parameters = 0,
                )
            }
            // IF NOT EXISTS lets this step pass over a landscape table that is already present
            // instead of failing; the existing table is left as it is.
            if (oldVersion <= 2 && newVersion > 2) {
                driver.execute(
                  identifier = null,
                  sql = """
                    CREATE TABLE IF NOT EXISTS landscape (
                      landscape_id TEXT NOT NULL,
                      is_new INTEGER NOT NULL,
                      is_notified INTEGER NOT NULL,
                      is_reload_pending INTEGER NOT NULL,
                      timestamp INTEGER NOT NULL,
                      portrait_info TEXT,
                      landscape_info TEXT,
                      files_expiration_gmt INTEGER NOT NULL,
                      PRIMARY KEY(landscape_id)
                    )
                    """.trimIndent(),
                  parameters = 0,
                )
            }
            // appdata_files is keyed by file_path, and its expiration_gmt is stored as TEXT,
            // whereas landscape.files_expiration_gmt is an INTEGER.
            if (oldVersion <= 3 && newVersion > 3) {
                driver.execute(
                    identifier = null,
                    sql = """
                      CREATE TABLE IF NOT EXISTS appdata_files (
                        file_path TEXT NOT NULL,
                        expiration_gmt TEXT NOT NULL,
                        PRIMARY KEY(file_path)
                      )
                      """.trimIndent(),
                    parameters = 0,
                )
                // Unlike the table above, this index has no IF NOT EXISTS, so the step fails if
                // index_appdata_files_file_path already exists.
                driver.execute(
                    identifier = null,
                    sql = "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)",
                    parameters = 0,
                )
            }
            if (oldVersion <= 4 && newVersion > 4) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape_showcase ADD COLUMN server_json TEXT",
                    parameters = 0,
                )
            }
            // SQLite only accepts a NOT NULL column in ALTER TABLE ADD COLUMN when it has a
            // non-null default. Existing rows take that default, so every landscape row present at
            // this point starts with trial_days_counter 3 and is_trial_day_notification_pending 0.
            if (oldVersion <= 5 && newVersion > 5) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3",
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0",
                    parameters = 0,
                )
            }
            if (oldVersion <= 6 && newVersion > 6) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0",
                    parameters = 0,
                )
            }
            // Two columns are added in one step: like_status reads 0 for existing rows, and the
            // nullable server_json reads NULL.
            if (oldVersion <= 7 && newVersion > 7) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0",
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN server_json TEXT",
                    parameters = 0,
                )
            }
            if (oldVersion <= 8 && newVersion > 8) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN views_json TEXT",
                    parameters = 0,
                )
            }
            // json_map is an id-to-json store. As in step 3, its index is created without IF NOT
            // EXISTS.
            if (oldVersion <= 9 && newVersion > 9) {
                driver.execute(
                    identifier = null,
                    sql = """
                      CREATE TABLE json_map (
                          id TEXT NOT NULL,
                          json TEXT NOT NULL,
                          PRIMARY KEY(id)
                      )
                      """.trimIndent(),
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)",
                    parameters = 0,
                )
            }
            // Step 10 adds the nullable custom_json. Steps 11 and 12 below each add a NOT NULL
            // column defaulting to 0, so rows present before them read 0 until they are written.
            if (oldVersion <= 10 && newVersion > 10) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN custom_json TEXT",
                    parameters = 0,
                )
            }
            if (oldVersion <= 11 && newVersion > 11) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN is_rewarded_trial INTEGER NOT NULL DEFAULT 0",
                    parameters = 0,
                )
            }
            if (oldVersion <= 12 && newVersion > 12) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN open_counter INTEGER NOT NULL DEFAULT 0",
                    parameters = 0,
                )
            }
            // Step 13 lifts the database to version 14, the current version. It adds
            // server_version_check_timestamp and creates location and its index, both guarded by
            // IF NOT EXISTS, so a database that already has them passes through.
            if (oldVersion <= 13 && newVersion > 13) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE landscape ADD COLUMN server_version_check_timestamp INTEGER NOT NULL DEFAULT 0",
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = """
                      CREATE TABLE IF NOT EXISTS location (
                          locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
                          json TEXT NOT NULL
                      )
                      """.trimIndent(),
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = "CREATE UNIQUE INDEX IF NOT EXISTS index_location_locationId ON location(locationId)",
                    parameters = 0,
                )
            }
            return QueryResult.Unit
        }

        /**
         * Builds the version-14 layout directly for an empty database without calling
         * migrateInternal. A fresh database and a migrated one therefore match only where a column
         * is declared both here and in a migration step.
         */
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(
                identifier = null,
                sql = """
                  CREATE TABLE appdata_files (
                      file_path TEXT NOT NULL,
                      expiration_gmt TEXT NOT NULL,
                      PRIMARY KEY(file_path)
                  )
                  """.trimIndent(),
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = """
                  CREATE TABLE json_map (
                      id TEXT NOT NULL,
                      json TEXT NOT NULL,
                      PRIMARY KEY(id)
                  )
                  """.trimIndent(),
                parameters = 0,
            )
            // landscape lists in one statement the columns that steps 2 through 13 add one at a
            // time. Here the added NOT NULL columns carry none of the DEFAULT values used in the
            // ALTER statements, so every insert must supply them.
            driver.execute(
                identifier = null,
                sql = """
                  CREATE TABLE landscape (
                      landscape_id TEXT NOT NULL UNIQUE PRIMARY KEY,
                      is_new INTEGER NOT NULL,
                      is_notified INTEGER NOT NULL,
                      like_status INTEGER NOT NULL,
                      is_reload_pending INTEGER NOT NULL,
                      timestamp INTEGER,
                      portrait_info TEXT,
                      landscape_info TEXT,
                      files_expiration_gmt INTEGER NOT NULL,
                      trial_days_counter INTEGER NOT NULL,
                      is_trial_day_notification_pending INTEGER NOT NULL,
                      trial_timestamp INTEGER NOT NULL,
                      server_json TEXT,
                      views_json TEXT,
                      custom_json TEXT,
                      is_rewarded_trial INTEGER NOT NULL,
                      open_counter INTEGER NOT NULL,
                      server_version_check_timestamp INTEGER NOT NULL
                  )
                  """.trimIndent(),
                parameters = 0,
            )
            // landscape_group is created before landscape_showcase, which it references. SQLite
            // resolves foreign key targets when constraints are checked, not at CREATE TABLE, so
            // this order is accepted.
            driver.execute(
                identifier = null,
                sql = """
                  CREATE TABLE landscape_group (
                  -- Required to keep the order of the groups
                      id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                      group_id INTEGER NOT NULL,
                  -- Deprecated
                      showcase_id INTEGER NOT NULL,
                  -- Deprecated, look for group server_json in LandscpaeShowcase.server_json
                      server_json TEXT NOT NULL,
                      local_json TEXT NOT NULL,

                  -- Deprecated
                      FOREIGN KEY(showcase_id) REFERENCES landscape_showcase(id) ON UPDATE NO ACTION ON DELETE CASCADE
                  )
                  """.trimIndent(),
                parameters = 0,
            )
            // server_json is already part of landscape_showcase here, matching the column that
            // step 4 adds with ALTER TABLE.
            driver.execute(
                identifier = null,
                sql = """
                  CREATE TABLE landscape_showcase (
                      id INTEGER NOT NULL,
                      timestamp TEXT NOT NULL,
                      group_count INTEGER NOT NULL,
                      is_first_load INTEGER NOT NULL,
                      version_check_timestamp INTEGER NOT NULL,
                      server_json TEXT, PRIMARY KEY(id)
                  )
                  """.trimIndent(),
                parameters = 0,
            )
            // location is created here and also by the step to version 14 in migrateInternal, so a
            // migrated database has this table too.
            driver.execute(
                identifier = null,
                sql = """
                  CREATE TABLE location (
                      locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
                      json TEXT NOT NULL
                  )
                  """.trimIndent(),
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files(file_path)",
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)",
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = "CREATE INDEX idx_showcase_id ON landscape_group(showcase_id)",
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = "CREATE UNIQUE INDEX idx_group_id ON landscape_group(group_id)",
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = "CREATE UNIQUE INDEX index_location_locationId ON location(locationId)",
                parameters = 0,
            )
            return QueryResult.Unit
        }

        /**
         * Runs migrateInternal in segments, split at each AfterVersion callback whose afterVersion
         * lies in oldVersion until newVersion, and calls each callback in ascending order. For
         * example, oldVersion 3, newVersion 14 and one callback at 6 give migrateInternal(3, 7),
         * then the callback, then migrateInternal(7, 14). A callback at 2 or at 14 is dropped by
         * the filter.
         */
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion
        ): QueryResult.Value<Unit> {
            var lastVersion = oldVersion
            // Two callbacks with the same afterVersion both run. The second follows a
            // migrateInternal call from that version to itself, which executes no step.
            callbacks.filter { it.afterVersion in oldVersion until newVersion }
                .sortedBy { it.afterVersion }
                .forEach { callback ->
                    migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
                    // The callback runs once the schema has reached afterVersion + 1, so it sees
                    // everything that the steps up to afterVersion created.
                    callback.block(driver)
                    lastVersion = callback.afterVersion + 1
                }
            // This covers the versions after the last callback. When a callback sits at newVersion
            // - 1, lastVersion already equals newVersion and this call is skipped.
            if (lastVersion < newVersion) {
                migrateInternal(driver, lastVersion, newVersion)
            }
            return QueryResult.Unit
        }

        /**
         * 14 is one past the highest step in migrateInternal (13); it is the version that create
         * builds and that migrate reaches.
         */
        public override val version: Long
            get() = 14
    }

    /**
     * Each query wrapper is built once, when the database is constructed, on the driver passed in.
     * Go by the declared type rather than the property name: statement is an AppdataFilesQueries,
     * landscapeGroupQueries is a JsonMapQueries and showcaseQueries is a LandscapeGroupQueries.
     */
    override val statement: AppdataFilesQueries = AppdataFilesQueries(driver)

    override val landscapeGroupQueries: JsonMapQueries = JsonMapQueries(driver)

    override val landscapeQueries: LandscapeQueries = LandscapeQueries(driver)

    override val showcaseQueries: LandscapeGroupQueries = LandscapeGroupQueries(driver)

    override val landscapeShowcaseQueries: LandscapeShowcaseQueries = LandscapeShowcaseQueries(driver)

    override val locationQueries: LocationQueries = LocationQueries(driver)
}
