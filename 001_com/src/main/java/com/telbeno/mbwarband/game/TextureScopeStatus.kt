/*
 * Names a texture scope together with a nullable ready flag.
 */
package com.telbeno.mbwarband.game

data class TextureScopeStatus(val scope: String, val ready: Boolean?)
