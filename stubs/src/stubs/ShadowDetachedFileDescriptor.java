// Stand-in for the device's raw file descriptors (not part of the app): a Robolectric shadow of
// ParcelFileDescriptor whose detachFd hands out the number of the open file, leaving the file open
// until adoptFd takes that number back, as the kernel keeps it (of a wrapper, as ContentResolver hands
// out over the provider's descriptor, the wrapped one is detached); and of libcore's Linux, whose fstat
// reads the size and time of the file open under a descriptor (through /proc/self/fd). Robolectric's
// own detachFd and adoptFd throw and its fstat reports size 0, so the documents of a picked folder
// (GameFiles.nativeOpen, GameStorage.openInput, lengthOf) could not be read. The start command's host and
// the picked-folder test use it.
package stubs;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachedFileDescriptor extends ShadowParcelFileDescriptor {
    /** The files whose descriptors were handed out, by number. */
    private static final Map<Integer, RandomAccessFile> detached = new ConcurrentHashMap<>();

    @RealObject private ParcelFileDescriptor realObject;

    /** The descriptor's number; this object closes, the file stays open under that number. */
    @Implementation
    protected int detachFd() throws IOException {
        ParcelFileDescriptor wrapped = ReflectionHelpers.getField(realObject, "mWrapped");
        if (wrapped != null) {
            // The wrapper shares the wrapped one's file, which it no longer closes.
            ReflectionHelpers.setField(this, "file", null);
            return wrapped.detachFd();
        }
        int fd = getFd();
        detached.put(fd, ReflectionHelpers.getField(this, "file"));
        ReflectionHelpers.setField(this, "file", null);
        close();
        return fd;
    }

    /** A ParcelFileDescriptor that owns the file handed out under the number fd. */
    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor adopted = ReflectionHelpers.callConstructor(ParcelFileDescriptor.class,
            ClassParameter.from(FileDescriptor.class, new FileDescriptor()));
        ReflectionHelpers.setField(Shadow.extract(adopted), "file", detached.remove(fd));
        return adopted;
    }

    /** ContentResolver's wrapper by name, as Robolectric otherwise keeps the shadow it had in an earlier test. */
    @Implements(className = "android.content.ContentResolver$ParcelFileDescriptorInner", isInAndroidSdk = false)
    public static class Wrapper extends ShadowDetachedFileDescriptor {
    }

    /** libcore's Linux: fstat gives the type, size and time of the file open under the descriptor. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Fstat extends ShadowLinux {
        @Implementation
        @Override
        protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
            return stat("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"));
        }
    }
}
