/*
 * Runs subscribe and unsubscribe calls in viewModelScope and changes NotificationConfig's topic
 * list only when the server accepts. It then posts topicsChanged so the screen redraws.
 */
package com.callavia.android.mainactivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.NotificationRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Subscribes this device to push topics and unsubscribes it; the token is registered before the first
 * subscription.
 */
@HiltViewModel
class NotificationViewModel @Inject constructor(private val repository: NotificationRepository) : ViewModel() {

    private val _topicsChanged = MutableLiveData<Unit>()

    /** Posted after each call, failed or not, so the list shows NotificationConfig's subscriptions again. */
    val topicsChanged: LiveData<Unit> = _topicsChanged

    fun subscribeToNotifications(topic: NotificationTopic) = viewModelScope.launch {
        try {
            // A token is stored only after the server registers it, so an empty stored token means
            // this step is still needed.
            if (!Prefs.isFirebaseTokenRegistered()) {
                val token = repository.getFirebaseToken()
                if (repository.registerFirebaseToken(token)) Prefs.setFirebaseToken(token)
            }
            // This is checked again because registration may have just failed, in which case no
            // subscribe call is made.
            if (Prefs.isFirebaseTokenRegistered() && repository.subscribe(Prefs.getFirebaseToken(), topic.id)) {
                NotificationConfig.addSubscribedTopic(topic)
            }
        } catch (e: Exception) {
            // Errors such as a failed token fetch are printed, and the topic stays unsubscribed.
            e.printStackTrace()
        }
        _topicsChanged.value = Unit
    }

    fun unSubscribeFromNotifications(topic: NotificationTopic) = viewModelScope.launch {
        // Uses the stored token as it is, and the topic leaves the list only when the server
        // accepts.
        if (repository.unsubscribe(Prefs.getFirebaseToken(), topic.id)) {
            NotificationConfig.removeSubscribedTopic(topic)
        }
        _topicsChanged.value = Unit
    }
}
