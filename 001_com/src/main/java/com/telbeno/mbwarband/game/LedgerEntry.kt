package com.telbeno.mbwarband.game

/** A ledger entry: a path and whether its original is backed up. */
data class LedgerEntry(val path: String, val backup: Boolean)
