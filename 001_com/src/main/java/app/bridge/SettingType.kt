package app.bridge

enum class SettingType(val code: Int) { BOOL(0), INT(1), FLOAT(2), STRING(3) }
