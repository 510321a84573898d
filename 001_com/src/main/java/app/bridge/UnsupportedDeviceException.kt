package app.bridge

class UnsupportedDeviceException(message: String) : RuntimeException(message)
