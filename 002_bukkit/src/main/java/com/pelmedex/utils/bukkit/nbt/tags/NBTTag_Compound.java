/*
 * Stores named child tags in order, read one by one until an end tag; the end tag is kept as the
 * last child, so write replays it as the terminator.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public final class NBTTag_Compound extends NBTTag<LinkedList<NBTTag<?>>> {

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public void read(final DataInputStream in) throws IOException {
        NBTTag<?> sub;
        value = new LinkedList<>();
        do {
            sub = readTag(in);
            value.add(sub);
        } while (!(sub instanceof NBTTag_End));
    }

    @Override
    public void write(final DataOutputStream out) throws IOException {
        for (final NBTTag<?> tag : value) {
            tag.prepWrite(out);
            tag.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NBTTag<?>> T getTagByName(final String name) {
        for (final NBTTag<?> tag : value) {
            if (tag.name == null && name == null) {
                return (T) tag;
            }
            if (name != null && tag.name != null && tag.name.equals(name)) {
                return (T) tag;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        // Needs the other side to be a compound too, then compares the child lists element by
        // element.
        return (other instanceof NBTTag_Compound && super.equals(other));
    }
}
