/*
 * Pairs one TextDefectKind with a message string; both fields are read-only.
 */
package com.telbeno.mbwarband.game

class StatusMessage(val kind: TextDefectKind, val message: String)
