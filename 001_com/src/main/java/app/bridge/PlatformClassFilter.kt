/*
 * Decides whether a class name passes a fixed name check, using only immutable sets and a map that
 * are built once when the singleton object initializes. isAllowed is the entry point. It accepts a
 * name found exactly in contextClasses, a name that is a key of allowedMembers, or a name that
 * isPlatformClass accepts. isPlatformClass tries an exact match in platformClasses first, then a
 * nested-class wildcard built from the outer class, then a package wildcard built from the
 * package. Every check is a plain string lookup, so no class is loaded and calls may come in any
 * order.
 */
package app.bridge

/**
 * Allowlist (and small denylist) of classes JavaMods may reference.
 *
 * The whitelist covers standard JVM classes and a selection of Android
 * platform classes. Entries ending in `*` allow every class in that
 * package, or every nested class of that outer class.
 */
object PlatformClassFilter {

    /**
     * Entries are either exact binary class names or wildcards, and the \$ in the source is a
     * Kotlin escape, so each stored string holds a literal dollar sign, as in java.util.Map$Entry.
     * An entry ending in $* covers the nested classes of that outer class. An entry ending in .*
     * covers only classes declared directly in that package, so java.util.concurrent.* does not
     * reach java.util.concurrent.atomic.AtomicInteger; that package needs its own entry. An exact
     * entry such as android.widget.Button covers that class alone, not
     * android.widget.Button$Something.
     */
    val platformClasses: Set<String> = setOf(
        // -------- java.lang --------
        "java.lang.Object", "java.lang.String", "java.lang.StringBuilder",
        "java.lang.StringBuffer", "java.lang.CharSequence", "java.lang.Character",
        "java.lang.Boolean", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
        "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Number",
        "java.lang.Math", "java.lang.StrictMath", "java.lang.Comparable",
        "java.lang.Iterable", "java.lang.Runnable", "java.lang.AutoCloseable",
        "java.lang.Enum", "java.lang.Void", "java.lang.Cloneable",
        "java.lang.Appendable", "java.lang.Thread", "java.lang.ThreadLocal",
        "java.lang.Throwable", "java.lang.Exception", "java.lang.RuntimeException",
        "java.lang.Error", "java.lang.IllegalArgumentException",
        "java.lang.IllegalStateException", "java.lang.NullPointerException",
        "java.lang.IndexOutOfBoundsException",
        "java.lang.ArrayIndexOutOfBoundsException",
        "java.lang.StringIndexOutOfBoundsException",
        "java.lang.UnsupportedOperationException",
        "java.lang.ArithmeticException", "java.lang.ClassCastException",
        "java.lang.NumberFormatException", "java.lang.InterruptedException",
        "java.lang.AssertionError", "java.lang.CloneNotSupportedException",
        "java.lang.NoSuchFieldError",
        "java.lang.Deprecated", "java.lang.FunctionalInterface",
        "java.lang.SafeVarargs", "java.lang.annotation.*",
        "java.lang.ref.WeakReference", "java.lang.ref.SoftReference",
        "java.lang.ref.Reference", "dalvik.annotation.*",

        // -------- java.util --------
        "java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap",
        "java.util.LinkedHashMap", "java.util.TreeMap", "java.util.HashSet",
        "java.util.LinkedHashSet", "java.util.TreeSet", "java.util.ArrayDeque",
        "java.util.PriorityQueue", "java.util.Arrays", "java.util.Collections",
        "java.util.Collection", "java.util.List", "java.util.Map",
        "java.util.Map\$Entry", "java.util.Set", "java.util.Iterator",
        "java.util.ListIterator", "java.util.Deque", "java.util.Queue",
        "java.util.SortedMap", "java.util.NavigableMap", "java.util.SortedSet",
        "java.util.NavigableSet", "java.util.Comparator", "java.util.Objects",
        "java.util.Optional", "java.util.Random", "java.util.Locale",
        "java.util.StringJoiner", "java.util.BitSet", "java.util.EnumMap",
        "java.util.EnumSet", "java.util.AbstractList", "java.util.AbstractMap",
        "java.util.AbstractSet", "java.util.AbstractCollection",
        "java.util.NoSuchElementException",
        "java.util.ConcurrentModificationException",
        "java.util.function.*",
        "java.util.regex.*",

        // -------- java.util.concurrent ----------------------------------
        "java.util.concurrent.*",
        "java.util.concurrent.atomic.*",
        "java.util.concurrent.locks.*",

        // -------- java.io / java.nio -----------------------------------
        "java.io.InputStream", "java.io.OutputStream",
        "java.io.ByteArrayInputStream", "java.io.ByteArrayOutputStream",
        "java.io.Reader", "java.io.Writer", "java.io.StringReader",
        "java.io.StringWriter", "java.io.BufferedReader", "java.io.BufferedWriter",
        "java.io.InputStreamReader", "java.io.OutputStreamWriter",
        "java.io.DataInputStream", "java.io.DataOutputStream",
        "java.io.IOException", "java.io.EOFException",
        "java.io.UncheckedIOException", "java.io.Closeable",
        "java.io.Flushable", "java.io.Serializable",
        "java.nio.Buffer", "java.nio.ByteBuffer", "java.nio.ByteOrder",
        "java.nio.CharBuffer", "java.nio.ShortBuffer",
        "java.nio.IntBuffer", "java.nio.LongBuffer",
        "java.nio.FloatBuffer", "java.nio.DoubleBuffer",
        "java.nio.charset.Charset", "java.nio.charset.StandardCharsets",

        // -------- android.util ----------------------------------------
        "android.util.Log", "android.util.DisplayMetrics",
        "android.util.TypedValue", "android.util.AttributeSet",
        "android.util.SparseArray", "android.util.SparseIntArray",
        "android.util.SparseBooleanArray", "android.util.LongSparseArray",
        "android.util.ArrayMap", "android.util.ArraySet",
        "android.util.LruCache", "android.util.Pair", "android.util.Size",
        "android.util.SizeF",

        // -------- android.os -------------------------------------------
        "android.os.Handler", "android.os.Handler\$Callback",
        "android.os.Looper", "android.os.Message",
        "android.os.Build", "android.os.Build\$VERSION",
        "android.os.Build\$VERSION_CODES", "android.os.Debug\$MemoryInfo",

        // -------- android.content.res ----------------------------------
        "android.content.res.Resources",
        "android.content.res.Configuration",

        // -------- android.view -----------------------------------------
        "android.view.View", "android.view.View\$*",
        "android.view.ViewGroup", "android.view.ViewGroup\$*",
        "android.view.ViewParent", "android.view.ViewTreeObserver",
        "android.view.ViewTreeObserver\$*",
        "android.view.Gravity",
        "android.view.MotionEvent", "android.view.KeyEvent",
        "android.view.WindowManager\$LayoutParams",
        "android.view.Choreographer", "android.view.Choreographer\$FrameCallback",
        "android.view.Display", "android.view.Display\$Mode",
        "android.view.ViewConfiguration", "android.view.VelocityTracker",
        "android.view.GestureDetector", "android.view.GestureDetector\$*",
        "android.view.ScaleGestureDetector",
        "android.view.ScaleGestureDetector\$*",
        "android.view.HapticFeedbackConstants",
        "android.view.ViewPropertyAnimator",
        "android.view.animation.*",

        // -------- android.animation ------------------------------------
        "android.animation.Animator", "android.animation.Animator\$*",
        "android.animation.AnimatorSet",
        "android.animation.AnimatorListenerAdapter",
        "android.animation.ValueAnimator",
        "android.animation.ValueAnimator\$*",
        "android.animation.TimeInterpolator",
        "android.animation.TypeEvaluator",
        "android.animation.ArgbEvaluator",
        "android.animation.FloatEvaluator",
        "android.animation.IntEvaluator",

        // -------- android.widget ---------------------------------------
        "android.widget.TextView", "android.widget.TextView\$*",
        "android.widget.Button",
        "android.widget.ImageView", "android.widget.ImageView\$*",
        "android.widget.ImageButton",
        "android.widget.LinearLayout", "android.widget.LinearLayout\$*",
        "android.widget.FrameLayout", "android.widget.FrameLayout\$*",
        "android.widget.RelativeLayout", "android.widget.RelativeLayout\$*",
        "android.widget.ScrollView",
        "android.widget.HorizontalScrollView",
        "android.widget.CompoundButton", "android.widget.CompoundButton\$*",
        "android.widget.CheckBox", "android.widget.RadioButton",
        "android.widget.RadioGroup", "android.widget.RadioGroup\$*",
        "android.widget.Switch", "android.widget.ToggleButton",
        "android.widget.SeekBar", "android.widget.SeekBar\$*",
        "android.widget.AbsSeekBar", "android.widget.ProgressBar",
        "android.widget.EditText", "android.widget.Space",
        "android.widget.Toast",
        "android.widget.PopupWindow", "android.widget.PopupWindow\$*",

        // -------- android.graphics -------------------------------------
        "android.graphics.Canvas", "android.graphics.Paint",
        "android.graphics.Paint\$*",
        "android.graphics.Path", "android.graphics.Path\$*",
        "android.graphics.Rect", "android.graphics.RectF",
        "android.graphics.Point", "android.graphics.PointF",
        "android.graphics.Color",
        "android.graphics.Matrix",
        "android.graphics.Bitmap", "android.graphics.Bitmap\$*",
        "android.graphics.BitmapFactory",
        "android.graphics.BitmapFactory\$Options",
        "android.graphics.Shader",
        "android.graphics.Shader\$*",
        "android.graphics.LinearGradient",
        "android.graphics.RadialGradient",
        "android.graphics.SweepGradient",
        "android.graphics.BitmapShader",
        "android.graphics.PorterDuff",
        "android.graphics.PorterDuff\$*",
        "android.graphics.PorterDuffXfermode",
        "android.graphics.PorterDuffColorFilter",
        "android.graphics.ColorFilter",
        "android.graphics.ColorMatrix",
        "android.graphics.ColorMatrixColorFilter",
        "android.graphics.PixelFormat",
        "android.graphics.Typeface",
        "android.graphics.Region",
        "android.graphics.PathEffect",
        "android.graphics.DashPathEffect",
        "android.graphics.CornerPathEffect",
        "android.graphics.Outline",
        "android.graphics.Insets",
        "android.graphics.drawable.Drawable",
        "android.graphics.drawable.ColorDrawable",
        "android.graphics.drawable.GradientDrawable",
        "android.graphics.drawable.GradientDrawable\$*",
        "android.graphics.drawable.ShapeDrawable",
        "android.graphics.drawable.LayerDrawable",
        "android.graphics.drawable.shapes.*",

        // -------- android.text ----------------------------------------
        "android.text.TextUtils", "android.text.TextUtils\$*",
        "android.text.TextPaint",
        "android.text.SpannableString",
        "android.text.SpannableStringBuilder",
        "android.text.Spanned",
        "android.text.Spannable",
        "android.text.Editable",
        "android.text.TextWatcher",
        "android.text.InputType",
        "android.text.InputFilter", "android.text.InputFilter\$*",
        "android.text.StaticLayout",
        "android.text.StaticLayout\$Builder",
        "android.text.Layout", "android.text.Layout\$*",
        "android.text.style.CharacterStyle",
        "android.text.style.ForegroundColorSpan",
        "android.text.style.BackgroundColorSpan",
        "android.text.style.StyleSpan",
        "android.text.style.RelativeSizeSpan",
        "android.text.style.AbsoluteSizeSpan",
        "android.text.style.UnderlineSpan",
        "android.text.style.StrikethroughSpan",

        // -------- mod API ------------------
        "com.telbeno.mbwarband.modapi.JavaMod",
        "com.telbeno.mbwarband.modapi.JavaModContext"
    )

