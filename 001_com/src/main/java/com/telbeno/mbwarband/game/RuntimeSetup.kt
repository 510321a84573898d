package com.telbeno.mbwarband.game

import android.content.Context

/**
 * Made by the tool right before it starts the game. The source shows no work for it to do: the
 * game process sets up its runtime itself (ModRuntimeLauncher).
 */
class RuntimeSetup(context: Context)
