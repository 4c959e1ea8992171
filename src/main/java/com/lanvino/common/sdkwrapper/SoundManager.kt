/*
 * Plays SDK tone strings through one ToneGenerator per audio stream, made on first use and then
 * reused; synchronized calls keep that map single-threaded.
 */
package com.lanvino.common.sdkwrapper

import android.media.ToneGenerator

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.util.Log

/** Plays the SDK's tones, given as "tone:<ToneGenerator tone>;duration=<ms>", on an audio stream. */
class SoundManager {

    private val generators = mutableMapOf<Int, ToneGenerator>()

    @Synchronized
    fun playSound(output: EPhoneAudioOutput, stream: Int, sound: String, loop: Boolean) {
        val tone = Regex("tone:(\\d+)").find(sound)?.groupValues?.get(1)?.toInt() ?: return Log.w(TAG, "Not a tone: $sound")
        // Without a duration, -1 is passed, which plays until stopped; "tone:22;duration=500"
        // plays tone 22 for 500 ms.
        val duration = Regex("duration=(\\d+)").find(sound)?.groupValues?.get(1)?.toInt() ?: -1
        Log.d(TAG, "Tone $tone for $duration ms on stream $stream to $output, loop $loop")
        generators.getOrPut(stream) { ToneGenerator(stream, ToneGenerator.MAX_VOLUME) }.startTone(tone, duration)
    }

    companion object {
        private const val TAG = "SoundManager"
    }
}
