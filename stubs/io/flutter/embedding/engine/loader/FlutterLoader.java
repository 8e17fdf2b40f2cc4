// Stand-in for the Flutter engine's FlutterLoader (no registry serves the engine). Loading the AOT
// library is mapped as the engine would: the file named by --aot-shared-library-name is mapped
// read-only into the process, so /proc/self/maps lists it.
package io.flutter.embedding.engine.loader;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class FlutterLoader {
    private static final String AOT_LIBRARY = "--aot-shared-library-name=";

    private boolean started;
    private boolean initialized;
    /** Kept for the life of the process, as a loaded library is. */
    private MappedByteBuffer aotLibrary;

    public boolean initialized() {
        return initialized;
    }

    /**
     * Only sets a flag; Flutter's also loads the engine library and starts extracting resources.
     */
    public void startInitialization(Context context) {
        started = true;
    }

    /**
     * Unlike Flutter's, this has no check that it runs on the main thread.
     */
    public void ensureInitializationComplete(Context context, String[] args) {
        if (initialized) {
            return;
        }
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete needs startInitialization first");
        }
        if (args != null) {
            for (String arg : args) {
                if (arg.startsWith(AOT_LIBRARY)) {
                    aotLibrary = map(arg.substring(AOT_LIBRARY.length()));
                }
            }
        }
        initialized = true;
    }

    private static MappedByteBuffer map(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r");
             FileChannel channel = file.getChannel()) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        } catch (IOException e) {
            throw new IllegalStateException("cannot load the AOT library " + path, e);
        }
    }
}
