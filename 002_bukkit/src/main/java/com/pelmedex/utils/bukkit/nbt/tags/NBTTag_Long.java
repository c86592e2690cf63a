/*
 * A long tag with type id 4, whose read and write move one eight-byte big-endian signed long;
 * equals also requires another NBTTag_Long.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NBTTag_Long extends NBTTag<Long> {

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        value = in.readLong();
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // Writing before any value is set fails with a NullPointerException, because the Long
        // unboxes.
        out.writeLong(value);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_Long && super.equals(other));
    }
}
