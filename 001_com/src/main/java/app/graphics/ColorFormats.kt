package app.graphics

import android.opengl.EGL14
import android.opengl.EGLConfig
import com.telbeno.mbwarband.game.WindowColour

/** The colour formats the display offers for windows, read from its EGL configs. */
object ColorFormats {
    private const val EGL_COLOR_COMPONENT_TYPE_EXT = 0x3339
    private const val EGL_COLOR_COMPONENT_TYPE_FLOAT_EXT = 0x333B

    /** Null when EGL cannot be asked. */
    fun supportedFormats(): List<WindowColour>? = runCatching {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1))
        try {
            val count = IntArray(1)
            EGL14.eglGetConfigs(display, null, 0, 0, count, 0)
            val configs = arrayOfNulls<EGLConfig>(count[0])
            EGL14.eglGetConfigs(display, configs, 0, configs.size, count, 0)
            configs.filterNotNull().map { config ->
                fun attribute(name: Int) = IntArray(1).also { EGL14.eglGetConfigAttrib(display, config, name, it, 0) }[0]
                WindowColour(attribute(EGL14.EGL_RED_SIZE), attribute(EGL14.EGL_GREEN_SIZE), attribute(EGL14.EGL_BLUE_SIZE),
                    attribute(EGL_COLOR_COMPONENT_TYPE_EXT) == EGL_COLOR_COMPONENT_TYPE_FLOAT_EXT)
            }.distinct()
        } finally {
            EGL14.eglTerminate(display)
        }
    }.getOrNull()
}
