/*
 * Holds one chunk's stored record from a region file: a compression byte and the compressed
 * payload, read and written at the current file position. getNBTData unpacks the payload into a
 * tag tree and setNBTData packs a tree back into it, both choosing the codec from the same
 * compression byte. Until read sets that byte it is 0, so both throw IllegalStateException.
 */
package com.pelmedex.utils.bukkit.nbt.mca;

import com.pelmedex.utils.bukkit.nbt.tags.NBTTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public final class ChunkData extends MCASector<byte[]> {

    protected byte compression_type;

    @Override
    public void read(RandomAccessFile in) throws IOException {
        // The stored length counts the compression byte plus the payload, so 5 means one type byte
        // and 4 payload bytes; a length below 1 or longer than what remains after the type byte is
        // refused before the array is allocated.
        final int length = in.readInt();
        if (length < 1 || length - 1 > in.length() - in.getFilePointer() - 1) {
            throw new IOException("Invalid chunk data length: " + length);
        }
        compression_type = in.readByte();
        value = new byte[length - 1];
        in.readFully(value);
    }

    @Override
    public void write(RandomAccessFile out) throws IOException {
        // Adds one for the compression byte, mirroring the length read expects.
        out.writeInt(value.length + 1);
        out.writeByte(compression_type);
        out.write(value);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends NBTTag<?>> T getNBTData() throws IOException {
        // 1 selects gzip and 2 selects zlib-wrapped deflate; any other byte, including an unread
        // chunk's 0, is refused.
        switch (compression_type) {
            case 1:
                return (T) NBTTag.load(new GZIPInputStream(new ByteArrayInputStream(value)));
            case 2:
                return (T) NBTTag.load(new InflaterInputStream(new ByteArrayInputStream(value)));
            default:
                throw new IllegalStateException("Unknown compression type: " + compression_type);
        }
    }

    public synchronized <T extends NBTTag<?>> void setNBTData(final T data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DeflaterOutputStream compressed;
        // Re-encodes with the chunk's own compression type. The stream is closed so the bytes kept
        // are complete.
        switch (compression_type) {
            case 1:
                compressed = new GZIPOutputStream(out);
                break;
            case 2:
                compressed = new DeflaterOutputStream(out);
                break;
            default:
                throw new IllegalStateException("Unknown compression type: " + compression_type);
        }
        NBTTag.save(data, compressed);
        compressed.close();
        value = out.toByteArray();
    }
}
