/*
 * Converts a region file between a stream and an MCAFile by staging the bytes in a temporary file
 * opened for random access. load reads the 1024-entry location table at 0, the timestamp table at
 * 0x1000, then each chunk record at the sector its location names. save writes them back in that
 * layout and copies the result to the stream. Both treat a location of zero as an empty chunk.
 */
package com.pelmedex.utils.bukkit.nbt.mca;

import com.pelmedex.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MCAReader {

    /**
     * Entries per header table; 1024 four-byte entries fill exactly one 4096-byte sector.
     */
    private static final int CHUNKS_PER_FILE = 1024;

    public static MCAFile load(final InputStream in) throws IOException {
        final File temp_file = File.createTempFile("mcaread", null);
        temp_file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(temp_file)) {
            Utils.copyStream(in, out);
        }
        final RandomAccessFile file = new RandomAccessFile(temp_file, "rw");

        // Keep the file padded out to whole sectors (sector = 4096 bytes)
        if ((file.length() & 0xFFF) != 0) {
            // Example: a 10000-byte input leaves 10000 & 0xFFF = 1808 bytes in its last sector, so
            // 2288 zeros bring it to 12288; only the temporary copy is padded.
            final long bytes_needed = 4096 - (file.length() & 0xFFF);
            file.seek(file.length());
            for (long i = 0; i < bytes_needed; i++) {
                file.write(0);
            }
        }

        final ArrayList<ChunkLocation> locations = new ArrayList<ChunkLocation>(CHUNKS_PER_FILE);
        final ArrayList<ChunkTimestamp> timestamps = new ArrayList<ChunkTimestamp>(CHUNKS_PER_FILE);
        final ArrayList<ChunkData> data = new ArrayList<ChunkData>(CHUNKS_PER_FILE);

        // Read in the locations for each chunk.
        file.seek(0);
        for (int i = 0; i < CHUNKS_PER_FILE; i++) {
            final ChunkLocation location = new ChunkLocation();
            location.read(file);
            locations.add(location);
        }

        // Read in the timestamps for each chunk.
        file.seek(0x1000);
        for (int i = 0; i < CHUNKS_PER_FILE; i++) {
            final ChunkTimestamp timestamp = new ChunkTimestamp();
            timestamp.read(file);
            timestamps.add(timestamp);
        }

        // Read the NBT data of each chunk.
        file.seek(0x2000);
        for (int i = 0; i < CHUNKS_PER_FILE; i++) {
            // Every index gets a ChunkData, so an empty chunk keeps an unread entry with
            // compression byte 0 at the same index.
            final ChunkData chunk = new ChunkData();
            data.add(chunk);

            if (locations.get(i).value != 0) { // Empty chunks have this as zero
                // The low byte, the sector count, is unused; a location of 0x00000201 gives sector
                // 2, so the record is read from byte 8192.
                final int sector = locations.get(i).value >>> 8; // upper 3 bytes
                file.seek((long) sector * 4096);
                chunk.read(file);
            }
        }

        file.close();
        temp_file.delete();

        return new MCAFile(locations, timestamps, data);
    }

    /**
     * The lists must hold at least 1024 locations and chunks, since both are indexed up to 1023.
     * Each chunk is written at the sector its location names and is not moved, so the locations
     * must leave room for every record's current length. The given stream is closed when done.
     */
    public static void save(final MCAFile mca_file, final OutputStream out) throws IOException {
        final ArrayList<ChunkLocation> locations = mca_file.getChunkLocations();
        final ArrayList<ChunkTimestamp> timestamps = mca_file.getChunkTimestamps();
        final ArrayList<ChunkData> data = mca_file.getChunkData();
        final File temp_file = File.createTempFile("mcaread", null);
        temp_file.deleteOnExit();
        final RandomAccessFile file = new RandomAccessFile(temp_file, "rw");

        // Write chunk location data
        file.seek(0);
        for (final ChunkLocation location : locations) {
            location.write(file);
        }

        // Write the timestamps
        file.seek(0x1000);
        for (final ChunkTimestamp timestamp : timestamps) {
            timestamp.write(file);
        }

        // Write out the NBT data
        file.seek(0x2000);
        for (int i = 0; i < CHUNKS_PER_FILE; i++) {
            if (locations.get(i).value != 0) { // Skip empty chunks
                final int sector = locations.get(i).value >> 8; // upper 3 bytes
                file.seek(sector * 4096);
                final ChunkData chunk = data.get(i);
                chunk.write(file);
            }
        }

        // Keep the file padded out to whole sectors (sector = 4096 bytes)
        if (file.length() % 4096 != 0) {
            final long bytes_needed = 4096 - (file.length() % 4096);
            file.seek(file.length());
            for (long i = 0; i < bytes_needed; i++) {
                file.writeByte(0);
            }
        }
        file.close();
        try (FileInputStream in = new FileInputStream(temp_file)) {
            Utils.copyStream(in, out);
        }
        out.flush();
        out.close();
        temp_file.delete();
    }
}
