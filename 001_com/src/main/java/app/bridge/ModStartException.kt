package app.bridge

/** A start failure whose message is shown to the user unchanged. */
class ModStartException(message: String) : RuntimeException(message)
