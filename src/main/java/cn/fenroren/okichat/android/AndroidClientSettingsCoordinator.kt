package cn.fenroren.okichat.android

/**
 * Saves the app-wide appearance mode together with the account settings, rolling both back
 * when the account save fails.
 */
class AndroidClientSettingsCoordinator(
    private val accountStore: AndroidClientSettingsStore,
    private val appAppearanceStore: AndroidAppAppearanceStore
) {
    fun save(
        accountId: String,
        previous: AndroidClientSettings,
        next: AndroidClientSettings
    ): Boolean {
        // Read before the appearance write so a failed account save can restore it. Null means
        // nothing was stored, so the rollback clears it instead.
        val previousAppAppearance = appAppearanceStore.load()
        // If this write fails, the account settings are never touched.
        if (!appAppearanceStore.save(next.appearanceMode)) return false
        if (accountStore.save(accountId, next)) return true

        // Best-effort rollback: restore the previous app appearance (or clear it if none was
        // stored) and the previous account settings.
        if (previousAppAppearance != null) appAppearanceStore.save(previousAppAppearance)
        else appAppearanceStore.clear()
        accountStore.save(accountId, previous)
        return false
    }
}
