package tool

import app.diagnostics.NamedThreadFactory
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Executors of the tool process. */
object ToolExecutors {
    /** One daemon thread, "beacon", for start-up work off the UI thread. */
    val background: Executor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))
}
