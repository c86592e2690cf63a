package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Closes a compound. It has no name and no payload, so read and write do nothing.
 */
public final class NBTTag_End extends NBTTag<Void> {

    @Override
    public byte getId() {
        return 0;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_End && super.equals(other));
    }
}
