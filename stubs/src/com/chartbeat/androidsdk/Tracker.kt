// Stand-in for the Chartbeat Android SDK (com.chartbeat.androidsdk.Tracker), which is not served from
// Maven Central. Only the member the app calls: it counts user interactions, the engagement signal the
// real SDK reports.
package com.chartbeat.androidsdk

object Tracker {
    var interactions = 0
        private set

    @JvmStatic
    fun userInteracted() {
        interactions++
    }
}
