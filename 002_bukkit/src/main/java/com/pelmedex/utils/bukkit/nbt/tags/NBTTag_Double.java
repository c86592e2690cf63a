/*
 * A double tag with type id 6, whose read and write move one eight-byte big-endian IEEE 754 value;
 * equals also requires another NBTTag_Double.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NBTTag_Double extends NBTTag<Double> {

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        value = in.readDouble();
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // Writing before any value is set fails with a NullPointerException, because the Double
        // unboxes.
        out.writeDouble(value);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_Double && super.equals(other));
    }
}
