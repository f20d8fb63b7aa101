/*
 * Stand-in for the ad SDK, an ad service that is not rebuilt: start only marks it started.
 */
package adsdk

class AdSdk private constructor() {
    var started = false
        private set

    fun start() {
        started = true
    }

    companion object {
        val instance = AdSdk()
    }
}
