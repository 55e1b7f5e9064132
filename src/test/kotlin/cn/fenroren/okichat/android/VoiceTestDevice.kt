package cn.fenroren.okichat.android

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import cn.fenroren.okichat.backend.BackendStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/**
 * The phone the voice tests run on: signed in to an account of the backend stand-in, on Wi-Fi,
 * with microphone permission and a microphone that hears what [say] is given.
 */
internal class VoiceTestDevice {
    val backend = BackendStandIn.start()
    val app: Application = RuntimeEnvironment.getApplication()
    val account = backend.state.newAccount()
    val profile = AndroidChatProfile.xiaoning()
    val role = AndroidRoleCatalog.option("xiaoning")!!
    private val frames = LinkedBlockingQueue<ByteArray>()
    val token: String
    val auth: DeviceAuthRepository

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Silence comes at the pace of a real microphone; stop() interrupts the read.
                val frame = try {
                    frames.poll(20, TimeUnit.MILLISECONDS) ?: ByteArray(sizeInBytes)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return 0
                }
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, 0)
                System.arraycopy(frame, 0, audioData, offsetInBytes, minOf(frame.size, sizeInBytes))
                return sizeInBytes
            }
        })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        val persistence = AndroidDeviceAuthPersistence(app)
        token = backend.state.issueToken(account, requireNotNull(persistence.ensureDeviceId()), "Robolectric")
        persistence.persistIssuedIdentity(
            IssuedDeviceIdentity(token, "installation-" + account.accountId, account.accountId, System.currentTimeMillis() / 1000.0 + 3_600),
        )
        auth = DeviceAuthRepository(persistence)
    }

    /** Speech for the microphone: a voiced tone of [seconds]. */
    fun say(seconds: Double) {
        val samples = (16_000 * seconds).toInt()
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until samples) pcm.putShort((sin(index * 0.12) * 9_000).toInt().toShort())
        pcm.array().toList().chunked(640).forEach { frames.add(it.toByteArray()) }
    }

    fun notebook() = AndroidChatNotebookDependencies(
        accountId = account.accountId,
        store = InMemoryAndroidNotebookStore(profile.profileId),
        remoteService = FixtureAndroidNotebookRepository(),
        fileStore = AndroidChatAttachmentFileStore(app, account.accountId, profile.profileId),
        reminderScheduler = AndroidNotebookReminderScheduler(app),
        eventBuffer = AndroidNotebookEventBuffer(),
        deviceName = "Robolectric",
    )

    /** Runs the main looper until [condition] holds, letting the sockets' threads work meanwhile. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        repeat(1_000) {
            if (condition()) return true
            Thread.sleep(5)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        return condition()
    }

    fun close() = ShadowAudioRecord.clearSource()
}
