/*
 * Round-trips a plain object through NBTParser.toNBT, NBTTag.save, NBTTag.load and
 * NBTParser.fromNBT, and checks that lists, nested maps, boxed arrays, an enum constant and a
 * final field come back equal.
 */
package com.pelmedex.utils.bukkit.nbt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmedex.utils.bukkit.nbt.tags.NBTTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NBTParserTest {

    /**
     * FAST has a class body, so its runtime class is an anonymous subclass of Mode, not Mode
     * itself; the round trip must still give back Mode.FAST.
     */
    enum Mode { SLOW, FAST { } }

    static class Sample {
        /**
         * Static, so it belongs to no single Sample, and none of the assertions look at it.
         */
        static Sample shared = new Sample(0);
        private List<String> names = new ArrayList<>();
        /**
         * These fields are declared with the concrete ArrayList and HashMap types, so fromNBT must
         * build exactly those classes to assign them.
         */
        private ArrayList<Integer> numbers = new ArrayList<>(List.of(1, 2));
        private HashMap<String, HashMap<String, Integer>> scores = new HashMap<>();
        private Integer[] boxed = { 3, 4 };
        private Byte[] bytes = { 5 };
        private Mode mode = Mode.FAST;
        /**
         * Final and set only by the constructor, yet the loaded copy must still report 42.
         */
        private final int id;

        Sample(final int id) {
            this.id = id;
            names.add("a");
            names.add("b");
            scores.put("x", new HashMap<>(Map.of("y", 2)));
        }
    }

    @Test
    void objectSurvivesSaveAndLoad() throws Exception {
        final Sample sample = new Sample(42);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        NBTTag.save(NBTParser.toNBT(sample), out);
        final Sample loaded = NBTParser.fromNBT(NBTTag.load(new ByteArrayInputStream(out.toByteArray())), Sample.class);

        assertEquals(sample.names, loaded.names);
        assertEquals(sample.numbers, loaded.numbers);
        assertEquals(sample.scores, loaded.scores);
        assertArrayEquals(sample.boxed, loaded.boxed);
        assertArrayEquals(sample.bytes, loaded.bytes);
        assertEquals(Mode.FAST, loaded.mode);
        assertEquals(42, loaded.id);
    }
}
