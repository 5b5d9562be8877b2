package com.obdevik.promotion

/**
 * The ping's answer: the prompt paths of the app for this user.
 */
data class ActionsData(val paths: List<PathItem>?)
