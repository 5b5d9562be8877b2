package com.callavia.android.db.dao

import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow as roomGetColumnIndexOrThrow
import androidx.room.util.performBlocking as roomPerformBlocking

// Room's DBUtil and SQLiteStatementUtil are Java names of Kotlin top-level functions, which Kotlin
// code cannot name as classes; the DAO implementations call them through these.

internal object DBUtil {
    fun <R> performBlocking(db: RoomDatabase, isReadOnly: Boolean, inTransaction: Boolean, block: (SQLiteConnection) -> R): R =
        roomPerformBlocking(db, isReadOnly, inTransaction, block)
}

internal object SQLiteStatementUtil {
    fun getColumnIndexOrThrow(stmt: SQLiteStatement, name: String): Int = roomGetColumnIndexOrThrow(stmt, name)
}
