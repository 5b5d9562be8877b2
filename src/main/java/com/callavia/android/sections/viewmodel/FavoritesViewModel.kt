package com.callavia.android.sections.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.appsetup.model.SectionTopic
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The favourite sections in the user's order, and the profile's other sections; every change is saved
 * through ProfileConfig.favoriteSectionTopics.
 */
@HiltViewModel
class FavoritesViewModel @Inject constructor() : ViewModel() {

    private val _selected = ProfileConfig.favoriteSectionTopics.toMutableList()
    val selected: List<SectionTopic> get() = _selected

    /** The profile's sections not among the favourites, in profile order. */
    val available: List<SectionTopic>
        get() = ProfileConfig.sectionGroups.flatMap { it.sections }.distinct().filter { it !in _selected }

    private val _updateAdapters = MutableLiveData(false)
    val updateAdapters: LiveData<Boolean> = _updateAdapters

    /** Told of each move, so that the dragged row follows it (set by the favourites' adapter). */
    var onTopicMoved: ((Int, Int) -> Unit)? = null

    fun moveTopic(from: Int, to: Int) {
        if (from !in _selected.indices || to !in _selected.indices) return
        _selected.add(to, _selected.removeAt(from))
        ProfileConfig.favoriteSectionTopics = _selected
        onTopicMoved?.invoke(from, to)
    }

    /** A favourite goes back to the available sections; any other section becomes the last favourite. */
    fun toggleTopic(topic: SectionTopic) {
        if (!_selected.remove(topic)) _selected.add(topic)
        ProfileConfig.favoriteSectionTopics = _selected
        _updateAdapters.value = true
    }

    fun adaptersUpdated() {
        _updateAdapters.value = false
    }
}
