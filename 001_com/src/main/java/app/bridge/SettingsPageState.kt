package app.bridge

enum class SettingsPageState { INITIAL }
