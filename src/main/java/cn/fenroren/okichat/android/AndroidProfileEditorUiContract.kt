/*
 * Holds shared editor styling numbers and the fixed, ordered label text for screen titles, basics
 * cards, relationship sections and rows.
 */
package cn.fenroren.okichat.android

object AndroidProfileEditorUiContract {
    /**
     * The corner radius is in dp; both alpha values are fractions between 0 and 1.
     */
    const val INPUT_CARD_CORNER_DP = 14
    const val INPUT_CARD_BORDER_ALPHA = 0.16f
    const val SELECTED_GRID_FILL_ALPHA = 0.12f

    val screenTitles = listOf("档案", "人格与说话方式")
    val basicsCards = listOf("形象", "名字", "性别", "称呼你", "口头禅", "喜欢什么", "人生几要素")
    val relationshipSections = listOf("人格基础", "想法和边界")
    val relationshipRows = listOf("你们的关系", "说话感觉", "性格底色", "回复长短", "相处方式")
}
