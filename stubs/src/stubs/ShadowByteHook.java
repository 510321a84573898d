// Stand-in for ByteHook's native part (libbytehook.so): a Robolectric shadow of the served
// com.bytedance.android.bytehook.ByteHook whose native init succeeds and keeps the mode it was
// given; its Java part is the real one. Not part of the app.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bytedance.android.bytehook.ByteHook")
public class ShadowByteHook {
    public static int mode = -1;

    @Implementation
    protected static int nativeInit(int mode, boolean debug) {
        ShadowByteHook.mode = mode;
        return 0;
    }

    @Implementation protected static void nativeSetRecordable(boolean recordable) {}
}
