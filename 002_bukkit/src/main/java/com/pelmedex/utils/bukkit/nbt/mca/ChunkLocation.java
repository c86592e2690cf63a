/*
 * Reads and writes one 4-byte big-endian entry of the region header's location table at the
 * current file position.
 */
package com.pelmedex.utils.bukkit.nbt.mca;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class ChunkLocation extends MCASector<Integer> {

    @Override
    public void read(RandomAccessFile in) throws IOException {
        value = in.readInt();
    }

    @Override
    public void write(RandomAccessFile out) throws IOException {
        out.writeInt(value);
    }
}
