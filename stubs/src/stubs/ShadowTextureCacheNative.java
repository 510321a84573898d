/*
 * Stand-in for the native texture converter libmbtextures (TextureCacheNative's JNI methods), as a
 * Robolectric shadow. It does no GPU transcoding: a converted texture is the DDS itself with its
 * width and height halved until they fit the limit, written to the .tex path, with the stamp
 * "<tex>.skip" holding the cache version beside it, as the native side would.
 *
 * write(path, fd, out, sizeCode, flags, mode): the source is read from the open descriptor fd (through
 * /proc/self/fd), at path only when none is given (fd < 0); isCurrent takes its time from it alike.
 * sizeCode is maxSize (0 = none) plus 1 when exception textures (names starting with "font") may be
 * twice that size instead of keeping theirs. The format is the format folder in `out`. An entry
 * whose stamp holds the version and is not older than the source is current: 0. Mode 0 converts
 * when the format is not "original" or the texture is over its limit (1), else 0. Mode 1 answers 1
 * for a texture used as it is (the caller writes the skip marker). A file that is not a DDS gives
 * -1 and lastError.
 */
package stubs;

import com.telbeno.mbwarband.game.TextureCacheNative;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextureCacheNative.class)
public class ShadowTextureCacheNative {
    private static final String VERSION = "2:1";
    private static final List<String> FORMATS =
            Arrays.asList("original", "astc4x4", "astc6x6", "astc8x8", "astc10x10", "etc2", "etc1");
    private static String lastError = "";

    @Implementation
    protected int write(String path, int descriptor, String outputRoot, int quality, int flags, int mode) {
        File source = new File(path);
        File tex = new File(outputRoot);
        try {
            byte[] dds = Files.readAllBytes(source(path, descriptor).toPath());
            if (dds.length < 128 || !new String(dds, 0, 4, StandardCharsets.US_ASCII).equals("DDS ")) {
                lastError = "not a DDS texture: " + path;
                return -1;
            }
            if (isCurrent(path, descriptor, outputRoot, quality, flags)) return 0;
            ByteBuffer header = ByteBuffer.wrap(dds).order(ByteOrder.LITTLE_ENDIAN);
            int height = header.getInt(12), width = header.getInt(16);
            int limit = quality & ~1;
            if (source.getName().toLowerCase().startsWith("font")) limit = (quality & 1) != 0 ? limit * 2 : 0;
            boolean over = limit > 0 && Math.max(width, height) > limit;
            String format = "original";
            for (File f = tex.getParentFile(); f != null; f = f.getParentFile()) {
                if (FORMATS.contains(f.getName())) format = f.getName();
            }
            boolean convert = over || !format.equals("original");
            if (mode != 0) return convert ? -1 : 1;
            if (!convert) return 0;
            while (limit > 0 && Math.max(width, height) > limit) {
                width = Math.max(1, width / 2);
                height = Math.max(1, height / 2);
            }
            header.putInt(12, height).putInt(16, width);
            tex.getParentFile().mkdirs();
            Files.write(tex.toPath(), dds);
            Files.write(new File(outputRoot + ".skip").toPath(), VERSION.getBytes(StandardCharsets.UTF_8));
            return 1;
        } catch (IOException e) {
            lastError = e.toString();
            return -1;
        }
    }

    @Implementation
    protected boolean isCurrent(String path, int descriptor, String sourcePath, int width, int height) {
        File stamp = new File(sourcePath + ".skip");
        try {
            return stamp.isFile() && stamp.lastModified() >= source(path, descriptor).lastModified()
                    && new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).equals(VERSION);
        } catch (IOException e) {
            return false;
        }
    }

    /** The file open under the descriptor, or at path when there is none. */
    private static File source(String path, int descriptor) {
        return descriptor >= 0 ? new File("/proc/self/fd/" + descriptor) : new File(path);
    }

    @Implementation
    protected String lastError() {
        return lastError;
    }
}