    /**
     * Returns true as soon as one of three checks passes, running the two exact lookups before the
     * pattern matching in isPlatformClass. The in operator on a map tests its keys, so a name like
     * java.lang.System or android.os.Process is accepted here as a whole class; this method never
     * reads the member-name sets stored as the map's values. Context names match exactly only:
     * android.content.Context passes, but android.content.Context$X fails every step, because
     * platformClasses has no Context wildcard.
     */
    fun isAllowed(name: String): Boolean =
        name in contextClasses ||
            name in allowedMembers ||
            isPlatformClass(name)

    /**
     * Expects a binary name that uses dollar signs for nesting, like
     * android.view.View$OnClickListener. The dotted form android.view.View.OnClickListener fails,
     * because its package step builds android.view.View.* and that entry is not listed. An empty
     * name, or a name without a dot such as String, falls through both steps and returns false.
     * Each step builds at most one candidate string, so a call makes at most three set probes.
     */
    fun isPlatformClass(className: String): Boolean {
        // Exact entries are tried first, which is how listed nested classes without a wildcard of
        // their own, such as android.os.Build$VERSION, get through.
        if (className in platformClasses) return true
        // Allow inner classes whose outer is a known platform class.
        val dollar = className.lastIndexOf('$')
        // lastIndexOf returns -1 when there is no dollar sign. The greater-than-zero test also
        // skips a name that starts with one, so only names with a real outer part reach this step.
        if (dollar > 0) {
            // Keeps the dollar sign so the candidate matches the stored $* form:
            // android.view.View$OnClickListener yields android.view.View$ and then
            // android.view.View$*. Only the innermost outer class is tried, so
            // android.view.View$A$B builds android.view.View$A$* and falls through.
            val outer = className.substring(0, dollar + 1)
            // Plus binds tighter than in, so the concatenated string is what gets looked up. A
            // miss here is not final, because a nested class inside a wildcard package can still
            // pass the package step below.
            if (outer + "*" in platformClasses) return true
        }
        // Allow any class under a known platform package.
        val dot = className.lastIndexOf('.')
        // The last dot is used, so for java.util.regex.Pattern$Flag the dot before Pattern gives
        // the package java.util.regex., which is listed as a wildcard, even though the dollar step
        // missed.
        if (dot > 0) {
            // Keeps the trailing dot so the candidate matches the stored .* form:
            // java.util.function.Function becomes java.util.function. and then
            // java.util.function.*, which is listed.
            val pkg = className.substring(0, dot + 1)
            // Only the immediate package is built, so java.util.concurrent.locks.ReentrantLock
            // matches through its own listed package and never through java.util.concurrent.*.
            if (pkg + "*" in platformClasses) return true
        }
        // Reached for any name outside every list, for example java.io.File, which has neither an
        // exact entry nor a java.io.* wildcard.
        return false
    }

