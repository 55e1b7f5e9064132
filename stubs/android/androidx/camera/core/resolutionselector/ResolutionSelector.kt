// Stand-in for androidx.camera.core.resolutionselector (CameraX, served only by Google's
// repository): the size an analysis use case asks for; the stand-in camera makes frames of that
// size.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var strategy: ResolutionStrategy? = null

        fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = apply { this.strategy = strategy }

        fun build(): ResolutionSelector = ResolutionSelector(strategy)
    }
}
