/*
 * Orders version strings part by part, returning a negative number, zero or a positive number like
 * a comparator.
 */
package app.bridge

internal object VersionComparator {
    val VERSION_PATTERN = Regex("[0-9]+(?:[.][0-9]+)*")

    fun compareVersions(left: String, right: String): Int {
        val leftParts = splitVersion(left)
        val rightParts = splitVersion(right)
        for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
            val leftPart = leftParts.getOrNull(index)
            val rightPart = rightParts.getOrNull(index)
            val leftNumber = leftPart == null || leftPart.all(Char::isDigit)
            val rightNumber = rightPart == null || rightPart.all(Char::isDigit)
            val order = if (leftNumber && rightNumber) {
                // Numeric parts compare by length after dropping leading zeros, then digit by
                // digit, so 1.10 ranks above 1.9 and 01 equals 1. A missing part counts as 0 when
                // the other part is numeric, so 1.0 equals 1.
                val left = (leftPart ?: "0").trimStart('0')
                val right = (rightPart ?: "0").trimStart('0')
                left.length.compareTo(right.length).takeIf { it != 0 } ?: left.compareTo(right)
            } else when {
                // Against a non-numeric part, the shorter version ranks higher, so 1.0 ranks above
                // 1.0-beta.
                leftPart == null -> 1
                rightPart == null -> -1
                else -> leftPart.compareTo(rightPart)
            }
            if (order != 0) return order
        }
        return 0
    }

    /**
     * Strips one leading v and splits on the characters . - + and _, dropping empty pieces, so
     * v1..2 gives [1, 2].
     */
    private fun splitVersion(version: String) =
        version.trim().removePrefix("v").split('.', '-', '+', '_').filter { it.isNotEmpty() }
}
