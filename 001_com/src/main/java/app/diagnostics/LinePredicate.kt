package app.diagnostics

import app.logs.LineFilter

// Matches log lines that contain the needle; kind 0 also skips vector report lines.
class LinePredicate(@JvmField val needle: String, @JvmField val kind: Int) : LineFilter {

    override fun apply(value: Any?): Any? {
        val line = value as String
        return when (kind) {
            // A matching line that also contains the vector report marker is excluded; an empty
            // needle matches every other line.
            0 -> line.contains(needle) && !line.contains("SR-REPORT vector")
            else -> line.contains(needle)
        }
    }
}
