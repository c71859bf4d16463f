/*
 * A function object that passes each Vad.Event unchanged to module.onTalkEvent.
 */
package com.seltevik.hublink

/** Forwards VAD events to the module. */
internal class TalkEventHandler(private val module: HubLinkModule) : (Vad.Event) -> Unit {
    override fun invoke(e: Vad.Event) = module.onTalkEvent(e)
}
