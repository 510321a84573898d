package app.ai

/** The phrases of one language for each group key and each order preset key of OrderPresets. */
class VoiceOrderTerms(val groups: Map<String, List<String>>, val orders: Map<String, List<String>>)
