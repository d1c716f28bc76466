/*
 * Keeps transcript sessions and their text lines in a local SQLite database and returns them as
 * JSON. A caller starts a session with begin, which returns a generated id, then uses that id to
 * append lines and change the session's state. latest and batch read back the newest session and
 * pages of its lines. Every public method is synchronized on the store, and append does its read
 * and insert in one transaction, so seq numbers within a session run 0, 1, 2 and so on.
 */
package com.daltelix.lingxi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class RemoteTranscriptStore(context: Context, name: String = "remote_transcripts.db") :
    SQLiteOpenHelper(context, name, null, 1) {
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * SQLite leaves foreign keys off unless a connection enables them. With them on, appending a
     * line for an unknown session id fails in insertOrThrow.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE sessions(id TEXT PRIMARY KEY," +
                "started INTEGER NOT NULL,scene TEXT NOT NULL,state TEXT NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE lines(session TEXT NOT NULL,seq INTEGER NOT NULL," +
                "startMs INTEGER NOT NULL,endMs INTEGER NOT NULL,text TEXT NOT NULL," +
                "PRIMARY KEY(session,seq),FOREIGN KEY(session) REFERENCES sessions(id))"
        )
    }

    @Synchronized
    fun begin(scene: String, at: Long = System.currentTimeMillis()): String {
        val id = UUID.randomUUID().toString()
        writableDatabase.insertOrThrow(
            "sessions",
            null,
            ContentValues().apply {
                put("id", id)
                put("started", at)
                put("scene", scene)
                put("state", "capturing")
            }
        )
        return id
    }

    /**
     * An id that matches no session changes nothing and raises no error. The state string is
     * stored exactly as given.
     */
    @Synchronized
    fun state(id: String, state: String) {
        writableDatabase.update(
            "sessions",
            ContentValues().apply { put("state", state) },
            "id=?",
            arrayOf(id)
        )
    }

    @Synchronized
    fun append(id: String, text: String, endMs: Long) {
        // Blank text is dropped without using up a seq number.
        if (text.isBlank()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A new line continues from where the session's previous line ended.
            var seq = 0
            var startMs = 0L
            db.rawQuery(
                "SELECT seq,endMs FROM lines WHERE session=? ORDER BY seq DESC LIMIT 1",
                arrayOf(id)
            ).use {
                if (it.moveToFirst()) {
                    seq = it.getInt(0) + 1
                    startMs = it.getLong(1)
                }
            }
            db.insertOrThrow(
                "lines",
                null,
                ContentValues().apply {
                    put("session", id)
                    put("seq", seq)
                    put("startMs", startMs)
                    // The clamp keeps each line's span from going negative: if the previous line
                    // ended at 5000 and endMs is 4000, the row is stored as 5000 to 5000.
                    put("endMs", maxOf(startMs, endMs))
                    put("text", text)
                }
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The newest session is the one with the highest rowid, meaning the last one inserted, not the
     * one with the largest started value.
     */
    @Synchronized
    fun latest(): JSONObject? = readableDatabase.rawQuery(
        "SELECT id,started,scene,state FROM sessions ORDER BY rowid DESC LIMIT 1",
        null
    ).use {
        if (!it.moveToFirst()) null
        else JSONObject().put("phoneSessionId", it.getString(0))
            .put("startedAt", it.getLong(1)).put("scene", it.getString(2))
            .put("state", it.getString(3))
    }

    /**
     * Returns at most 50 lines whose seq is greater than after, in seq order. Passing after = -1
     * starts at seq 0, and each later page passes the last seq already received.
     */
    @Synchronized
    fun batch(id: String, after: Int): JSONArray {
        val array = JSONArray()
        readableDatabase.rawQuery(
            "SELECT seq,startMs,endMs,text FROM lines WHERE session=? AND seq>? ORDER BY seq LIMIT 50",
            arrayOf(id, after.toString())
        ).use {
            while (it.moveToNext()) {
                array.put(
                    JSONObject().put("seq", it.getInt(0)).put("startMs", it.getLong(1))
                        .put("endMs", it.getLong(2)).put("text", it.getString(3))
                )
            }
        }
        return array
    }

    /**
     * The schema is still at version 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit
}
