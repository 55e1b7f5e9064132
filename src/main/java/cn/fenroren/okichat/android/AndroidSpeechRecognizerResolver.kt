/*
 * Builds recognize-speech intents and obtains a SpeechRecognizer by trying narrower sources in
 * turn. create tries the default recognition service first, then the on-device recognizer on API
 * 33+, then each installed RecognitionService by component name, and returns the first recognizer
 * that constructs. Each platform call is wrapped in runCatching, so an exception moves on to the
 * next option, and null results when every option fails. resolveSpeechActivityIntent offers the
 * activity-based alternative and returns an intent only when some activity can handle it.
 */
package cn.fenroren.okichat.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

object AndroidSpeechRecognizerResolver {
    /**
     * Free-form model, zh-CN for both language and preference, partial results on, and at most one
     * result.
     */
    fun buildRecognizeSpeechIntent(): Intent {
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
    }

    fun resolveSpeechActivityIntent(context: Context): Intent? {
        return runCatching {
            buildRecognizeSpeechIntent().apply {
                // Only this intent gets a prompt; the result is null when no activity resolves it
                // or resolution throws.
                putExtra(RecognizerIntent.EXTRA_PROMPT, "请说话")
            }.takeIf { intent ->
                intent.resolveActivity(context.packageManager) != null
            }
        }.getOrNull()
    }

    fun create(context: Context): SpeechRecognizer? {
        val appContext = context.applicationContext
        // A false or thrown availability check skips to the next option.
        if (runCatching { SpeechRecognizer.isRecognitionAvailable(appContext) }.getOrDefault(false)) {
            runCatching { SpeechRecognizer.createSpeechRecognizer(appContext) }
                .getOrNull()
                ?.let { return it }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext) }.getOrDefault(false)
        ) {
            runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext) }
                .getOrNull()
                ?.let { return it }
        }

        // Last fallback: query services that declare the recognition interface and bind to the
        // first whose recognizer constructs; a failed query yields an empty list.
        val intent = Intent(RecognitionService.SERVICE_INTERFACE)
        val services = runCatching {
            // API 33+ takes ResolveInfoFlags; older levels use the deprecated int-flag overload.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.ResolveInfoFlags.of(0L)
            } else {
                null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && flags != null) {
                appContext.packageManager.queryIntentServices(intent, flags)
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.queryIntentServices(intent, 0)
            }
        }.getOrNull().orEmpty()
        services
            .mapNotNull { it.serviceInfo }
            .firstNotNullOfOrNull { service ->
                val serviceName = ComponentName(service.packageName, service.name)
                runCatching {
                    SpeechRecognizer.createSpeechRecognizer(appContext, serviceName)
                }.getOrNull()
            }
            ?.let { return it }

        return null
    }
}
