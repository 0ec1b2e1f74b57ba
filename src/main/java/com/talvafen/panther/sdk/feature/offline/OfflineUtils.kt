/*
 * Each call opens its own helper on offline_content.db, runs one statement and closes it again, so
 * no connection outlives a call. Rows are keyed by the content id: saving an id again replaces its
 * row, and deleting and checking use the same key. The playlist screen's offline switch reads this
 * state and changes it.
 */
package com.talvafen.panther.sdk.feature.offline

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson

/**
 * The content kept for offline use, one row per id, in an SQLite database on the device.
 */
object OfflineUtils {
    private const val TABLE = "offline_content"

    /**
     * Built on the application context, so a helper created from a fragment's context does not
     * keep that fragment's context alive.
     */
    private class OfflineDatabase(context: Context) :
        SQLiteOpenHelper(context.applicationContext, "offline_content.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // name, type and content are NOT NULL; the other columns accept null.
            db.execSQL(
                "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY, name TEXT NOT NULL, cover_url TEXT, " +
                    "subtitle TEXT, subtitle2 TEXT, type TEXT NOT NULL, content TEXT NOT NULL, extra TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /** Stores the content, kept as JSON text, under its id; a row already there is replaced. */
    fun saveContentToDB(
        context: Context,
        id: Int,
        name: String,
        coverUrl: String,
        subtitle: String,
        subtitle2: String?,
        type: String,
        content: Any,
        extra: String?,
    ) {
        val values = ContentValues().apply {
            put("id", id)
            put("name", name)
            put("cover_url", coverUrl)
            put("subtitle", subtitle)
            put("subtitle2", subtitle2)
            put("type", type)
            // Gson serializes the object's fields by reflection, so an Album is stored as JSON
            // text, its tracks and mixes included.
            put("content", Gson().toJson(content))
            put("extra", extra)
        }
        OfflineDatabase(context).use {
            // CONFLICT_REPLACE removes the existing row with the same id and inserts the new
            // values, so saving twice leaves one row.
            it.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun deleteContentDB(context: Context, id: Int) {
        OfflineDatabase(context).use { it.writableDatabase.delete(TABLE, "id = ?", arrayOf(id.toString())) }
    }

    fun isContentInDB(context: Context, id: Int): Boolean = OfflineDatabase(context).use {
        // queryNumEntries counts matching rows. The id is bound as a string argument, and because
        // id is the primary key the count is always 0 or 1.
        DatabaseUtils.queryNumEntries(it.readableDatabase, TABLE, "id = ?", arrayOf(id.toString())) > 0
    }
}
