/*
 * Keeps named text options in one SQL table through a SqlDelight driver: the companion's schema
 * creates the table, and newInstance wraps a driver in SqlDatabase, which reads and writes rows
 * keyed by name.
 */
package db

import com.squareup.sqldelight.db.SqlDriver

/**
 * The options database: one table of named text values.
 */
interface Database {
    /** The stored value of the option, or null. */
    fun getOption(name: String): String?

    /** Stores the value; null removes the option. */
    fun setOption(name: String, value: String?)

    companion object {
        val schema: SqlDriver.Schema = object : SqlDriver.Schema {
            override val version: Int = 1

            override fun create(driver: SqlDriver) {
                driver.execute(null, "CREATE TABLE IF NOT EXISTS options (name TEXT NOT NULL PRIMARY KEY, value TEXT)", 0)
            }

            override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
            }
        }

        fun newInstance(driver: SqlDriver): Database = SqlDatabase(driver)
    }
}

private class SqlDatabase(private val driver: SqlDriver) : Database {
    override fun getOption(name: String): String? {
        // The name is the primary key, so at most one row comes back; use closes the cursor even
        // on the early return.
        driver.executeQuery(null, "SELECT value FROM options WHERE name = ?", 1) {
            bindString(1, name)
        }.use { cursor ->
            return if (cursor.next()) cursor.getString(0) else null
        }
    }

    override fun setOption(name: String, value: String?) {
        if (value == null) {
            driver.execute(null, "DELETE FROM options WHERE name = ?", 1) {
                bindString(1, name)
            }
            return
        }
        // A name already stored is overwritten, because name is the primary key.
        driver.execute(null, "INSERT OR REPLACE INTO options (name, value) VALUES (?, ?)", 2) {
            bindString(1, name)
            bindString(2, value)
        }
    }
}
