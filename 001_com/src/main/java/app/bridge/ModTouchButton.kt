package app.bridge

// A touch button declared by a mod.
data class ModTouchButton(
    val id: String,
    val action: String,
    val scene: String,
    val x: Int,
    val y: Int,
    val size: Int,
    val condition: String?,
    val label: String?,
    val icon: String?,
)
