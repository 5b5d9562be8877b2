/*
 * Runs the app's startup loading and tells the UI, through LiveData, when it is finished, when it
 * failed and when an update prompt is needed. loadData fetches the profile on the IO dispatcher.
 * That step either asks for an update, fetches the main config, or stores an empty config, and
 * then goes on to the livestream schedule and notification topic loads. Bookmark sync runs
 * alongside for logged-in users. The loads share an atomic counter: each increments it before
 * launching and decrements it through requestFinished, and dataLoaded is posted true when the
 * counter returns to zero. Failures go through processException, which either shows the error
 * dialog or counts the load as done.
 */
package com.callavia.android.appsetup

import android.text.format.DateUtils
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.android.volley.VolleyError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.LivestreamConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.db.model.Bookmark
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.user.UserProfile
import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class AppSetupViewModel @Inject constructor(
    private val configRepository: ConfigRepository,
    private val notificationRepository: NotificationRepository,
    private val bookmarkRepository: BookmarkRepository) : ViewModel() {

    /**
     * Number of outstanding loads. dataLoaded is posted only when this falls back to zero, so each
     * load must increment it before the previous one calls requestFinished. The loads run on several
     * threads at once, so it is counted atomically.
     */
    private val _requestCount = AtomicInteger()

    private val _dataLoaded = MutableLiveData<Boolean>()
    val dataLoaded: LiveData<Boolean> = _dataLoaded
    private val _showErrorDialog = MutableLiveData<Boolean>()
    val showErrorDialog: LiveData<Boolean> = _showErrorDialog
    private val _showUpdateDialog = MutableLiveData<Boolean>()
    val showUpdateDialog: LiveData<Boolean> = _showUpdateDialog
    private val _configLoaded = MutableLiveData<Boolean>()
    val configLoaded: LiveData<Boolean> = _configLoaded

    /**
     * Posting false replaces the stored true, so an observer that subscribes again does not get
     * the update prompt a second time.
     */
    fun updateDialogShown() {
        _showUpdateDialog.postValue(false)
    }

    /**
     * decrementAndGet returns the new value, so only the call that brings the counter to zero
     * posts dataLoaded.
     */
    private fun requestFinished() {
        if (_requestCount.decrementAndGet() == 0) {
            _dataLoaded.postValue(true)
        }
    }

    /**
     * For a VolleyError, the response body is parsed as a JSON object and recorded inside a new
     * exception. If there is no response or the body is not an object, the catch records the
     * original error instead. With showError true, the counter is left as it is, so dataLoaded is
     * not posted for this run. With showError false, the load counts as finished and startup goes
     * on.
     */
    private fun processException(e: Exception, showError: Boolean) {
        e.printStackTrace()
        if (e is VolleyError) {
            try {
                val errorBody = JsonParser.parseString(e.networkResponse.data.decodeToString()).asJsonObject
                Log.e("Error", errorBody.toString())
                FirebaseCrashlytics.getInstance().recordException(Exception(errorBody.toString()))
            } catch (ee: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        if (showError) {
            _showErrorDialog.postValue(true)
        } else {
            requestFinished()
        }
    }

    /**
     * The counter is reset before any load starts; each load adds its own increment synchronously
     * on this thread before launching its coroutine.
     */
    fun loadData() {
        _requestCount.set(0)
        getProfile()
        if (UserProfile.isLoggedIn()) {
            syncBookmarks()
        }
    }

    /**
     * The schedule and topic loads increment the counter before this load's final requestFinished,
     * so the count cannot reach zero while they are pending. A splash ad holds dataLoaded back by
     * splashAdDelay seconds; for example, 3 becomes a 3000 ms delay that suspends this coroutine.
     */
    private suspend fun loadedConfig() {
        _configLoaded.postValue(true)
        loadLiveVideoScheduleIfNeeded()
        if (Prefs.isFirebaseTokenRegistered()) {
            getSubscribedTopics()
        }
        if (MonetizationConfig.splashAd.isNotEmpty()) {
            delay(MonetizationConfig.splashAdDelay * 1000L)
        }
        requestFinished()
    }

    private fun getProfile() {
        _requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ProfileConfig.clearData()
                val selectedVersion = Prefs.getSelectedAppManVersion()
                val profile = configRepository.getProfile(selectedVersion)
                Prefs.setProfileConfig(profile)
                // The selected version is cleared only after the profile has been fetched and
                // stored; a failure before this point keeps it for the next attempt.
                Prefs.setSelectedAppManVersion(0)
                when {
                    // When an update is required and a prompt exists, requestFinished is not
                    // called, so dataLoaded stays pending behind the update dialog.
                    ProfileConfig.isUpdateRequired() && ProfileConfig.getUpgradeRequiredPrompt() != null -> {
                        _showUpdateDialog.postValue(true)
                    }
                    !ProfileConfig.useNativeBlocks() -> {
                        // loadConfiguration increments before this decrement, so the counter goes
                        // 1 → 2 → 1 and does not hit zero in between.
                        loadConfiguration()
                        requestFinished()
                    }
                    else -> {
                        // With native blocks, an empty JSON object is stored as the main config
                        // and loadedConfig runs here, which also finishes this load's count.
                        Prefs.setMainConfig("{}")
                        loadedConfig()
                    }
                }
            } catch (e: Exception) {
                processException(e, true)
            }
        }
    }

    private fun loadConfiguration() {
        _requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val config = configRepository.getMainConfig(CustomizationConfig.getCustomEndpoint())
                Prefs.setMainConfig(config)
                // Runs after the new config is stored and before loadedConfig consults
                // LivestreamConfig and MonetizationConfig.
                AppConfig.resetConfig()
                loadedConfig()
            } catch (e: Exception) {
                processException(e, true)
            }
        }
    }

    private fun loadLiveVideoScheduleIfNeeded() {
        // An empty schedule URL returns before incrementing, so this load then adds nothing to the
        // counter.
        if (LivestreamConfig.getScheduleUrl().isEmpty()) {
            return
        }
        _requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val scheduleData = configRepository.getLiveVideoSchedule(LivestreamConfig.getScheduleUrl())
                LivestreamConfig.setSchedule(scheduleData)
                requestFinished()
            } catch (e: Exception) {
                processException(e, false)
            }
        }
    }

    private fun getSubscribedTopics() {
        _requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val token = notificationRepository.getFirebaseToken()
                val registeredToken = Prefs.getFirebaseToken()
                // If a token was stored earlier and the current one differs, the server replaces
                // the old token with the new one, and the new one is saved. An empty stored token
                // skips this step.
                if (registeredToken.isNotEmpty() && registeredToken != token) {
                    notificationRepository.updateFirebaseToken(registeredToken, token)
                    Prefs.setFirebaseToken(token)
                }
                // Prefs is read again so the possibly updated token is used.
                val subscriptions = notificationRepository.getSubscribedTopics(Prefs.getFirebaseToken())
                val notificationTopics = NotificationConfig.notificationTopics
                for (subscription in subscriptions) {
                    NotificationConfig.addSubscribedTopic(subscription)
                    var exists = false
                    for (topic in notificationTopics) {
                        // Topic ids are compared case-insensitively. A topic still in the config
                        // has its pending unsubscribe time cleared.
                        if (subscription.id.equals(topic.id, true)) {
                            exists = true
                            Prefs.saveUnsubscribeTopicTime(subscription.id, 0)
                            break
                        }
                    }
                    if (exists) {
                        continue
                    }
                    var time = Prefs.getUnsubscribeTopicTime(subscription.id)
                    // The first time a topic is found missing, the current time is recorded as the
                    // start of its absence, and nothing is unsubscribed yet.
                    if (time <= 0) {
                        Prefs.saveUnsubscribeTopicTime(subscription.id, System.currentTimeMillis())
                        continue
                    }
                    // For example, a time recorded 25 hours ago gives an elapsed time of at least
                    // DAY_IN_MILLIS (86,400,000 ms), so the topic is unsubscribed.
                    time = System.currentTimeMillis() - time
                    if (time >= DateUtils.DAY_IN_MILLIS) {    // topic missing from the config for at least 24 hours, unsubscribe
                        // A failed unsubscribe is only printed. The stored time is kept so a later
                        // run tries again, and the loop continues.
                        try {
                            notificationRepository.unsubscribe(Prefs.getFirebaseToken(), subscription.id)
                            Prefs.saveUnsubscribeTopicTime(subscription.id, 0)
                            NotificationConfig.removeSubscribedTopic(subscription)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                requestFinished()
            } catch (e: Exception) {
                processException(e, false)
            }
        }
    }

    private fun syncBookmarks() {
        _requestCount.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Local bookmarks not yet synced are sent to the server before the server's lists
                // are read.
                val unsynced = DbUtil.getUnsyncedBookmarks()
                for (bookmark in unsynced) {
                    bookmarkRepository.saveBookmark(bookmark, UserProfile.authToken)
                }
                val bookmarks: ArrayList<Bookmark> = arrayListOf()
                val bookmarkLists = bookmarkRepository.getBookmarkLists(UserProfile.authToken)
                // Every list's assets are gathered into bookmarks and inserted locally, or updated
                // if already present.
                for (id in bookmarkLists) {
                    val assets = bookmarkRepository.getBookmarkAssets(id, UserProfile.authToken)
                    bookmarks.addAll(assets)
                    for (bookmark in assets) {
                        if (!DbUtil.isBookmarked(bookmark.id)) {
                            DbUtil.saveBookmark(bookmark, false)
                        } else {
                            DbUtil.updateBookmark(bookmark)
                        }
                    }
                }
                // Every local bookmark is marked synced first and then deleted if it is absent
                // from the server set; contains uses Bookmark's equals.
                for (bookmark in DbUtil.getBookmarks()) {
                    if (!bookmark.synced) {
                        DbUtil.setBookmarkSynced(bookmark)
                    }
                    // Once every list is fetched, local bookmarks not found among the server
                    // bookmarks are removed locally.
                    if (!bookmarks.contains(bookmark)) {
                        DbUtil.deleteBookmark(bookmark, false)
                    }
                }
                requestFinished()
            } catch (e: Exception) {
                processException(e, false)
            }
        }
    }

}
