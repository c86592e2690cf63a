package com.pelmedex.utils.bukkit.nbt.mca;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One piece of a region file that reads and writes itself at the file's current position.
 */
public abstract class MCASector<T> {

    protected T value;

    /**
     * Reads the piece at the file's current position.
     * @param in The file.
     * @throws IOException If an IO Exception occurs.
     */
    public abstract void read(RandomAccessFile in) throws IOException;

    /**
     * Writes the piece at the file's current position.
     * @param out The file.
     * @throws IOException If an IO Exception occurs.
     */
    public abstract void write(RandomAccessFile out) throws IOException;

    public T getValue() {
        return value;
    }

    public void setValue(final T value) {
        this.value = value;
    }
}
