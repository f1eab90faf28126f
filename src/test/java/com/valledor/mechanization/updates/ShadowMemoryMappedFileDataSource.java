/*
 * Replaces how the framework's memory-mapped APK data source feeds the signature digester. The
 * requested range is read with positional FileChannel reads from the source's own descriptor into
 * a heap buffer, which goes to the digester's consume method by reflection.
 */
package com.valledor.mechanization.updates;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host gap: the framework maps the APK into a DirectByteBuffer, which the desktop JVM refuses, so
 * the same bytes are read through a FileChannel and fed to the signature digester.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
        throws Exception {
        // The offset is relative to this source's start in the file. For example, mFilePosition
        // 4096 plus offset 100 reads from byte 4196.
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        // The channel stays open: closing it would close the framework's descriptor.
        FileChannel channel = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
        // A heap buffer of exactly size bytes replaces the mapped buffer.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // Positional reads leave the channel position unchanged. The loop stops when the buffer is
        // full or at end of file, where it may hold fewer than size bytes.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) {}
        // flip() limits the buffer to the bytes actually read, so the digester consumes only
        // those.
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
