/*
 * Stores a byte array payload as a signed 32-bit length followed by the raw bytes.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class NBTTag_Byte_Array extends NBTTag<byte[]> {

    @Override
    public byte getId() {
        return 7;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        final int size = in.readInt();
        value = readBytes(in, size);
    }

    /**
     * Reads in blocks of at most 8192 bytes so a large declared length allocates only as data
     * actually arrives; 20000 reads as 8192, 8192 and 3616, and 0 yields an empty array. A
     * negative length throws IOException.
     */
    private static byte[] readBytes(final DataInputStream in, final int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid byte array length: " + size);
        }
        final byte[] chunk = new byte[Math.min(size, 8192)];
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = size;
        while (remaining > 0) {
            final int count = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, count);
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    @Override
    public boolean equals(Object other) {
        // Compares contents with Arrays.equals, because the base comparison on arrays would only
        // match the same array object.
        return (other instanceof NBTTag_Byte_Array && Arrays.equals(value, ((NBTTag_Byte_Array) other).value));
    }
}
