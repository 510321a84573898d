package app.bridge

/** OVERRIDE: modId takes over hooks of targetId; SUPERSEDED: modId replaces the enabled targetId. */
enum class NoticeKind { OVERRIDE, SUPERSEDED }
