// Stand-in for the token source of Firebase messaging (firebase-iid's FirebaseInstanceIdInternal, backed by
// Google Play services, which this host lacks: without it FirebaseMessaging.getToken() always fails). It gives
// FirebaseMessaging a registration token made once per installation and kept in preferences, and reports a new
// token to FirebaseMessaging's listener as Play services would (which hands it to the messaging service's
// onNewToken). Listed in the manifest's ComponentDiscoveryService.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID

class Registrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(FirebaseInstanceIdInternal::class.java)
            .add(Dependency.required(Context::class.java))
            .factory { InstanceId(it.get(Context::class.java)) }
            .build()
    )
}

private class InstanceId(context: Context) : FirebaseInstanceIdInternal {
    private val prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE)
    private val listeners = mutableListOf<FirebaseInstanceIdInternal.NewTokenListener>()

    override fun getId(): String = token

    @Synchronized
    override fun getToken(): String = prefs.getString("token", null)
        ?: UUID.randomUUID().toString().also { token ->
            prefs.edit().putString("token", token).apply()
            listeners.forEach { it.onNewToken(token) }
        }

    override fun getTokenTask(): Task<String> = Tasks.forResult(token)

    override fun deleteToken(senderId: String, scope: String) = prefs.edit().remove("token").apply()

    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
        listeners.add(listener)
    }
}
