// Stand-in for libmodlauncher's loader bindings: a Robolectric shadow of
// com.telbeno.mbwarband.game.NativeCompatibility whose host load and game binding succeed unless a
// test names them in ShadowNativeMods.failing. Not part of the app.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.telbeno.mbwarband.game.NativeCompatibility")
public class ShadowNativeCompatibility {
    @Implementation protected String lastError() { return ShadowNativeMods.error; }
    @Implementation protected boolean loadHost(String path) { return !ShadowNativeMods.failing.contains("loadHost"); }
    @Implementation protected boolean bindGame() { return !ShadowNativeMods.failing.contains("bindGame"); }
}
