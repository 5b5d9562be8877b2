package com.callavia.android.mainactivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Navigation requests for MainActivity, shared by its fragments. */
class MainViewModel : ViewModel() {
    private val _fragment = MutableLiveData<Pair<String, String?>?>()
    val fragment: LiveData<Pair<String, String?>?>
        get() = _fragment

    /** tab is one of the TAB_* values; query is used by TAB_SEARCH. Call on the main thread. */
    fun openFragment(tab: String, query: String? = null) {
        _fragment.value = tab to query
    }

    /** Clears the request so it is not opened again when the activity is recreated. */
    fun fragmentOpened() {
        _fragment.value = null
    }
}
