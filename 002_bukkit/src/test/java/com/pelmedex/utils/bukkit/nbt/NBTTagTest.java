/*
 * Builds one compound holding a tag of every type, writes it with NBTTag.save and reads it back
 * with NBTTag.load. It then checks each child by name, the trailing end tag and the child count.
 */
package com.pelmedex.utils.bukkit.nbt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelmedex.utils.bukkit.nbt.tags.NBTTag;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Byte;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Byte_Array;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Compound;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Double;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_End;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Float;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Int;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Int_Array;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_List;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Long;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_Short;
import com.pelmedex.utils.bukkit.nbt.tags.NBTTag_String;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NBTTagTest {

    /**
     * Names a tag and sets its value, then returns the same tag typed as its subclass, so it fits
     * straight into typed lists and compounds.
     */
    private static <T, N extends NBTTag<T>> N tag(final N tag, final String name, final T value) {
        tag.setName(name);
        tag.setValue(value);
        return tag;
    }

    @Test
    void saveThenLoadKeepsEveryTagType() throws Exception {
        final List<NBTTag<Integer>> ints = new ArrayList<>();
        // List elements get empty names, and ints is later compared whole against the loaded list.
        ints.add(tag(new NBTTag_Int(), "", 7));
        ints.add(tag(new NBTTag_Int(), "", 8));
        // The nested compound carries its own trailing NBTTag_End in its value, like the root.
        final NBTTag_Compound nested = tag(new NBTTag_Compound(), "nested", new LinkedList<>(Arrays.asList(tag(new NBTTag_String(), "inner", "x"), new NBTTag_End())));
        // The string holds é, so the round trip covers a character of more than one byte, and the
        // int array holds -10, so it covers a negative value.
        final NBTTag_Compound root = tag(new NBTTag_Compound(), "root", new LinkedList<>(Arrays.asList(
                tag(new NBTTag_Byte(), "byte", (byte) 1),
                tag(new NBTTag_Short(), "short", (short) 2),
                tag(new NBTTag_Int(), "int", 3),
                tag(new NBTTag_Long(), "long", 4L),
                tag(new NBTTag_Float(), "float", 5.5f),
                tag(new NBTTag_Double(), "double", 6.5),
                tag(new NBTTag_Byte_Array(), "bytes", new byte[] {1, 2, 3}),
                tag(new NBTTag_String(), "string", "héllo"),
                tag(new NBTTag_List<Integer>(), "list", ints),
                nested,
                tag(new NBTTag_Int_Array(), "ints", new int[] {9, -10}),
                new NBTTag_End())));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing goes to memory and the bytes are read straight back, so no file is involved.
        NBTTag.save(root, out);
        final NBTTag_Compound loaded = NBTTag.load(new ByteArrayInputStream(out.toByteArray()));

        // The root's own name must survive, not only the names of its children.
        assertEquals("root", loaded.getName());
        // The type argument picks the returned tag class, so getValue gives the boxed type that is
        // compared.
        assertEquals((byte) 1, loaded.<NBTTag_Byte>getTagByName("byte").getValue());
        assertEquals((short) 2, loaded.<NBTTag_Short>getTagByName("short").getValue());
        assertEquals(3, loaded.<NBTTag_Int>getTagByName("int").getValue());
        assertEquals(4L, loaded.<NBTTag_Long>getTagByName("long").getValue());
        assertEquals(5.5f, loaded.<NBTTag_Float>getTagByName("float").getValue());
        assertEquals(6.5, loaded.<NBTTag_Double>getTagByName("double").getValue());
        // Arrays need assertArrayEquals; assertEquals on two arrays would compare references.
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.<NBTTag_Byte_Array>getTagByName("bytes").getValue());
        assertEquals("héllo", loaded.<NBTTag_String>getTagByName("string").getValue());
        // The lists are equal only if each loaded NBTTag_Int equals its original under
        // NBTTag_Int.equals.
        assertEquals(ints, loaded.<NBTTag_List<Integer>>getTagByName("list").getValue());
        // Compared as a whole tag against the built compound, not through its child.
        assertEquals(nested, loaded.getTagByName("nested"));
        assertArrayEquals(new int[] {9, -10}, loaded.<NBTTag_Int_Array>getTagByName("ints").getValue());
        // NBTTag_End.equals needs only the same class plus the parent check, so a fresh instance
        // matches.
        assertEquals(new NBTTag_End(), loaded.getValue().getLast());
        // Eleven named tags plus the closing end tag make twelve, so nothing was lost or added.
        assertEquals(12, loaded.getValue().size());
    }
}
