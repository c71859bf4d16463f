/*
 * Each rms value becomes one onTalk event of kind level, carrying that value unchanged.
 */
package com.seltevik.hublink

/** Sends the microphone level to JS. */
internal class LevelCallback(private val module: HubLinkModule) : (Double) -> Unit {
    override fun invoke(rms: Double) {
        module.sendEvent("onTalk", mapOf("kind" to "level", "rms" to rms))
    }
}
