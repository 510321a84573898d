/*
 * Records one notice of a given kind, linking a mod, a target and a hook count.
 */
package app.bridge

data class ModNotice(val kind: NoticeKind, val modId: String, val targetId: String, val hookCount: Int)
