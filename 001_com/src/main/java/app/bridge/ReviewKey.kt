/*
 * Identifies a review by mod id, version and SHA-256; equality covers all three.
 */
package app.bridge

data class ReviewKey(val modId: String, val version: String, val sha256: String)
