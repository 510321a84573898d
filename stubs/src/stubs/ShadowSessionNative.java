// Stand-in for the native session component (SessionNative's library, not part of this source): a
// Robolectric shadow that makes no validity record and serves no file, so the served set does not
// verify and the tool page does not load. Not part of the app.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
}
