package com.telbeno.mbwarband.game

class CsvLineMapper(
    private val map: LinkedHashMap<Any?, Any?>,
    private val mode: Int,
) : (Any?) -> Any? {
    /**
     * Mode 0 expects a String and other modes expect a TextDefectKind; any other input throws
     * ClassCastException.
     */
    override fun invoke(o: Any?): String =
        when (mode) {
            // Records a matching line's id and trimmed value, passing the line through.
            0 -> {
                val str = o as String
                val match = GameConfig.assignmentPattern.matchEntire(str)
                if (match != null) {
                    val id = match.groupValues[2]
                    val trimmed = match.groupValues[4].trim()
                    // A repeated id overwrites the earlier value.
                    map[id] = trimmed
                }
                str
            }

            // Labels a defect kind with its recorded text.
            else -> {
                val severity = o as TextDefectKind
                // A kind with no recorded text prints as "<label> null".
                val message = map[severity]
                "${severity.label} $message"
            }
        }
}
