/*
 * Holds one binding's device initialization snapshot and derives readiness from its capabilities,
 * where applicationReady loosens acceptedComplete by ignoring the greeting capability.
 */
package cn.fenroren.okichat.android

internal data class AndroidPhysicalInitializationState(
    val bindingId: String,
    val generation: Int,
    val physicalDeviceId: String,
    val capabilities: List<AndroidPhysicalInitCapability>,
    val complete: Boolean,
    val status: String,
    val greetingDelivered: Boolean = false,
) {
    /**
     * Requires complete; with no required capabilities it equals complete.
     */
    val acceptedComplete: Boolean
        get() = complete && capabilities.filter { it.required }.all { it.understood }

    val applicationReady: Boolean
        get() {
            if (acceptedComplete) return true
            if (capabilities.isEmpty()) return false
            // If only binding.greeting is required, this list is empty and the next line reports
            // ready.
            val required = capabilities.filter { it.required && it.id != "binding.greeting" }
            if (required.isEmpty()) return true
            // Each remaining required capability needs status ready and understood.
            return required.all { it.status == "ready" && it.understood }
        }

    fun capability(id: String): AndroidPhysicalInitCapability? = capabilities.firstOrNull { it.id == id }
}
