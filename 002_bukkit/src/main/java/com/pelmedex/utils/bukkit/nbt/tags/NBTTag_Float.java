/*
 * A float tag with type id 5, whose read and write move one four-byte big-endian IEEE 754 value;
 * equals also requires another NBTTag_Float.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NBTTag_Float extends NBTTag<Float> {

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        value = in.readFloat();
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // Writing before any value is set fails with a NullPointerException, because the Float
        // unboxes.
        out.writeFloat(value);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_Float && super.equals(other));
    }
}
