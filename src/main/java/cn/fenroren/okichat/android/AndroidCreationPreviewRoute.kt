package cn.fenroren.okichat.android

/**
 * Screens of the creation preview flow.
 */
internal enum class AndroidCreationPreviewRoute {
    /**
     * Reordering entries changes their ordinal values and compareTo results.
     */
    EXPRESSION,
    RECOMMENDATION,
    REVIEW,
    RELATIONSHIP,
    CUSTOM,
    CUSTOM_IDENTITY,
    CUSTOM_INNER,
    CUSTOM_CONFIRM,
    CUSTOM_APPEARANCE,
    BIRTH,
}
