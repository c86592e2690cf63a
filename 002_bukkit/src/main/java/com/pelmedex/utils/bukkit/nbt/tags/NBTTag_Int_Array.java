/*
 * An int array tag with type id 11: a four-byte signed count, then that many big-endian ints, read
 * into a fresh array and written back in the same layout.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class NBTTag_Int_Array extends NBTTag<int[]> {

    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        // Signed int length, and negative sizes are rejected.
        final int size = in.readInt();
        // Without this check, a count such as -1 would make new int[] throw
        // NegativeArraySizeException instead of an IOException.
        if (size < 0) {
            throw new IOException("Invalid int array length: " + size);
        }
        value = new int[size];
        for (int i = 0; i < size; i++) {
            value[i] = in.readInt();
        }
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // The count goes first, so {9, -10} is written as 00000002, then 00000009, then FFFFFFF6.
        out.writeInt(value.length);
        for (final int element : value) {
            out.writeInt(element);
        }
    }

    /**
     * Arrays are compared by content, not by identity.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_Int_Array && Arrays.equals(value, ((NBTTag_Int_Array) other).value));
    }
}
