/*
 * Carries a document string, a network-allowed flag and optional JSON data.
 */
package app.bridge

import org.json.JSONObject

data class SettingsFrame(val document: String, val networkAllowed: Boolean, val data: JSONObject?)
