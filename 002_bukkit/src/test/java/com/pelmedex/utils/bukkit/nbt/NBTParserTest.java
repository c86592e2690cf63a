package com.pelmedex.utils.bukkit.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmedex.utils.bukkit.nbt.tags.NBTTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class NBTParserTest {

    /**
     * fromNBT builds a collection without running its own constructor, and on JDK 17 cannot do
     * that for a java.util class; a subclass gets ArrayList's constructor run.
     */
    static class Names extends ArrayList<String> {
    }

    /**
     * Field types are concrete because fromNBT instantiates them.
     */
    static class Sample {
        private Names names = new Names();
        private HashMap<String, Integer> scores = new HashMap<>();
        private final int id;

        Sample(final int id) {
            this.id = id;
            names.add("a");
            names.add("b");
            scores.put("x", 1);
            scores.put("y", 2);
        }
    }

    @Test
    void objectSurvivesSaveAndLoad() throws Exception {
        final Sample sample = new Sample(42);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        NBTTag.save(NBTParser.toNBT(sample), out);
        final Sample loaded = NBTParser.fromNBT(NBTTag.load(new ByteArrayInputStream(out.toByteArray())), Sample.class);

        assertEquals(sample.names, loaded.names);
        assertEquals(sample.scores, loaded.scores);
        assertEquals(42, loaded.id);
    }
}
