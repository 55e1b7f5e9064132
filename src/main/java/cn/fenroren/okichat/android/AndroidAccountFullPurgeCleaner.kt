/*
 * Wipes a deleted account's local data across the app's modules while keeping the user's
 * appearance settings. purgeAllLocalData runs its steps in a fixed order. It reads appearance from
 * the encrypted client-settings store first, because that store's okichat_client_settings_v1
 * directory is deleted in step 6 and written back in step 8. Components added through
 * registerParticipant are called after pending deletion state is cleared and before reminders are
 * cancelled. The Boolean result comes only from the credential wipe, and cookie and web storage
 * clearing may finish after the method returns.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 账号永久删除后的多模块本地清理入口。
 *
 * 顺序：先快照外观偏好，停后台任务与待删除状态，逐一调用已注册的
 * Participant#purgeForAccountDeletion，取消提醒调度，清进程内缓存与凭据，
 * 扫荡 SharedPreferences 与 NoBackup / files / cache 下的目录，
 * 然后恢复外观偏好，最后在主线程清 Cookie 与 WebStorage。
 *
 * 大部分步骤失败仅由 `runCatching` 吞没，不阻断后续清理与外观偏好恢复。
 */
object AndroidAccountFullPurgeCleaner {
    /**
     * Process-wide registry with no removal path. Iterating a CopyOnWriteArrayList walks a
     * snapshot, so a participant registered during a running purge is not called by that purge.
     */
    private val participants = CopyOnWriteArrayList<AndroidAccountPurgeParticipant>()

    /**
     * 注册 Participant。
     * 幂等：同实例重复注册 no-op；线程安全（CopyOnWriteArrayList）。
     */
    fun registerParticipant(participant: AndroidAccountPurgeParticipant) {
        // addIfAbsent compares with equals(), so a participant equal to one already registered is
        // dropped. Participants are called in the order they were first registered.
        participants.addIfAbsent(participant)
    }

