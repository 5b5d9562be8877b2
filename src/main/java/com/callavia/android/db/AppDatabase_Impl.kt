/*
 * Gives Room the schema and DAOs for the Bookmark and ArticleHistory tables. Room builds a new
 * database with createAllTables, checks the tables it finds with onValidateSchema, and calls
 * onOpen to attach the invalidation tracker. The version and hash, the CREATE statements, the
 * expected columns, and the table lists in the tracker and in clearAllTables all describe the same
 * two tables and must change together.
 */
package com.callavia.android.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.callavia.android.db.dao.ArticleHistoryDao
import com.callavia.android.db.dao.ArticleHistoryDao_Impl
import com.callavia.android.db.dao.BookmarkDao
import com.callavia.android.db.dao.BookmarkDao_Impl

import kotlin.reflect.KClass

/**
 * Room implementation of AppDatabase, written in the form Room's processor generates. Room finds it
 * by name. Schema version 1 has no migrations.
 */
@Suppress("UNCHECKED_CAST")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on first use and then reused, so every bookmarkDao() call returns the same DAO bound to
   * this database.
   */
  private val _bookmarkDao: Lazy<BookmarkDao> = lazy { BookmarkDao_Impl(this) }

  private val _articleHistoryDao: Lazy<ArticleHistoryDao> = lazy { ArticleHistoryDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation, and the hash here is also written into
    // room_master_table, so every copy changes with any schema change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "5b4b601e96cf8bfec8799203a2087833", "5b4b601e96cf8bfec8799203a2087833") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // In Bookmark, id is the non-null TEXT primary key, synced stores the Boolean as a
        // non-null INTEGER, and the other columns are nullable TEXT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Bookmark` (`id` TEXT NOT NULL, `title` TEXT, `date` TEXT, `previewUrl` TEXT, `contentType` TEXT, `mediaUrl` TEXT, `synced` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // ArticleHistory follows the same pattern, with viewedDate as the non-null INTEGER that
        // the history query sorts by.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ArticleHistory` (`id` TEXT NOT NULL, `source` TEXT, `title` TEXT, `assetType` TEXT, `url` TEXT, `thumbnail` TEXT, `viewedDate` INTEGER NOT NULL, `publishedDate` TEXT, `flags` TEXT, PRIMARY KEY(`id`))")
        // This is Room's bookkeeping table, and INSERT OR REPLACE on the next line keeps one row
        // holding the current hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b4b601e96cf8bfec8799203a2087833')")
      }

      // Drops only the two entity tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `Bookmark`")
        connection.execSQL("DROP TABLE IF EXISTS `ArticleHistory`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks the tracker from createInvalidationTracker onto each opened connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // The tables found must have exactly the columns the entities declare.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Each expected Bookmark column gives its name, type, not-null flag, primary key position
        // (1 for id, 0 otherwise), default and origin.
        val _columnsBookmark: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookmark.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        for (_name in listOf("title", "date", "previewUrl", "contentType", "mediaUrl")) {
          _columnsBookmark.put(_name, TableInfo.Column(_name, "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        }
        _columnsBookmark.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The foreign key and index sets are empty, so a table found with either would not match.
        val _infoBookmark = TableInfo("Bookmark", _columnsBookmark, mutableSetOf(), mutableSetOf())
        val _existingBookmark: TableInfo = TableInfo.read(connection, "Bookmark")
        // Any difference in a column's type, nullability or key position fails the open, with a
        // message listing both descriptions.
        if (!_infoBookmark.equals(_existingBookmark)) {
          return RoomOpenDelegate.ValidationResult(false,
              "Bookmark(com.callavia.android.db.model.Bookmark).\n Expected:\n$_infoBookmark\n Found:\n$_existingBookmark")
        }
        // ArticleHistory gets the same checks, and because Bookmark is checked first, a mismatch
        // there is reported before this table is read.
        val _columnsArticleHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsArticleHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        for (_name in listOf("source", "title", "assetType", "url", "thumbnail", "publishedDate", "flags")) {
          _columnsArticleHistory.put(_name, TableInfo.Column(_name, "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        }
        _columnsArticleHistory.put("viewedDate", TableInfo.Column("viewedDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _infoArticleHistory = TableInfo("ArticleHistory", _columnsArticleHistory, mutableSetOf(), mutableSetOf())
        val _existingArticleHistory: TableInfo = TableInfo.read(connection, "ArticleHistory")
        if (!_infoArticleHistory.equals(_existingArticleHistory)) {
          return RoomOpenDelegate.ValidationResult(false,
              "ArticleHistory(com.callavia.android.db.model.ArticleHistory).\n Expected:\n$_infoArticleHistory\n Found:\n$_existingArticleHistory")
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so the tracker watches just the two entity tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Bookmark", "ArticleHistory")
  }

  public override fun clearAllTables() {
    // Empties both tables, and any new entity table must be added to this list and to the
    // tracker's list.
    super.performClear(false, "Bookmark", "ArticleHistory")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BookmarkDao::class, BookmarkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ArticleHistoryDao::class, ArticleHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
      mutableSetOf()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> =
      mutableListOf()

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value

  public override fun articleHistoryDao(): ArticleHistoryDao = _articleHistoryDao.value
}
