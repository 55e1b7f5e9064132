package cn.fenroren.okichat.android

import android.content.Context
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.PhysicalRoutes
import org.junit.Assert.assertTrue

/** An account on the backend stand-in with a device token, and a provider that hands the token out. */
internal class PhysicalTestAccount {
    val backend = BackendStandIn.start()
    val account = backend.state.newAccount()
    val profileId = "p-" + account.accountId
    private val token = backend.state.issueToken(account, "phone-" + account.accountId, "Pixel")
    val tokenProvider = object : DeviceTokenProvider {
        override fun tokenForAuthenticatedRequest(forceRefresh: Boolean, rejectedToken: String?, deviceName: String, onComplete: (String?) -> Unit) =
            onComplete(token)

        override fun handleAuthenticatedRejection(code: String?) = Unit
    }

    /** Pairs [device] for the profile through the store, as a finished onboarding leaves it. */
    fun bind(context: Context, device: PhysicalRoutes.Device, sharesChat: Boolean = true): AndroidPhysicalBoundRecord {
        device.online = true
        AndroidPhysicalDataStore.activeTokenProvider = tokenProvider
        val intent = (AndroidPhysicalDataStore.createPairingIntentDetailedSync(context, profileId, device.physicalDeviceId, sharesChat, device.qrPayload)
            as AndroidPhysicalPairingAttemptOutcome.Success).result
        assertTrue(AndroidPhysicalDataStore.submitPairingDeliverySync(context, intent.intentId, intent.claimSecret!!, "nonce"))
        return AndroidPhysicalDataStore.fetchBindingsSync(context).single { it.physicalDeviceId == device.physicalDeviceId }
    }
}