    /** @return [DeviceAuthPersistence.wipeAllCredentialsForAccountPurge] 的结果 */
    fun purgeAllLocalData(
        context: Context,
        persistence: DeviceAuthPersistence = AndroidDeviceAuthPersistence(context),
        reason: String = "account_purged",
    ): Boolean {
        val appContext = context.applicationContext
        // ── 先快照要恢复的外观偏好：用户选择不随账号清理丢失 ──
        val restoredAppearance =
            AndroidAppAppearanceStore(
                AndroidEncryptedFileStore(
                    appContext,
                    "cn.fenroren.okichat.android.client-settings.aes-v1",
                    "okichat_client_settings_v1",
                ),
            ).load()
        // ── 1. 停后台任务与待删除状态 ──
        runCatching {
            Android3DBackgroundPrefetchScheduler.shared(appContext).cancelAllAndReset()
        }
        runCatching {
            AndroidFastBootstrapBackgroundHydrator.cancelAll()
        }
        runCatching {
            AndroidLifeBootstrapPrefsStore(appContext).clearAll()
        }
        runCatching {
            AndroidAccountDeletionCoordinator.clearLocalPendingState(appContext)
        }
        // 任一 participant 抛异常仅 runCatching 吞没，不阻断其余持有方与下方恢复外观偏好。
        for (participant in participants) {
            runCatching {
                participant.purgeForAccountDeletion(appContext, reason)
            }
        }
        // ── 2. 取消提醒调度 ──
        runCatching {
            AndroidNotebookReminderScheduler(appContext).cancelAll()
        }
        runCatching {
            AndroidWebReminderScheduler.cancelAll(appContext)
        }
        // ── 3. 清模块状态、WebView keep-alive 实例与进程内缓存 ──
        AndroidTeenModeStore.clearAllOnAccountPurge(appContext)
        // This call, the one above it and those down to the chat image cache have no runCatching,
        // so a throw from any of them exits purgeAllLocalData before the credential wipe, the
        // sweeps and the appearance restore.
        AndroidComplianceSafetyCenter.resetRestSessionsForTest()
        AndroidMijiaSmartHomeStore.shared.clearAllLocalStateOnPurge(appContext)
        AndroidWebViewInstanceGovernor.shared.evictAllKeepAliveAndResetEnvironment(appContext)
        AndroidEncryptedFileStore.clearAllMemoryCaches()
        AndroidEncryptedChatStore.clearAllMemoryCaches()
        AndroidChatImageCache.clearAll(appContext)
        runCatching {
            RendererWarmSessionCache.clearAllForPurge()
        }
        // ── 4. 凭据清空 ──
        val wipeAllCredentialsForAccountPurge = persistence.wipeAllCredentialsForAccountPurge()
        // ── 5. 清 SharedPreferences ──
        sweepSharedPreferences(appContext)
        // ── 6. 清 NoBackup 下的已知目录与所有 okichat_ 前缀目录 ──
        for (name in listOf(
            "okichat_restore_stages_v1",
            "okichat_published_accounts_v1",
            "okichat_creation_stages_v1",
            "okichat_active_profiles_v1",
            "okichat_birth_landings_v1",
            "okichat_farewell_memories_v1",
            "okichat_client_settings_v1",
            "okichat_profile_overrides_v1",
            "okichat_chat_profile_patches_v1",
            "okichat_voice_settings_v1",
            "okichat_oki_emotions_v1",
            "okichat_handover_upload_cursors_v1",
            "okichat_profile_deletion_journals_v1",
            "okichat_notebook_reminders_v1",
            "okichat_notebook_v1",
            "okichat_chat_attachments_v1",
        )) {
            runCatching {
                // deleteRecursively signals partial failure by returning false, which is ignored
                // here. runCatching only stops a thrown exception from skipping the remaining
                // names.
                File(appContext.noBackupFilesDir, name).deleteRecursively()
            }
        }
        // This second pass removes every other directory whose name starts with okichat_.
        // listFiles returns null when the directory can't be listed, and orEmpty turns that into
        // no work. Plain files with the prefix are kept.
        runCatching {
            appContext.noBackupFilesDir
                .listFiles()
                .orEmpty()
                .filter { it.isDirectory && it.name.startsWith("okichat_") }
                .forEach { it.deleteRecursively() }
        }
        // ── 7. 清语音文件、资产目录与磁盘缓存 ──
        runCatching {
            AndroidVoiceMessageFileStore(appContext).clearAll()
        }
        runCatching {
            File(appContext.filesDir, "oki-3d-assets-v4").deleteRecursively()
        }
        runCatching {
            File(appContext.cacheDir, "oki-3d-assets-v3-android").deleteRecursively()
        }
        runCatching {
            File(appContext.filesDir, "OkiWebAssets").deleteRecursively()
        }
        runCatching {
            File(appContext.filesDir, "crash_outbox").deleteRecursively()
        }
        runCatching {
            File(appContext.cacheDir, "chat_img_disk_lru").deleteRecursively()
        }
        // ── 8. 恢复外观偏好 ──
        if (restoredAppearance != null) {
            // This store is built with the same key alias and directory name as the snapshot at
            // the top, and both must change together. A null snapshot means nothing is written.
            runCatching {
                AndroidAppAppearanceStore(
                    AndroidEncryptedFileStore(
                        appContext,
                        "cn.fenroren.okichat.android.client-settings.aes-v1",
                        "okichat_client_settings_v1",
                    ),
                ).save(restoredAppearance)
            }
        }
        // ── 9. 清 Cookie 与 WebStorage ──
        clearWebStorageAsync()
        // Returns the credential-wipe result captured in step 4. Failures in the later sweeps, the
        // restore or the cookie clearing do not change it.
        return wipeAllCredentialsForAccountPurge
    }

