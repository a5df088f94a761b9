/*
 * Builds an Android SQLite driver for a schema and database file name using YoModel's context.
 */
package yo.lib.mp.model.database

import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import yo.lib.mp.model.YoModel

class SqlDelightDriverFactory {
    fun createDriver(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return AndroidSqliteDriver(schema, YoModel.getContext(), dbName)
    }
}
