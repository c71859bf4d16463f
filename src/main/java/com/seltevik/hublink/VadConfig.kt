/*
 * Holds the tuning values Vad reads on every frame; because Vad.cfg is a var, a new copy can
 * replace it between frames.
 */
package com.seltevik.hublink

data class VadConfig(
    val thr: Double = 0.02,           // RMS to open an utterance (main path)
    val bargeThr: Double = 0.06,      // RMS to barge-in while the agent speaks
    val bargeFrames: Int = 3,         // consecutive loud frames required to cut in
    val endQuietMs: Double = 1100.0,  // trailing silence that ends an utterance
    val minSpeechMs: Double = 100.0,  // captures with less voiced time are dropped
    val maxTurnMs: Double = 15000.0,  // hard cap on one capture
    val preroll: Int = 8,             // frames kept pre-onset (~0.35 s)
)