    /**
     * 清空并删除默认名单中的 SharedPreferences，以及 shared_prefs 目录下以
     * `okichat` / `oki.` / `mijia` 开头的域；受保护的域不清。
     */
    private fun sweepSharedPreferences(appContext: Context) {
        // 禁清偏好域：设备鉴权元数据、保留 device-id 的设备鉴权安全存储（凭据已在第 4 步清除）与环境快照。
        val protectedSharedPreferenceNames =
            setOf(
                "okichat.device-auth.metadata.v1",
                "okichat.secure.device-auth.v1",
                "okichat_real_env",
            )
        // getSharedPreferences opens these by name whether or not the scan below found a file for
        // them.
        val defaultSharedPreferenceNames =
            listOf(
                "okichat.secure.chat-history.v1",
                "okichat.registration.form.v1",
                "okichat.accountDeletion.pending.v1",
                "okichat_life_bootstrap_state_v1",
                "okichat.littleWorld.capabilities.v1",
                "okichat.creationCapability.selection.v1",
                "okichat.weather.history.v1",
                "okichat.webSearch.history.v1",
                "okichat.game.catalog.prefs.v1",
                "okichat.imageCapability.executionLedger.v1",
                "okichat.physical.devices.v1",
                "okichat.web_reminders.v1",
                "okichat.localCollectionRecords.v1",
                "okichat_app_release_center_v1",
                "okichat_official_role_seeding_v1",
                "okichat_teen_mode_prefs",
                "okichat.teen_mode.secure.v1",
                "oki.cloudCapability.v1",
                "okichat.lifeSkill.itemfinder.v1",
                "okichat.lifeSkill.decision.v1",
                "okichat.lifeSkill.fridge.v1",
                "okichat.lifeSkill.gift.v1",
                "okichat.vitality.safetyMemory.v1",
                "okichat.lifeSkill.location.v1",
                "okichat.lifeSkill.expense.v1",
                "okichat.lifeSkill.express.v1",
                "okichat.lifeSkill.travel.v1",
            )
        // 按前缀扫描 shared_prefs 目录；枚举失败回退空，不阻断核心清理。
        val scannedNamespacePreferenceNames =
            runCatching {
                // Maps each shared_prefs file to its preference name, e.g.
                // okichat.web_reminders.v1.xml becomes okichat.web_reminders.v1. These names
                // overlap the default list, and distinct removes the repeats.
                File(appContext.applicationInfo.dataDir, "shared_prefs")
                    .listFiles()
                    .orEmpty()
                    .map { it.name.removeSuffix(".xml") }
                    .filter {
                        // The okichat prefix has no separator, so it also matches
                        // okichat_real_env. That name survives only because protected names are
                        // filtered out after the merge.
                        it.startsWith("okichat") || it.startsWith("oki.") || it.startsWith("mijia")
                    }
            }.getOrDefault(emptyList())
        (defaultSharedPreferenceNames + scannedNamespacePreferenceNames)
            .distinct()
            .filterNot(protectedSharedPreferenceNames::contains)
            .forEach { name ->
                // commit 同步落盘，再删除整个 XML 文件。
                runCatching {
                    // Clearing and committing first also empties any instance the process already
                    // holds for this name, which deleting the file alone would not do. commit
                    // blocks until the write finishes.
                    appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
                }
                runCatching {
                    appContext.deleteSharedPreferences(name)
                }
            }
    }

    /**
     * Off the main thread the work is only posted, so it runs after purgeAllLocalData has
     * returned.
     */
    private fun clearWebStorageAsync() {
        // Cookie / WebStorage must be cleared on the main thread.
        val destroyTask =
            Runnable {
                // Best-effort destroy; failures must not propagate.
                runCatching { CookieManager.getInstance().removeAllCookies(null) }
                // Each call has its own runCatching, so one failing call still lets the others
                // run.
                runCatching { CookieManager.getInstance().flush() }
                runCatching { WebStorage.getInstance().deleteAllData() }
            }
        // Running inline on the main thread keeps the clearing synchronous for callers already
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroyTask.run()
        } else {
            Handler(Looper.getMainLooper()).post(destroyTask)
        }
    }
}
