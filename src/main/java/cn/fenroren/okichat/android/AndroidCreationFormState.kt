/*
 * Holds the creation form's chosen capability, music pipeline and singer gender, and turns
 * composer text into a placeholder, a validation message or a submission of tool fields plus
 * display text. The state is immutable: activate and selectPipeline return new copies, so callers
 * must keep the returned value. For every non-null capability, submission returns null exactly
 * where validationMessage returns a message, since both trim the text and check the same
 * conditions.
 */
package cn.fenroren.okichat.android

/**
 * All three fields default to null, meaning no capability is active yet; a chosen gender survives
 * only while the pipeline stays VOCAL_SONG or the same capability is re-activated.
 */
internal data class AndroidCreationFormState(
    val capability: AndroidCreationCapability? = null,
    val selectedPipeline: AndroidCreationMusicPipelineChoice? = null,
    val selectedGender: AndroidCreationMusicGenderChoice? = null,
) {
    fun activate(next: AndroidCreationCapability): AndroidCreationFormState {
        // Re-activating the current capability keeps the user's choices; the only change is that
        // MUSIC with no pipeline gets VOCAL_SONG filled in.
        if (capability == next) {
            return if (next == AndroidCreationCapability.MUSIC && selectedPipeline == null) {
                copy(selectedPipeline = AndroidCreationMusicPipelineChoice.VOCAL_SONG)
            } else {
                this
            }
        }
        // Switching to a different capability discards any pipeline and gender, so returning to
        // MUSIC later restarts at VOCAL_SONG with no gender.
        return AndroidCreationFormState(
            capability = next,
            selectedPipeline = if (next == AndroidCreationCapability.MUSIC) {
                AndroidCreationMusicPipelineChoice.VOCAL_SONG
            } else {
                null
            },
        )
    }

    fun selectPipeline(pipeline: AndroidCreationMusicPipelineChoice): AndroidCreationFormState {
        // Any pipeline other than VOCAL_SONG clears the gender, while choosing VOCAL_SONG keeps
        // whatever gender was already set.
        return copy(
            selectedPipeline = pipeline,
            selectedGender = if (pipeline == AndroidCreationMusicPipelineChoice.VOCAL_SONG) selectedGender else null,
        )
    }

    val composerPlaceholder: String?
        get() {
            // Returns null when no capability is active, so there is no hint text.
            return when (capability) {
                AndroidCreationCapability.PHOTO_STUDIO -> "输入拍照地点"
                AndroidCreationCapability.DRAWING -> "输入画面描述"
                AndroidCreationCapability.WEB_SEARCH -> "查询内容"
                AndroidCreationCapability.WEATHER -> "输入城市或地点"
                AndroidCreationCapability.MUSIC -> "输入音乐主题"
                null -> null
            }
        }

    fun validationMessage(composerText: String): String? {
        // Trimming makes whitespace-only input count as empty.
        val content = composerText.trim()
        return when (capability) {
            AndroidCreationCapability.DRAWING -> if (content.isEmpty()) "先在下方说说想画什么" else null
            AndroidCreationCapability.WEB_SEARCH -> if (content.isEmpty()) "先在下方输入想查的内容" else null
            AndroidCreationCapability.WEATHER -> if (content.isEmpty()) "先在下方输入城市或地点" else null
            AndroidCreationCapability.MUSIC -> when {
                // The pipeline is checked before the text, so the pipeline message is shown first
                // when both are missing.
                selectedPipeline == null -> "先选一个音乐类型"
                content.isEmpty() -> "再在下方输入音乐主题"
                else -> null
            }
            AndroidCreationCapability.PHOTO_STUDIO, null -> null
        }
    }

    /**
     * Returns null whenever the form cannot be sent: no capability, empty required text, or MUSIC
     * without a pipeline.
     */
    fun submission(composerText: String): AndroidCreationFormSubmission? {
        val content = composerText.trim()
        return when (capability) {
            // PHOTO_STUDIO never returns null; the place text is optional and is only added to the
            // fields when it is non-empty.
            AndroidCreationCapability.PHOTO_STUDIO -> AndroidCreationFormSubmission(
                fields = buildMap {
                    put("photo_mode", "oki_selfie")
                    if (content.isNotEmpty()) put("content", content)
                },
                displayText = if (content.isEmpty()) "拍一张自拍" else "拍一张在${content}的自拍",
            )
            AndroidCreationCapability.DRAWING -> if (content.isEmpty()) {
                null
            } else {
                AndroidCreationFormSubmission(
                    fields = mapOf("content" to content, "image_operation" to "create"),
                    displayText = content,
                )
            }
            AndroidCreationCapability.WEB_SEARCH -> if (content.isEmpty()) {
                null
            } else {
                AndroidCreationFormSubmission(fields = mapOf("query" to content), displayText = content)
            }
            AndroidCreationCapability.WEATHER -> if (content.isEmpty()) {
                null
            } else {
                AndroidCreationFormSubmission(
                    fields = mapOf("location" to content),
                    displayText = "查一下${content}今天的天气",
                    weatherLocation = content,
                )
            }
            AndroidCreationCapability.MUSIC -> {
                // These early returns leave submission itself with null, not only this branch.
                val pipeline = selectedPipeline ?: return null
                if (content.isEmpty()) return null

                val toolArgs = buildMap {
                    put("music_pipeline", pipeline.wireValue)
                    put("content", content)
                    // Both null and ANY leave music_gender out of the arguments.
                    if (selectedGender != null && selectedGender != AndroidCreationMusicGenderChoice.ANY) {
                        put("music_gender", selectedGender.wireValue)
                    }
                }

                // Yields an empty string for null or ANY, so the display text then has no singer
                // part.
                val genderLabel = selectedGender
                    ?.takeIf { it != AndroidCreationMusicGenderChoice.ANY }
                    ?.label
                    ?.let { "${it}唱的" }
                    .orEmpty()

                AndroidCreationFormSubmission(
                    fields = toolArgs,
                    displayText = "做一首${genderLabel}${pipeline.displayWord}：$content",
                )
            }
            null -> null
        }
    }
}
