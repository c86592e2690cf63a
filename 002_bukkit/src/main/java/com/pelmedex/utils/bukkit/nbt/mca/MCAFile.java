/*
 * Bundles the three parallel per-chunk lists that MCAReader.load fills and MCAReader.save
 * consumes; index i in each list refers to the same chunk. The lists are stored and returned as
 * given, so edits made through the getters change this object.
 */
package com.pelmedex.utils.bukkit.nbt.mca;

import java.util.ArrayList;

public class MCAFile {

    private final ArrayList<ChunkLocation> chunk_locations;
    private final ArrayList<ChunkTimestamp> chunk_timestamps;
    private final ArrayList<ChunkData> chunk_data;

    public MCAFile(final ArrayList<ChunkLocation> chunk_locations, final ArrayList<ChunkTimestamp> chunk_timestamps, final ArrayList<ChunkData> chunk_data) {
        this.chunk_locations = chunk_locations;
        this.chunk_timestamps = chunk_timestamps;
        this.chunk_data = chunk_data;
    }

    public ArrayList<ChunkLocation> getChunkLocations() {
        return chunk_locations;
    }

    public ArrayList<ChunkTimestamp> getChunkTimestamps() {
        return chunk_timestamps;
    }

    public ArrayList<ChunkData> getChunkData() {
        return chunk_data;
    }
}
