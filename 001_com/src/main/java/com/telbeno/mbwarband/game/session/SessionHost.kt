package com.telbeno.mbwarband.game.session

import android.content.Context
import app.collect.gameHalfFile
import app.collect.validityFile
import app.collect.writeFileAtomically
import app.session.bridge.ServedSetVerifier

/** The game process's side of the session. */
object SessionHost {
    /**
     * Checks the validity record against this install, certificate and [versionCode], and writes
     * the game half (the record's second half). False when there is no valid record.
     */
    fun validate(context: Context, versionCode: Long): Boolean {
        val input = ServedSetVerifier.sessionInput(context, versionCode) ?: return false
        val record = validityFile(context).takeIf { it.isFile }?.readBytes() ?: return false
        if (!ServedSetVerifier.matches(record, input)) return false
        return writeFileAtomically(gameHalfFile(context), record.copyOfRange(16, 32))
    }
}
