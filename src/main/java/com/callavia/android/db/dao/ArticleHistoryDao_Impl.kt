/*
 * Implements ArticleHistoryDao on a Room database by running SQL against the ArticleHistory table.
 * Two adapters are built once in init: they hold the INSERT and UPDATE statements and copy each
 * ArticleHistory field into numbered parameters. insert and update hand entities to those
 * adapters, while the lookup and delete methods prepare their SQL inline. Every method runs
 * synchronously through performBlocking: reads are marked read-only, writes run inside a
 * transaction, and use closes each prepared statement when its block ends. Reads rebuild entities
 * by finding column indices by name and turning SQL NULL back into Kotlin null.
 */
package com.callavia.android.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.callavia.android.db.model.ArticleHistory

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "EXPERIMENTAL_FEATURE_WARNING")
public class ArticleHistoryDao_Impl(
  __db: RoomDatabase,
) : ArticleHistoryDao {
  /**
   * Database that every method passes to performBlocking; it is assigned once in init from the
   * constructor argument.
   */
  private val __db: RoomDatabase

  /**
   * Binds an ArticleHistory into the nine-parameter INSERT; it is created once and reused by every
   * insert call.
   */
  private val __insertAdapterOfArticleHistory: EntityInsertAdapter<ArticleHistory>

  /**
   * Binds an ArticleHistory into the UPDATE, which takes ten parameters because id appears both in
   * SET and in WHERE.
   */
  private val __updateAdapterOfArticleHistory: EntityDeleteOrUpdateAdapter<ArticleHistory>
  init {
    this.__db = __db
    this.__insertAdapterOfArticleHistory = object : EntityInsertAdapter<ArticleHistory>() {
      // OR ABORT makes any constraint violation undo this statement's changes and throw from
      // insert, so a stored row is never silently overwritten.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `ArticleHistory` (`id`,`source`,`title`,`assetType`,`url`,`thumbnail`,`viewedDate`,`publishedDate`,`flags`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 9 follow the column list in createQuery, so adding or reordering
      // a column means changing both together. id and viewedDate are bound directly because they
      // are non-null. Every other field becomes SQL NULL when it is null, since bindText takes a
      // non-null string.
      protected override fun bind(statement: SQLiteStatement, entity: ArticleHistory) {
        statement.bindText(1, entity.id)
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSource)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTitle)
        }
        val _tmpAssetType: String? = entity.assetType
        if (_tmpAssetType == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAssetType)
        }
        val _tmpUrl: String? = entity.url
        if (_tmpUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUrl)
        }
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpThumbnail)
        }
        // viewedDate is stored as an integer, which is the value getAll sorts on.
        statement.bindLong(7, entity.viewedDate)
        val _tmpPublishedDate: String? = entity.publishedDate
        if (_tmpPublishedDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPublishedDate)
        }
        val _tmpFlags: String? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFlags)
        }
      }
    }
    this.__updateAdapterOfArticleHistory = object : EntityDeleteOrUpdateAdapter<ArticleHistory>() {
      // Every column is rewritten, including id, on the row matched by the entity's id. If no row
      // has that id, nothing changes and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `ArticleHistory` SET `id` = ?,`source` = ?,`title` = ?,`assetType` = ?,`url` = ?,`thumbnail` = ?,`viewedDate` = ?,`publishedDate` = ?,`flags` = ? WHERE `id` = ?"

      // Positions 1 to 9 mirror the insert adapter's binding, and position 10 feeds the WHERE
      // clause.
      protected override fun bind(statement: SQLiteStatement, entity: ArticleHistory) {
        statement.bindText(1, entity.id)
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSource)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTitle)
        }
        val _tmpAssetType: String? = entity.assetType
        if (_tmpAssetType == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAssetType)
        }
        val _tmpUrl: String? = entity.url
        if (_tmpUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUrl)
        }
        val _tmpThumbnail: String? = entity.thumbnail
        if (_tmpThumbnail == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpThumbnail)
        }
        statement.bindLong(7, entity.viewedDate)
        val _tmpPublishedDate: String? = entity.publishedDate
        if (_tmpPublishedDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPublishedDate)
        }
        val _tmpFlags: String? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFlags)
        }
        // Binds id a second time for WHERE, so the row is found by the entity's own id. Because
        // SET writes the same id back, update never changes a row's id.
        statement.bindText(10, entity.id)
      }
    }
  }

  /**
   * Blocks the calling thread while the insert runs in a write transaction (read-only false,
   * in-transaction true).
   */
  public override fun insert(articleHistory: ArticleHistory): Unit = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfArticleHistory.insert(_connection, articleHistory)
  }

  /**
   * handle reports how many rows changed, but the Unit return discards that count, so the caller
   * cannot tell whether the id matched a row.
   */
  public override fun update(articleHistory: ArticleHistory): Unit = performBlocking(__db,
      false, true) { _connection ->
    __updateAdapterOfArticleHistory.handle(_connection, articleHistory)
  }

  /**
   * Delegates to _privateGetAll, which lists the largest viewedDate first.
   */
  public override fun getAll(): List<ArticleHistory> = _privateGetAll()

  /**
   * Read-only, with no transaction. EXISTS yields one row holding 0 or 1: a stored id gives 1 and
   * so true, and an absent id gives 0 and false. The else branch returns false if step produces no
   * row.
   */
  public override fun isSaved(id: String): Boolean = performBlocking(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT EXISTS(SELECT * FROM articlehistory WHERE id = ?)"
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

  /**
   * Removes rows whose id equals the argument inside a write transaction; an unknown id deletes
   * nothing and raises no error.
   */
  public override fun delete(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM articlehistory WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Clears the whole table in one write transaction; an already empty table is left as it is.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM articlehistory"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Columns are located by name once, before the loop, so the column order of SELECT * does not
   * matter, and a missing column throws before any row is read. Rows come out newest first, e.g.
   * viewedDate 200 before 100. An empty table yields an empty list.
   */
  private fun _privateGetAll(): List<ArticleHistory> = performBlocking(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM articlehistory ORDER BY viewedDate DESC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfAssetType: Int = getColumnIndexOrThrow(_stmt,
          "assetType")
      val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
      val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt,
          "thumbnail")
      val _columnIndexOfViewedDate: Int = getColumnIndexOrThrow(_stmt,
          "viewedDate")
      val _columnIndexOfPublishedDate: Int = getColumnIndexOrThrow(_stmt,
          "publishedDate")
      val _columnIndexOfFlags: Int = getColumnIndexOrThrow(_stmt, "flags")
      val _result: MutableList<ArticleHistory> = mutableListOf()
      while (_stmt.step()) {
        val _item: ArticleHistory
        val _tmpId: String
        // id is read without an isNull check because the entity declares it non-null.
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpAssetType: String?
        if (_stmt.isNull(_columnIndexOfAssetType)) {
          _tmpAssetType = null
        } else {
          _tmpAssetType = _stmt.getText(_columnIndexOfAssetType)
        }
        val _tmpUrl: String?
        if (_stmt.isNull(_columnIndexOfUrl)) {
          _tmpUrl = null
        } else {
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
        }
        val _tmpThumbnail: String?
        if (_stmt.isNull(_columnIndexOfThumbnail)) {
          _tmpThumbnail = null
        } else {
          _tmpThumbnail = _stmt.getText(_columnIndexOfThumbnail)
        }
        val _tmpViewedDate: Long
        _tmpViewedDate = _stmt.getLong(_columnIndexOfViewedDate)
        val _tmpPublishedDate: String?
        if (_stmt.isNull(_columnIndexOfPublishedDate)) {
          _tmpPublishedDate = null
        } else {
          _tmpPublishedDate = _stmt.getText(_columnIndexOfPublishedDate)
        }
        val _tmpFlags: String?
        if (_stmt.isNull(_columnIndexOfFlags)) {
          _tmpFlags = null
        } else {
          _tmpFlags = _stmt.getText(_columnIndexOfFlags)
        }
        // Arguments are positional and must stay in the ArticleHistory constructor's parameter
        // order.
        _item = ArticleHistory(_tmpId,_tmpSource,_tmpTitle,_tmpAssetType,_tmpUrl,_tmpThumbnail,_tmpViewedDate,_tmpPublishedDate,_tmpFlags)
        _result.add(_item)
      }
      _result
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a String or a Long, so no type converter is
     * involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
