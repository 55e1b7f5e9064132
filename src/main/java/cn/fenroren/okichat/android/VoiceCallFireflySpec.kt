package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

/** Firefly specification for the front/back voice-call atmosphere. */
internal data class VoiceCallFireflySpec(
    val xNorm: Float,
    val yNorm: Float,
    val radiusDp: Float,
    val freqX: Float,
    val freqY: Float,
    val freqZ: Float,
    val ampXNorm: Float,
    val ampYNorm: Float,
    val phaseX: Float,
    val phaseY: Float,
    val phaseZ: Float,
    val isFront: Boolean,
    val coreColor: Color,
    val glowColor: Color,
)
