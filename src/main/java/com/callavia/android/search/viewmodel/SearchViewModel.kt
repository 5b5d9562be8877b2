package com.callavia.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.search.SearchRepository
import com.callavia.android.search.model.Search
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Results asked for at a time. */
private const val PAGE_SIZE = 10

/** The server's sort orders, in the order of R.array.search_sorts; the profile's sortBy indexes it. */
private val SORTS = listOf("relevance", "newest", "oldest")

/** The profile's date ranges, in the order of R.array.search_date_ranges, with their length in days. */
private val DATE_RANGES = listOf("any" to 0, "day" to 1, "week" to 7, "month" to 30, "year" to 365)

/**
 * Search results, paged: the results of the last search grow by one page at a time. Filters start from the
 * profile's search settings.
 */
@HiltViewModel
class SearchViewModel @Inject constructor(private val repository: SearchRepository) : ViewModel() {

    val query = MutableLiveData<String>()

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    private val _search = MutableLiveData<Search>()
    val search: LiveData<Search> = _search

    private val settings = CustomizationConfig.customization

    /** The asset type searched for, "" for all; a profile that offers one type searches only that. */
    var typeSelected = when (settings?.assetTypes) {
        "articles_only" -> "article"
        "images_only" -> "image"
        "videos_only" -> "video"
        else -> ""
    }
        private set

    var sortIndex = (settings?.sortBy ?: 0).coerceIn(SORTS.indices)
    var dateRangeIndex = DATE_RANGES.indexOfFirst { it.first == settings?.dateRange }.coerceAtLeast(0)
    var exclude = settings?.excludeKeywords.orEmpty()

    private var job: Job? = null

    fun setTypeSelected(type: String) {
        typeSelected = type
    }

    fun consumeError() {
        _errorMessage.value = null
    }

    /**
     * A new search replaces the one running; otherwise the next page of [text] is added, unless a page is
     * loading or every result is shown.
     */
    fun performSearch(text: String, newSearch: Boolean) {
        val shown = if (newSearch) emptyList() else _search.value?.items.orEmpty()
        if (newSearch) {
            job?.cancel()
        } else if (_isLoading.value == true || shown.size >= (_search.value?.total ?: 0)) {
            return
        }
        val params = mutableMapOf(
            "q" to text, "type" to typeSelected, "sort" to SORTS[sortIndex], "exclude" to exclude,
            "offset" to shown.size.toString(), "limit" to PAGE_SIZE.toString()
        )
        val days = DATE_RANGES[dateRangeIndex].second
        if (days > 0) {
            params["start_date"] = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Date(System.currentTimeMillis() - days * 86_400_000L))
        }
        _isLoading.value = true
        job = viewModelScope.launch {
            try {
                val page = repository.search(params)
                _search.value = Search(page.total, shown + page.items)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: e.toString()
            }
            _isLoading.value = false
        }
    }
}
