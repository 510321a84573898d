/*
 * Identifies a referenced field or method by owner class, simple name and signature.
 */
package app.bridge

data class MemberRef(val owner: String, val name: String, val signature: String)
