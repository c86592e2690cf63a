/*
 * Stores unnamed tags of one type: a type byte, a signed 32-bit count, then each element's payload
 * with no type byte or name of its own.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NBTTag_List<T> extends NBTTag<List<NBTTag<T>>> {

    /**
     * Set by read. write uses the first element's ID instead and falls back on this only for an
     * empty list.
     */
    private byte sub_tag_id;

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        sub_tag_id = in.readByte();
        final int size = in.readInt();
        if (size < 0) {
            throw new IOException("Invalid list length: " + size);
        }
        value = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Elements skip prepareTag because list entries carry no name, so each keeps an empty
            // name.
            NBTTag<T> tag = createTag(sub_tag_id);
            tag.read(in);
            value.add(tag);
        }
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        // The type written comes from the first element, so all elements are assumed to share it;
        // read decodes every element with that one type.
        out.writeByte(value.isEmpty() ? sub_tag_id : value.get(0).getId());
        out.writeInt(value.size());
        for (final NBTTag<T> tag : value) {
            tag.write(out);
        }
    }

    public byte getSubTagId() {
        return sub_tag_id;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof NBTTag_List && super.equals(other));
    }
}
