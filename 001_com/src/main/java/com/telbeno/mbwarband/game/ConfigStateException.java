package com.telbeno.mbwarband.game;

public final class ConfigStateException extends IllegalStateException {
    public ConfigStateException(String message) {
        super(message);
    }
}
