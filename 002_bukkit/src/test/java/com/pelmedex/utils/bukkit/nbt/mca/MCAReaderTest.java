/*
 * Builds a minimal region file in memory, loads it with MCAReader, changes one int in chunk slot
 * 0, saves, and reloads. It then checks that the new value and the slot's timestamp both came
 * through. It also reads /proc/self/fd to check that saving left no file open whose path contains
 * "mcaread".
 */
package com.pelmedex.utils.bukkit.nbt.mca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelmedex.utils.bukkit.nbt.tags.NBTTag;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Compound;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_End;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Int;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class MCAReaderTest {

    /**
     * A region file whose slot 0 holds, at sector 2, a zlib chunk of a compound with Int "x" = 1.
     */
    private static byte[] regionFile() throws Exception {
        final NBTTag_Int x = new NBTTag_Int();
        x.setName("x");
        x.setValue(1);
        final NBTTag_Compound root = new NBTTag_Compound();
        root.setValue(new LinkedList<>(Arrays.asList(x, new NBTTag_End())));
        final ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        // Closing the DeflaterOutputStream finishes the zlib stream; without the try block the
        // bytes in nbt would be incomplete.
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(nbt)) {
            NBTTag.save(root, zlib);
        }

        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(file);
        // Location entry for slot 0: sector offset 2 in the upper three bytes and a length of 1
        // sector in the low byte, so (2 << 8) | 1 = 513.
        out.writeInt((2 << 8) | 1);
        // The other 1023 four-byte entries stay zero, filling the 4096-byte location table.
        out.write(new byte[4092]);
        // The timestamp table starts at byte 4096, with 1234 for slot 0 and zero for the rest.
        out.writeInt(1234);
        out.write(new byte[4092]);
        // The chunk starts at byte 8192, which is sector 2. Its length counts the compression byte
        // plus the payload, and the compression byte 2 marks zlib.
        out.writeInt(nbt.size() + 1);
        out.writeByte(2);
        out.write(nbt.toByteArray());
        // Pads up to a sector boundary: an 8200-byte file gets 4096 - 8 = 4088 zero bytes and
        // reaches 12288.
        out.write(new byte[4096 - file.size() % 4096]);
        return file.toByteArray();
    }

    /** Where an open file descriptor of this process points. */
    private static String target(final Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void replacedChunkDataSurvivesSave() throws Exception {
        final MCAFile region = MCAReader.load(new ByteArrayInputStream(regionFile()));
        final ChunkData chunk = region.getChunkData().get(0);
        final NBTTag_Compound root = chunk.getNBTData();
        root.<NBTTag_Int>getTagByName("x").setValue(2);
        chunk.setNBTData(root);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        MCAReader.save(region, out);
        // Lists this process's open descriptors, which needs a Linux-style /proc.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.map(MCAReaderTest::target).anyMatch(target -> target.contains("mcaread")), "a temp file is still open");
        }

        final MCAFile reloaded = MCAReader.load(new ByteArrayInputStream(out.toByteArray()));
        final NBTTag_Compound reloaded_root = reloaded.getChunkData().get(0).getNBTData();
        assertEquals(2, reloaded_root.<NBTTag_Int>getTagByName("x").getValue());
        // Slot 0's timestamp was never changed, so 1234 must pass through the save unchanged.
        assertEquals(1234, reloaded.getChunkTimestamps().get(0).getValue());
    }
}
