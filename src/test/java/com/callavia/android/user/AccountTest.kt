/*
 * Walks the Account tab of MainActivity against a stub news server in one sequence. A stored token
 * the server rejects signs the reader out, and a change of screen name while signed out opens
 * LoginActivity, where a wrong and then a right password are tried. Signed in, the test changes
 * the screen name and password, restores purchases, and finally checks that a fresh MainActivity
 * refreshes the screen name from the server. Results are read from DialogSimpleMessage dialogs
 * shown by the account fragment, so each check waits for a new dialog instance.
 */
package com.callavia.android.user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.fragment.ManageAccountFragment
import com.callavia.android.startNewsServer
import com.callavia.android.user.ui.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.NewsServer

/** The Account tab: a stored sign-in is checked with the server; sign in, change screen name and
 * password, restore purchases. */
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
        // A token the server no longer knows signs the reader out when the main screen opens.
        UserProfile.signIn("forgotten", "Old name", "1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // takeIf turns "still signed in" into null, so this waits until the check against the
        // server has signed the reader out.
        await { UserProfile.isLoggedIn().takeIf { !it } }

        activity.findViewById<View>(R.id.bAccount).performClick()
        val account = await { (activity.supportFragmentManager.findFragmentById(R.id.flContainer) as? ManageAccountFragment)?.view }
        fun text(id: Int, value: String) = account.findViewById<EditText>(id).setText(value)
        fun click(id: Int) = account.findViewById<View>(id).performClick()
        var shown: DialogSimpleMessage? = null
        // Waits for a dialog under the tag "dialog" that has its view and is not the one returned
        // last, so two dialogs with the same text in a row are told apart.
        fun message(): DialogSimpleMessage = await {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!
            (fragment.childFragmentManager.findFragmentByTag("dialog") as? DialogSimpleMessage)?.takeIf { it !== shown && it.view != null }
        }.also { shown = it }
        fun said() = message().binding.tvMessage.text.toString()

        // Signed out, a change asks to sign in.
        click(R.id.bChangeName)
        // Signed out, the change starts LoginActivity; the activity is built from that same
        // intent.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val failed = login.findViewById<TextView>(R.id.tvMessage)
        login.findViewById<EditText>(R.id.etUserName).setText("reader")
        login.findViewById<EditText>(R.id.etPassword).setText("wrong")
        login.findViewById<View>(R.id.bSignIn).performClick()
        // ifEmpty turns a blank message into null, so this waits until the failed sign-in has been
        // answered.
        assertEquals(login.getString(R.string.wrong_sign_in), await { failed.text.toString().ifEmpty { null } })
        login.findViewById<EditText>(R.id.etPassword).setText("reader123")
        login.findViewById<View>(R.id.bSignIn).performClick()
        // A right password finishes the login activity; the screen name then comes from the
        // server's account.
        await { login.isFinishing.takeIf { it } }
        assertEquals("Reader", UserProfile.screenName)

        text(R.id.etName, "Ann")
        text(R.id.etRepeatName, "Anne")
        // The name and its repeat differ, so the change is refused with a mismatch dialog.
        click(R.id.bChangeName)
        assertEquals(activity.getString(R.string.entries_do_not_match), said())
        text(R.id.etRepeatName, "Ann")
        click(R.id.bChangeName)
        assertEquals(activity.getString(R.string.screenname_changed), said())
        assertEquals("Ann", account.findViewById<TextView>(R.id.tvScreenName).text.toString())

        click(R.id.tvChangePassword)
        text(R.id.etCurrentPassword, "reader123")
        text(R.id.etNewPassword, "new-pass")
        text(R.id.etRepeatPassword, "other")
        // The new password and its repeat differ, so the change is refused with the mismatch
        // dialog.
        click(R.id.bChangePassword)
        assertEquals(activity.getString(R.string.entries_do_not_match), said())
        text(R.id.etCurrentPassword, "wrong")
        text(R.id.etRepeatPassword, "new-pass")
        click(R.id.bChangePassword)
        // With a wrong current password some dialog must show; its wording is not checked.
        message()
        text(R.id.etCurrentPassword, "reader123")
        // The new password and its repeat already match from the step before, so only the current
        // password changes here.
        click(R.id.bChangePassword)
        assertEquals(activity.getString(R.string.password_changed), said())

        // Billing answers that nothing was bought.
        click(R.id.tvRestorePurchases)
        // Restoring purchases first asks for confirmation; Yes goes on to ask billing.
        message().binding.bYes.performClick()
        assertEquals(activity.getString(R.string.no_purchases_found), said())
        assertEquals("", UserProfile.subscription)

        // A known token: the screen name is refreshed from the server.
        UserProfile.screenName = "Old name"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { UserProfile.screenName.takeIf { it == "Ann" } }
    }
}
