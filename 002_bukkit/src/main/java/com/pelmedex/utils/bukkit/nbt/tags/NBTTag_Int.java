/*
 * An int tag with type id 3, whose read and write move one four-byte big-endian signed int; equals
 * also requires another NBTTag_Int.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NBTTag_Int extends NBTTag<Integer> {

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        value = in.readInt();
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // Writing before any value is set fails with a NullPointerException, because the Integer
        // unboxes.
        out.writeInt(value);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_Int && super.equals(other));
    }
}
