package com.callavia.android.user

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.startNewsServer
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.utilities.ContextUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.NewsServer

/** Job 9: sign in against the news server, then change screen name and password, and restore purchases. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = startNewsServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun signInAndChangeAccount() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val message = login.findViewById<TextView>(R.id.tvMessage)
        login.findViewById<EditText>(R.id.etUserName).setText("reader")
        login.findViewById<EditText>(R.id.etPassword).setText("wrong")
        login.findViewById<Button>(R.id.bSignIn).performClick()
        assertEquals(login.getString(R.string.wrong_sign_in), await { message.text.toString().ifEmpty { null } })
        login.findViewById<EditText>(R.id.etPassword).setText("reader123")
        login.findViewById<Button>(R.id.bSignIn).performClick()
        await { login.isFinishing.takeIf { it } }
        assertEquals("Reader", UserProfile.screenName)

        val app = RuntimeEnvironment.getApplication()
        val model = UserViewModel(UserRepository(RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }), ContextUtil(app))
        val error = { await { model.showError.value }.also { model.consumeError() } }
        model.changePassword("reader123", "new-pass", "other")
        assertEquals(app.getString(R.string.entries_do_not_match), error())
        model.changePassword("wrong", "new-pass", "new-pass")
        error()
        model.changePassword("reader123", "new-pass", "new-pass")
        await { model.changePassword.value?.takeIf { it } }
        model.changeScreenName("Ann", "Anne")
        assertEquals(app.getString(R.string.entries_do_not_match), error())
        model.changeScreenName("Ann", "Ann")
        await { model.changeScreenName.value?.takeIf { it } }
        assertEquals("Ann", UserProfile.screenName)
        model.loadPurchases(true)
        assertEquals(app.getString(R.string.no_purchases_found), error())
        assertEquals("", UserProfile.subscription)
    }
}
