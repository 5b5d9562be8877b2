/*
 * Keeps local bookmark storage in DbUtil in step with the server through BookmarkRepository and
 * exposes the bookmarks, grouped by content type, as LiveData. syncBookmarks runs on the IO
 * dispatcher: it pushes unsynced local bookmarks, pulls the assets of every server list, inserts
 * or updates them locally, marks local rows synced and deletes those the server no longer has,
 * then calls getBookmarkLists. getBookmarkLists builds tabs only for the content types present
 * locally and selects the first one, which fills bookmarks through selectBookmarkList. Progress
 * and failures are reported through isLoading and errorMessage.
 */
package com.callavia.android.sections.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callavia.android.R
import com.callavia.android.db.DbUtil
import com.callavia.android.db.model.Bookmark
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.ContextUtil
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class BookmarkViewModel @Inject constructor(
    private val repository: BookmarkRepository, private val contextUtil: ContextUtil) : ViewModel() {

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading
        get() = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?>
        get() = _errorMessage

    /**
     * Resets the error to null after the UI has shown it, so an observer that subscribes again
     * does not show it twice.
     */
    fun consumeError() {
        _errorMessage.postValue(null)
    }

    /**
     * The content type key of the current tab; selectBookmarkList updates it, and it is "article"
     * until then.
     */
    var typeSelected: String = "article"

    /**
     * Each pair holds a display label and the content type key it filters on.
     */
    private val _lists = MutableLiveData<List<Pair<String, String>>>()
    val lists: LiveData<List<Pair<String, String>>>
        get() = _lists

    private val _bookmarks = MutableLiveData<List<Bookmark>>()
    val bookmarks: LiveData<List<Bookmark>>
        get() = _bookmarks

    fun syncBookmarks() {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this coroutine runs off the main thread.
            isLoading.postValue(true)
            try {
                // sync local changes
                DbUtil.getUnsyncedBookmarks().forEach {
                    repository.saveBookmark(it, UserProfile.authToken)
                }
                // sync server changes
                val bookmarks = mutableListOf<Bookmark>()
                repository.getBookmarkLists(UserProfile.authToken).forEach {
                    val assets = repository.getBookmarkAssets(it, UserProfile.authToken)
                    bookmarks.addAll(assets)
                    // Ids not yet stored locally are saved with the false flag; ids already stored
                    // are overwritten with the server copy.
                    assets.forEach { bookmark ->
                        if (!DbUtil.isBookmarked(bookmark.id)) {
                            DbUtil.saveBookmark(bookmark, false)
                        } else {
                            DbUtil.updateBookmark(bookmark)
                        }
                    }
                }
                DbUtil.getBookmarks().forEach { bookmark ->
                    if (!bookmark.synced) DbUtil.setBookmarkSynced(bookmark)
                    // Once every list is fetched, local bookmarks not among the server assets are deleted.
                    if (!bookmarks.contains(bookmark)) DbUtil.deleteBookmark(bookmark, false)
                }
                getBookmarkLists()
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                // Falls back to "Error" when the exception has no message. The catch does not
                // rethrow, so isLoading is still reset below.
                _errorMessage.postValue(e.message ?: "Error")
            }
            isLoading.postValue(false)
        }
    }

    fun getBookmarkLists() {
        // This order fixes the tab order. For example, if local bookmarks are only of type "pdf"
        // and "video", lists becomes [Videos, PDF] and "video" is selected first.
        val spec = mutableListOf(
                Pair(contextUtil.getString(R.string.articles), "article"),
                Pair(contextUtil.getString(R.string.videos), "video"),
                Pair(contextUtil.getString(R.string.collections), "collection"),
                Pair(contextUtil.getString(R.string.images), "image"),
                Pair(contextUtil.getString(R.string.html), "html"),
                Pair(contextUtil.getString(R.string.pdf), "pdf"),
                Pair(contextUtil.getString(R.string.audio), "audio")
        )
        // Bookmarks with a null contentType add no key, so they appear under no tab.
        val available = mutableSetOf<String>()
        DbUtil.getBookmarks().forEach {
            it.contentType?.let { contentType -> available.add(contentType) }
        }
        val lists = spec.filter { available.contains(it.second) }
        _lists.postValue(lists)
        // With no types available, bookmarks keeps its previous value.
        if (lists.isNotEmpty()) selectBookmarkList(lists[0].second)
    }

    fun selectBookmarkList(assetType: String) {
        typeSelected = assetType
        val results = mutableListOf<Bookmark>()
        DbUtil.getBookmarks().forEach {
            if (it.contentType == typeSelected) {
                results.add(it)
            }
        }
        // Posts the matches in the reverse of DbUtil.getBookmarks order; stored [A, B, C] is
        // posted as [C, B, A].
        results.reverse()
        _bookmarks.postValue(results)
    }
}
