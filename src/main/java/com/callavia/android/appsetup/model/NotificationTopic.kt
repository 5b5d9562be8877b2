/*
 * A push topic; NotificationConfig matches its id ignoring case.
 */
package com.callavia.android.appsetup.model

data class NotificationTopic(val id: String, val label: String, val description: String)
