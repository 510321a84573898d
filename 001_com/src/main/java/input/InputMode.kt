package input

/** Where the tool's key and gamepad input goes: nowhere special, or captured for the page. */
enum class InputMode { OFF, KEYBOARD, GAMEPAD }
