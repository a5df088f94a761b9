/*
 * Lazily opens one shared options.db database on first access to db.
 */
package yo.lib.mp.model.database

import db.Database

object MpOptionsDatabaseAccess {
    val db: Database by lazy {
        val driver = SqlDelightDriverFactory().createDriver(Database.schema, "options.db")
        Database.newInstance(driver)
    }
}
