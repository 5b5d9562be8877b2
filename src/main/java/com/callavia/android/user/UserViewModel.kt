/*
 * Runs the UI's user calls in viewModelScope and reports their outcome through LiveData events. A
 * local check can fail at once and post showError or promptToLogin. Otherwise the request goes
 * through signedInCall, which adds the stored token, and then call. call toggles isLoading and
 * turns an IOException into either a sign-out with authenticateFailed on 401 or an error message.
 * A successful call writes its result into UserProfile before it raises its event.
 */
package com.callavia.android.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.VolleyError
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.utilities.ContextUtil
import com.google.gson.JsonParser
import com.obdevik.iap.IapManager
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch
import java.io.IOException
import javax.inject.Inject

/**
 * Sign-in and account changes against the news server, called on the main thread. Each event LiveData
 * stays true until its consume function runs. A token the server rejects (401) signs the user out and
 * reports authenticateFailed.
 */
@HiltViewModel
class UserViewModel @Inject constructor(
    private val repository: UserRepository,
    private val contextUtil: ContextUtil
) : ViewModel() {
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> get() = _isLoading
    private val _showError = MutableLiveData<String?>()
    val showError: LiveData<String?> get() = _showError
    private val _promptToLogin = MutableLiveData(false)
    val promptToLogin: LiveData<Boolean> get() = _promptToLogin
    private val _changeScreenName = MutableLiveData(false)
    val changeScreenName: LiveData<Boolean> get() = _changeScreenName
    private val _changePassword = MutableLiveData(false)
    val changePassword: LiveData<Boolean> get() = _changePassword
    private val _userLoggedIn = MutableLiveData(false)
    val userLoggedIn: LiveData<Boolean> get() = _userLoggedIn
    private val _authenticateFailed = MutableLiveData(false)
    val authenticateFailed: LiveData<Boolean> get() = _authenticateFailed

    /**
     * Each consume function resets its event, so an observer that attaches later does not act on
     * it again.
     */
    fun consumeError() = _showError.setValue(null)
    fun consumeLoginPrompt() = _promptToLogin.setValue(false)
    fun screenNameChanged() = _changeScreenName.setValue(false)
    fun passwordChanged() = _changePassword.setValue(false)
    fun loginCompleted() = _userLoggedIn.setValue(false)
    fun authenticateFailedProcessed() = _authenticateFailed.setValue(false)

    /** A wrong user name or password reports authenticateFailed. */
    fun login(userName: String, password: String) = call {
        val account = repository.login(userName, password)
        // The profile is stored before userLoggedIn fires, so a screen that closes on that event
        // finds the user signed in.
        UserProfile.signIn(account.authToken, account.screenName, account.userId)
        _userLoggedIn.value = true
    }

    /** Checks the stored token with the server and refreshes the screen name. */
    fun verifyUser() = signedInCall { token ->
        val account = repository.verify(token)
        // Keeps the same token and overwrites the screen name and user id with the server's.
        UserProfile.signIn(token, account.screenName, account.userId)
    }

    fun changeScreenName(screenName: String, repeatScreenName: String) {
        // Entries that differ stop here with an error and no server call.
        if (screenName != repeatScreenName) {
            _showError.value = contextUtil.getString(R.string.entries_do_not_match)
            return
        }
        signedInCall { token ->
            UserProfile.screenName = repository.changeScreenName(token, screenName)
            _changeScreenName.value = true
        }
    }

    fun changePassword(currentPassword: String, newPassword: String, repeatPassword: String) {
        if (newPassword != repeatPassword) {
            _showError.value = contextUtil.getString(R.string.entries_do_not_match)
            return
        }
        signedInCall { token ->
            repository.changePassword(token, currentPassword, newPassword)
            _changePassword.value = true
        }
    }

    /**
     * Asks billing which of the profile's subscribe products the user owns and keeps the first as the
     * subscription. With restore, says so when there is none.
     */
    fun loadPurchases(restore: Boolean) {
        val owned = ProfileConfig.subscribeProducts.filter { product ->
            var found = false
            IapManager.getIapItems(product.sku) { found = it.isNotEmpty() }
            found
        }
        // The first owned product, in profile order, becomes the subscription; when none is owned,
        // the subscription is cleared to "".
        UserProfile.subscription = owned.firstOrNull()?.sku.orEmpty()
        // Without restore, finding nothing stays silent.
        if (owned.isEmpty() && restore) {
            _showError.value = contextUtil.getString(R.string.no_purchases_found)
        }
    }

    private fun signedInCall(block: suspend (token: String) -> Unit) {
        if (!UserProfile.isLoggedIn()) {
            _promptToLogin.value = true
            return
        }
        // The token is read once, before the launch, so the call uses the token as it stood when
        // the call was asked for.
        val token = UserProfile.authToken
        call { block(token) }
    }

    private fun call(block: suspend () -> Unit) {
        viewModelScope.launch {
            // isLoading is set inside the coroutine and cleared after the catch, so it drops both
            // after success and after a caught IOException.
            _isLoading.value = true
            try {
                block()
            } catch (e: IOException) {
                val response = (e.cause as? VolleyError)?.networkResponse
                if (response?.statusCode == 401) {
                    // A 401 clears the stored sign-in before it is reported, so later signedInCall
                    // requests prompt for login instead.
                    UserProfile.signOut()
                    _authenticateFailed.value = true
                } else {
                    // The server names the fault in {"error": ...}; without a response the network failed.
                    _showError.value = response?.let {
                        // Example: a response body {"error":"Password too short"} shows that text;
                        // a body that is not JSON or has no "error" gives null, and the
                        // network_error string is shown instead.
                        runCatching { JsonParser.parseString(String(it.data)).asJsonObject.get("error").asString }.getOrNull()
                    } ?: contextUtil.getString(R.string.network_error)
                }
            }
            _isLoading.value = false
        }
    }
}
