package com.callavia.android.feed.model

/**
 * A block of a section feed; its id keys the Customer.io banner shown in it.
 */
class Block(val id: String = "")
