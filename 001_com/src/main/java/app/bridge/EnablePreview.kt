/*
 * Groups the id lists, conflict overrides and an optional problem message reported for one enable
 * preview.
 */
package app.bridge

data class EnablePreview(
    val required: List<String>,
    val enable: List<String>,
    val suggested: List<String>,
    val supersededBy: List<String>,
    val overrides: List<ConflictOverride>,
    val problem: String?
)
