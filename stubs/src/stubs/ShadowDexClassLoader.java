// Stand-in for the device's dex loading (dalvik.system.BaseDexClassLoader, so DexClassLoader):
// the JVM cannot run classes.dex, so this Robolectric shadow loads the same mod's classes from the
// .class entries that the bundled mod.jar carries beside classes.dex, through the parent loader the
// app chose (sandbox or app loader). Not part of the app.
package stubs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "dalvik.system.BaseDexClassLoader")
public class ShadowDexClassLoader {
    @RealObject private ClassLoader realObject;
    private String dexPath;
    private URLClassLoader classes;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
        this.dexPath = dexPath;
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (classes == null) {
            try {
                classes = new URLClassLoader(new URL[]{new File(dexPath).toURI().toURL()}, realObject.getParent());
            } catch (MalformedURLException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        return classes.loadClass(name);
    }
}
