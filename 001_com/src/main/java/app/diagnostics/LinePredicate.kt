package app.diagnostics

// Matches log lines that contain the needle; kind 0 also skips vector report lines.
class LinePredicate(@JvmField val needle: String, @JvmField val kind: Int) : (String) -> Boolean {

    override fun invoke(line: String): Boolean {
        return when (kind) {
            // A matching line that also contains the vector report marker is excluded; an empty
            // needle matches every other line.
            0 -> line.contains(needle) && !line.contains("SR-REPORT vector")
            else -> line.contains(needle)
        }
    }
}
