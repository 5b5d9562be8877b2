package com.callavia.android.appsetup.model

/** A titled group of sections in the profile config. */
data class SectionGroup(val title: String, val sections: List<SectionTopic>)

/** A section, as listed in a group and among the reader's favourites. */
data class SectionTopic(val id: String, val title: String)
