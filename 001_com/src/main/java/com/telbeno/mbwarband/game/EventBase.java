/*
 * Empty abstract base type that declares no members.
 */
package com.telbeno.mbwarband.game;

public abstract class EventBase {}
