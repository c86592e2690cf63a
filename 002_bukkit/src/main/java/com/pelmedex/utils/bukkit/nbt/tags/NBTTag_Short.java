/*
 * A short tag with type id 2, whose read and write move one two-byte big-endian signed short;
 * equals also requires another NBTTag_Short.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NBTTag_Short extends NBTTag<Short> {

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        value = in.readShort();
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // writeShort takes an int, so a value never set fails here with a NullPointerException on
        // unboxing.
        out.writeShort(value);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_Short && super.equals(other));
    }
}
