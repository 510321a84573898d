/*
 * Checked exception type that declares no fields or constructors of its own.
 */
package com.telbeno.mbwarband.game;

public final class ModuleException extends Exception {}
