package app.bridge

/** Review state of an installed package; code is what the native plan carries. */
enum class ReviewStatus(val code: Int) { UNREVIEWED(0), REVIEWED(1) }
