/*
 * Defines the base of a tree of NBT tags and the binary encoding they share. A named tag is its
 * type byte, then a name as an unsigned 16-bit length and UTF-8 bytes, then a payload whose layout
 * each subclass gives through read and write. load and save handle one whole tag; readTag creates
 * a tag from its type byte, reads its name, then its payload, and compound tags call readTag again
 * for each child.
 */
package com.pelmedex.utils.bukkit.nbt.tags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Objects;

/**
 * Represents a NBT tag.
 */
public abstract class NBTTag<T> {

    protected T value;
    protected String name = "";

    /**
     * Gets the NBT ID for this tag.
     * @return The NBT ID.
     */
    public abstract byte getId();

    /**
     * Reads the tag from the stream.
     * @param in The stream.
     * @throws IOException If an IO Exception occurs.
     */
    public abstract void read(DataInputStream in) throws IOException;

    /**
     * Writes out the tag to the stream.
     * @param out The stream.
     * @throws IOException If an IO Exception occurs.
     */
    public abstract void write(DataOutputStream out) throws IOException;

    /**
     * Reads only the name, after readTag has taken the type byte; the end tag has no name, so its
     * name stays empty.
     */
    public final void prepareTag(DataInputStream in) throws IOException {
        if (this instanceof NBTTag_End) {
            return;
        }
        final int name_length = in.readUnsignedShort();
        byte[] buff = new byte[name_length];
        in.readFully(buff);
        name = new String(buff, Charset.forName("UTF-8"));
    }

    /**
     * Writes the type byte and name that readTag and prepareTag expect, leaving the payload to
     * write.
     */
    public final void prepWrite(DataOutputStream out) throws IOException {
        out.writeByte(getId());
        if (this instanceof NBTTag_End) {
            return;
        }
        final byte[] buff = name.getBytes(Charset.forName("UTF-8"));
        out.writeShort(buff.length);
        out.write(buff);
    }

    @SuppressWarnings("unchecked")
    public static <T extends NBTTag<?>> T createTag(byte id) {
        switch (id) {
            case 00:
                return (T) new NBTTag_End();
            case 01:
                return (T) new NBTTag_Byte();
            case 02:
                return (T) new NBTTag_Short();
            case 03:
                return (T) new NBTTag_Int();
            case 04:
                return (T) new NBTTag_Long();
            case 05:
                return (T) new NBTTag_Float();
            case 06:
                return (T) new NBTTag_Double();
            case 07:
                return (T) new NBTTag_Byte_Array();
            case 8:
                return (T) new NBTTag_String();
            case 9:
                return (T) new NBTTag_List<>();
            case 10:
                return (T) new NBTTag_Compound();
            case 11:
                return (T) new NBTTag_Int_Array();
            default:
                throw new IllegalArgumentException("Invalid tag ID: " + id);
        }
    }

    public static <T extends NBTTag<?>> T load(final InputStream in) throws IOException {
        DataInputStream data_in = new DataInputStream(in);
        return readTag(data_in);
    }

    /**
     * The stream is wrapped but neither flushed nor closed here; ChunkData closes its compressor
     * after calling this.
     */
    public static <T extends NBTTag<?>> void save(final T tag, OutputStream out) throws IOException {
        DataOutputStream data_out = new DataOutputStream(out);
        tag.prepWrite(data_out);
        tag.write(data_out);
    }

    protected static <T extends NBTTag<?>> T readTag(DataInputStream in) throws IOException {
        final byte tag_type = in.readByte();
        T tag = NBTTag.<T>createTag(tag_type);
        tag.prepareTag(in);
        tag.read(in);
        return tag;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final T getValue() {
        return value;
    }

    public final void setValue(final T value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        // Compares payloads only and ignores names, so two tags with the same value but different
        // names are equal; subclasses add a type check.
        return other instanceof NBTTag<?> && Objects.equals(value, ((NBTTag<?>) other).value);
    }
}
