package app.session.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import app.collect.clearHalfFiles
import app.collect.loadOrCreateInstallToken
import app.collect.signingCertificateDigest
import app.collect.validityFile
import app.collect.writeSessionValidity
import com.telbeno.mbwarband.game.session.SessionNative
import java.nio.ByteBuffer

/**
 * The served set of the tool page: the requests it answers, and whether it is bound to this
 * install, signing certificate and version by the native validity record.
 */
object ServedSetVerifier {
    @Volatile
    private var verified = false

    /** Why the last [installAndVerify] failed, or null. */
    @Volatile
    var failureDetail: String? = null
        private set

    /**
     * Makes the validity record if there is none, and checks it. A record made for another
     * install, certificate or version is dropped with the half files made from it.
     */
    fun installAndVerify(context: Context): Boolean {
        verified = false
        failureDetail = try {
            val input = sessionInput(context, versionCode(context))
            if (input == null) "no install token or signing certificate" else {
                val validity = validityFile(context)
                if (validity.exists() && !matches(validity.readBytes(), input)) {
                    validity.delete()
                    clearHalfFiles(context)
                }
                writeSessionValidity(context, input)
                if (validity.isFile && matches(validity.readBytes(), input)) null
                else "no session validity record"
            }
        } catch (e: Throwable) {
            e.toString()
        }
        verified = failureDetail == null
        return verified
    }

    fun isVerified(): Boolean = verified

    /** Requests of the served origin: https://appassets.androidplatform.net/mfsess/… */
    fun isServedUri(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == HOST && uri.path.orEmpty().startsWith(PREFIX)

    /** Headers of the answers to requests that are refused or not found. */
    fun buildHeaders(): Map<String, String> =
        mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff")

    /** The install token, the signing-certificate digest and [versionCode], or null. */
    internal fun sessionInput(context: Context, versionCode: Long): ByteArray? {
        val token = loadOrCreateInstallToken(context) ?: return null
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES,
        )
        val digest = signingCertificateDigest(info).takeIf { it.isNotEmpty() } ?: return null
        return token + digest + ByteBuffer.allocate(8).putLong(versionCode).array()
    }

    /** Whether [record] is the native validity record of [input]. */
    internal fun matches(record: ByteArray, input: ByteArray): Boolean =
        SessionNative.onMeasure(input)?.contentEquals(record) == true

    @Suppress("DEPRECATION")
    private fun versionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    private const val HOST = "appassets.androidplatform.net"
    private const val PREFIX = "/mfsess/"
}
