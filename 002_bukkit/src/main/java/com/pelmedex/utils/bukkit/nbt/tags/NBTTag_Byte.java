/*
 * A byte tag with type id 1, whose read and write move one signed byte; equals also requires the
 * other object to be an NBTTag_Byte.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NBTTag_Byte extends NBTTag<Byte> {

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        value = in.readByte();
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // writeByte takes an int, so a value never set fails here with a NullPointerException on
        // unboxing.
        out.writeByte(value);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_Byte && super.equals(other));
    }
}
