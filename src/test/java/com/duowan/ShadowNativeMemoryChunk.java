/*
 * Keeps each allocated chunk as a byte array in a static map, keyed by a pointer whose high 32
 * bits number the chunk and whose low 32 bits hold an offset. nativeAllocate hands out these
 * pointers. The copy and read methods split any pointer back into its array and offset, and
 * nativeFree drops the entry. Every chunk in the class loader shares the one map.
 */
package com.duowan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for Fresco's native memory (libmemchunk, an Android library the JVM cannot load), so
 * the image pipeline can fetch and hand out encoded images in the tests. Each chunk is a Java array;
 * a "pointer" is the chunk's number in the high 32 bits plus the offset in the low 32, which keeps
 * the pointer arithmetic of NativeMemoryChunk working. Registered in robolectric.properties.
 */
@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
    private static final Map<Long, byte[]> CHUNKS = new ConcurrentHashMap<>();
    /**
     * Starts at 1, so the first pointer is 1 << 32 and no pointer is ever 0.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);

    /**
     * Empty, so Robolectric runs nothing in place of the class's static initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        long ptr = NEXT.getAndIncrement() << 32;
        CHUNKS.put(ptr, new byte[size]);
        return ptr;
    }

    @Implementation
    protected static void nativeFree(long ptr) {
        // Only a pointer with offset 0, exactly as nativeAllocate returned it, matches a key here.
        CHUNKS.remove(ptr);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long ptr, byte[] dst, int offset, int count) {
        System.arraycopy(chunk(ptr), offset(ptr), dst, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long ptr, byte[] src, int offset, int count) {
        System.arraycopy(src, offset, chunk(ptr), offset(ptr), count);
    }

    @Implementation
    protected static void nativeMemcpy(long dst, long src, int count) {
        System.arraycopy(chunk(src), offset(src), chunk(dst), offset(dst), count);
    }

    @Implementation
    protected static byte nativeReadByte(long ptr) {
        return chunk(ptr)[offset(ptr)];
    }

    private static byte[] chunk(long ptr) {
        // Masks off the offset bits. For ptr = (2 << 32) + 5 the key is 2 << 32 and offset() gives
        // 5. A freed or unknown pointer yields null, and the arraycopy callers then throw
        // NullPointerException.
        return CHUNKS.get(ptr & 0xFFFFFFFF00000000L);
    }

    private static int offset(long ptr) {
        return (int) ptr;
    }
}
