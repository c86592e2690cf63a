/*
 * Stores a string payload as an unsigned 16-bit byte length followed by UTF-8 bytes, the same
 * layout NBTTag uses for names.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class NBTTag_String extends NBTTag<String> {

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        final int length = in.readUnsignedShort();
        final byte[] buff = new byte[length];
        in.readFully(buff);
        value = new String(buff, Charset.forName("UTF-8"));
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        final byte[] buff = value.getBytes(Charset.forName("UTF-8"));
        out.writeShort(buff.length);
        out.write(buff);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another string tag holding the same text; names are not compared.
        return (other instanceof NBTTag_String && super.equals(other));
    }
}
