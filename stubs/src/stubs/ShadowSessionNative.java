// Stand-in for the native session component (SessionNative's library, not part of this source): a
// Robolectric shadow that makes no validity record and serves no file, so the served set does not
// verify and the tool page does not load. signPackage() gives the package the signing certificate
// an installed app has on a device, so that the check asks this component. Not part of the app.
package stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.nio.charset.StandardCharsets;

@Implements(className = "com.telbeno.mbwarband.game.session.SessionNative")
public class ShadowSessionNative {
    @Implementation
    public static byte[] onHoverEvent(String path) {
        return null;
    }

    @Implementation
    public static byte[] onMeasure(byte[] bytes) {
        return null;
    }

    /** Signs the installed package with a certificate of the stand-in's own. */
    public static void signPackage(Context context) {
        Signature[] certificate = {new Signature("stand-in signing certificate".getBytes(StandardCharsets.US_ASCII))};
        PackageInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(certificate);
        info.signatures = certificate;
    }
}
