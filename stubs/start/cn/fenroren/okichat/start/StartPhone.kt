// Part of the start harness (not the app): what a phone gives the app and Robolectric does not by
// itself: a Wi-Fi network with internet capability, so that a call does not hold for the network,
// and a microphone paced like a real one, which hears silence or the speech that say() is given.
package cn.fenroren.okichat.start

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.sin

object StartPhone {
    private val frames = LinkedBlockingQueue<ByteArray>()

    /** Puts the phone's active network on Wi-Fi with internet. */
    fun connectWifi() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    /** Gives the microphone its source; [detachMicrophone] takes it away. */
    fun attachMicrophone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Speech and silence come at the pace of a real microphone; stop() interrupts the read.
                val frame = try {
                    Thread.sleep(20)
                    frames.poll() ?: ByteArray(sizeInBytes)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return 0
                }
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, 0)
                System.arraycopy(frame, 0, audioData, offsetInBytes, minOf(frame.size, sizeInBytes))
                return sizeInBytes
            }
        })
    }

    /** Speech for the microphone: a voiced tone of [seconds]. */
    fun say(seconds: Double) {
        val samples = (16_000 * seconds).toInt()
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until samples) pcm.putShort((sin(index * 0.12) * 9_000).toInt().toShort())
        pcm.array().toList().chunked(640).forEach { frames.add(it.toByteArray()) }
    }

    fun detachMicrophone() {
        ShadowAudioRecord.clearSource()
        frames.clear()
    }
}