    // Android context classes.
    val contextClasses = setOf(
        "android.content.Context",
        "android.app.Activity"
    )

    // Method names treated as sensitive.
    val sensitiveMethods = setOf(
        "decodeFile",
        "createFromFile",
        "createFromPath",
        "setDefaultUncaughtExceptionHandler",
        "setUncaughtExceptionHandler",
        "getAllStackTraces",
        "setAutoLinkMask"
    )

    // Platform classes mapped to the member names allowed on each.
    val allowedMembers = mapOf(
        "java.lang.System" to setOf(
            "currentTimeMillis", "nanoTime", "arraycopy",
            "identityHashCode", "lineSeparator"
        ),
        "java.lang.Class" to setOf(
            "getName", "getSimpleName", "isInstance", "cast",
            "desiredAssertionStatus", "equals", "hashCode", "toString"
        ),
        "java.lang.Runtime" to setOf(
            "getRuntime", "availableProcessors", "totalMemory",
            "freeMemory", "maxMemory"
        ),
        "android.os.Process" to setOf(
            "myPid", "myTid", "myUid", "getElapsedCpuTime"
        ),
        "android.os.SystemClock" to setOf(
            "uptimeMillis", "elapsedRealtime",
            "elapsedRealtimeNanos", "currentThreadTimeMillis", "sleep"
        ),
        "android.os.Debug" to setOf(
            "getNativeHeapAllocatedSize", "getNativeHeapSize",
            "getNativeHeapFreeSize", "getPss", "getMemoryInfo"
        )
    )
}
