/*
 * Implements BookmarkDao on a Room database by running SQL against the Bookmark table, including a
 * flag that marks each bookmark as synced or not. Two adapters are created in init: they bind a
 * Bookmark into the INSERT and UPDATE statements, which insert and update use. The query and
 * delete methods prepare their SQL inline. Each method blocks through performBlocking, with reads
 * marked read-only and writes wrapped in a transaction, and use closes each statement. The synced
 * flag is stored as integer 1 or 0 and turned back into a Boolean on read, which is what lets
 * getUnsynced filter with synced = 0.
 */
package com.callavia.android.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.callavia.android.db.model.Bookmark

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "EXPERIMENTAL_FEATURE_WARNING")
public class BookmarkDao_Impl(
  __db: RoomDatabase,
) : BookmarkDao {
  /**
   * Database handed to performBlocking by every method; it is assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Seven-parameter INSERT binder that insert reuses on each call.
   */
  private val __insertAdapterOfBookmark: EntityInsertAdapter<Bookmark>

  /**
   * UPDATE binder with eight parameters: seven SET values plus the id for WHERE.
   */
  private val __updateAdapterOfBookmark: EntityDeleteOrUpdateAdapter<Bookmark>
  init {
    this.__db = __db
    this.__insertAdapterOfBookmark = object : EntityInsertAdapter<Bookmark>() {
      // OR ABORT turns any constraint violation into an exception from insert after undoing this
      // statement, rather than overwriting a stored row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `Bookmark` (`id`,`title`,`date`,`previewUrl`,`contentType`,`mediaUrl`,`synced`) VALUES (?,?,?,?,?,?,?)"

      // Parameter numbers follow the column list in createQuery, so the two must change together.
      // Nullable text fields become SQL NULL when they are null, while id is bound straight
      // because it is non-null.
      protected override fun bind(statement: SQLiteStatement, entity: Bookmark) {
        statement.bindText(1, entity.id)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        val _tmpDate: String? = entity.date
        if (_tmpDate == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDate)
        }
        val _tmpPreviewUrl: String? = entity.previewUrl
        if (_tmpPreviewUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPreviewUrl)
        }
        val _tmpContentType: String? = entity.contentType
        if (_tmpContentType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpContentType)
        }
        val _tmpMediaUrl: String? = entity.mediaUrl
        if (_tmpMediaUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMediaUrl)
        }
        // The Boolean is stored as an integer: true becomes 1 and false becomes 0, which is the
        // value getUnsynced filters on.
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__updateAdapterOfBookmark = object : EntityDeleteOrUpdateAdapter<Bookmark>() {
      // Rewrites all columns of the row whose id equals the entity's id. If no row matches, zero
      // rows change and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Bookmark` SET `id` = ?,`title` = ?,`date` = ?,`previewUrl` = ?,`contentType` = ?,`mediaUrl` = ?,`synced` = ? WHERE `id` = ?"

      // Positions 1 to 7 use the same bindings as the insert adapter, then position 8 takes the id
      // again for WHERE.
      protected override fun bind(statement: SQLiteStatement, entity: Bookmark) {
        statement.bindText(1, entity.id)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        val _tmpDate: String? = entity.date
        if (_tmpDate == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDate)
        }
        val _tmpPreviewUrl: String? = entity.previewUrl
        if (_tmpPreviewUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPreviewUrl)
        }
        val _tmpContentType: String? = entity.contentType
        if (_tmpContentType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpContentType)
        }
        val _tmpMediaUrl: String? = entity.mediaUrl
        if (_tmpMediaUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMediaUrl)
        }
        // Saving synced = true here stores 1, so the row no longer matches the synced = 0 filter
        // in getUnsynced.
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.id)
      }
    }
  }

  /**
   * Blocks the calling thread while the insert runs inside a write transaction.
   */
  public override fun insert(bookmark: Bookmark): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfBookmark.insert(_connection, bookmark)
  }

  /**
   * The changed-row count from handle is dropped, so updating an id with no row passes without any
   * signal.
   */
  public override fun update(bookmark: Bookmark): Unit = performBlocking(__db, false, true) {
      _connection ->
    __updateAdapterOfBookmark.handle(_connection, bookmark)
  }

  /**
   * Returns every row. The query has no ORDER BY, so SQL guarantees no particular row order.
   */
  public override fun getAll(): List<Bookmark> = _privateGetAll()

  /**
   * Returns only the rows whose synced column holds 0.
   */
  public override fun getUnsynced(): List<Bookmark> = _privateGetUnsynced()

  /**
   * Read-only lookup. EXISTS produces one row of 0 or 1, so a stored id gives 1 and therefore
   * true. The else branch returns false if step finds no row.
   */
  public override fun isBookmarked(id: String): Boolean = performBlocking(__db, true, false)
      { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT * FROM bookmark WHERE id = ?)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _result: Boolean
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      _result
    }
  }

  public override fun delete(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM bookmark WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Column indices are found by name once, so the column order of SELECT * does not matter, and a
   * missing column throws before the first row is read. NULL text columns map to null, and an
   * empty table returns an empty list.
   */
  private fun _privateGetAll(): List<Bookmark> = performBlocking(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM bookmark"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
      val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt,
          "previewUrl")
      val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt,
          "contentType")
      val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
      val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
      val _result: MutableList<Bookmark> = mutableListOf()
      while (_stmt.step()) {
        val _item: Bookmark
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpDate: String?
        if (_stmt.isNull(_columnIndexOfDate)) {
          _tmpDate = null
        } else {
          _tmpDate = _stmt.getText(_columnIndexOfDate)
        }
        val _tmpPreviewUrl: String?
        if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null
        } else {
          _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
        }
        val _tmpContentType: String?
        if (_stmt.isNull(_columnIndexOfContentType)) {
          _tmpContentType = null
        } else {
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
        }
        val _tmpMediaUrl: String?
        if (_stmt.isNull(_columnIndexOfMediaUrl)) {
          _tmpMediaUrl = null
        } else {
          _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
        }
        val _tmpSynced: Boolean
        val _tmp: Int
        // Any non-zero integer reads as true and only 0 reads as false; for example, a stored 1
        // gives true.
        _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
        _tmpSynced = _tmp != 0
        // Constructor arguments are positional and must match the parameter order of Bookmark.
        _item = Bookmark(_tmpId,_tmpTitle,_tmpDate,_tmpPreviewUrl,_tmpContentType,_tmpMediaUrl,_tmpSynced)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * The row mapping here copies _privateGetAll column for column, so any change to the Bookmark
   * columns has to be made in both loops.
   */
  private fun _privateGetUnsynced(): List<Bookmark> = performBlocking(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM bookmark WHERE synced = 0"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
      val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt,
          "previewUrl")
      val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt,
          "contentType")
      val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
      val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
      val _result: MutableList<Bookmark> = mutableListOf()
      while (_stmt.step()) {
        val _item: Bookmark
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpDate: String?
        if (_stmt.isNull(_columnIndexOfDate)) {
          _tmpDate = null
        } else {
          _tmpDate = _stmt.getText(_columnIndexOfDate)
        }
        val _tmpPreviewUrl: String?
        if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null
        } else {
          _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
        }
        val _tmpContentType: String?
        if (_stmt.isNull(_columnIndexOfContentType)) {
          _tmpContentType = null
        } else {
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
        }
        val _tmpMediaUrl: String?
        if (_stmt.isNull(_columnIndexOfMediaUrl)) {
          _tmpMediaUrl = null
        } else {
          _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
        }
        val _tmpSynced: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
        // Every row returned here ends up with synced false, since the query admits only rows
        // storing 0.
        _tmpSynced = _tmp != 0
        _item = Bookmark(_tmpId,_tmpTitle,_tmpDate,_tmpPreviewUrl,_tmpContentType,_tmpMediaUrl,_tmpSynced)
        _result.add(_item)
      }
      _result
    }
  }

  public companion object {
    /**
     * Empty because every field is a String or a Boolean stored as an integer, and neither needs a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
