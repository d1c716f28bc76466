/*
 * Stand-in for the device's microphone: Robolectric's AudioRecord reads from this source, which plays
 * a 16 kHz mono 16-bit PCM or WAV file (stubs/audio/utterance.wav: a voiced stretch, then quiet) in
 * a loop, at the pace a real microphone delivers it.
 */
package com.daltelix.lingxi.stubs

import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

class MicrophoneStandIn(file: File) : ShadowAudioRecord.AudioRecordSource {
    private val pcm = file.readBytes().let { bytes ->
        if (bytes.size > 44 && String(bytes, 0, 4) == "RIFF") bytes.copyOfRange(44, bytes.size) else bytes
    }
    private var position = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInBytes) {
            audioData[offsetInBytes + i] = pcm[position]
            position = (position + 1) % pcm.size
        }
        Thread.sleep(sizeInBytes / 32L)
        return sizeInBytes
    }

    companion object {
        /** Every AudioRecord the app opens from now on hears this file, going on where the last one stopped. */
        fun install(file: File) = ShadowAudioRecord.setSource(MicrophoneStandIn(file))
    }
}
