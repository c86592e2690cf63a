/*
 * Converts Java objects to trees of NBT tags and back by inspecting runtime types. toNBT picks a
 * tag per value: boxed numbers, strings, enums, chars and booleans become single value tags,
 * collections and arrays become List tags, and maps and other objects become Compound tags whose
 * children are named by key or field name and closed by an End tag. fromNBT walks the same cases
 * driven by the requested class, checks that the tag has the matching type, and recurses into
 * lists and compounds. Plain objects are rebuilt through instantiateNoConstruct without running
 * their own constructors, then filled field by field through setField and getTagByName.
 */
package com.pelmedex.utils.bukkit.nbt;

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

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sun.reflect.ReflectionFactory;

/**
 * Has no fields, so each conversion works only on its arguments and keeps no state between calls.
 */
public class NBTParser {

    /**
     * Because collection elements, array elements and map values recurse into this method, a null
     * anywhere among them fails the whole conversion with IllegalArgumentException; only null
     * fields of plain objects are skipped. The fixed types are tested before the Collection, array
     * and Map branches, so an int[] or byte[] becomes a single array tag rather than a list.
     */
    public static <T> NBTTag<?> toNBT(T object) throws ReflectiveOperationException {
        if (object == null) {
            throw new IllegalArgumentException("object may not be null");
        }
        // -- Primitive conversions
        // A constant with its own body is an anonymous subclass, which is not itself an enum class.
        if (object instanceof Enum) {
            NBTTag_String tag = new NBTTag_String();
            tag.setValue(((Enum<?>) object).name());
            return tag;
        }
        if (object instanceof Character) {
            NBTTag_Int tag = new NBTTag_Int();
            // A char is stored as its code in an Int tag, e.g. 'A' becomes 65; fromNBT casts it
            // back.
            tag.setValue((int) (Character) object);
            return tag;
        }
        if (object instanceof String) {
            NBTTag_String tag = new NBTTag_String();
            tag.setValue((String) object);
            return tag;
        }
        if (object instanceof Double) {
            NBTTag_Double tag = new NBTTag_Double();
            tag.setValue((Double) object);
            return tag;
        }
        if (object instanceof Long) {
            NBTTag_Long tag = new NBTTag_Long();
            tag.setValue((Long) object);
            return tag;
        }
        if (object instanceof Integer) {
            NBTTag_Int tag = new NBTTag_Int();
            tag.setValue((Integer) object);
            return tag;
        }
        if (object instanceof int[]) {
            NBTTag_Int_Array tag = new NBTTag_Int_Array();
            tag.setValue((int[]) object);
            return tag;
        }
        // Each element is unboxed into the int copy, so a null element throws
        // NullPointerException.
        if (object instanceof Integer[]) {
            NBTTag_Int_Array tag = new NBTTag_Int_Array();
            Integer[] cast_obj = (Integer[]) object;
            int[] cast = new int[cast_obj.length];
            for (int i = 0; i < cast_obj.length; i++) {
                cast[i] = cast_obj[i];
            }
            tag.setValue(cast);
            return tag;
        }
        if (object instanceof Float) {
            NBTTag_Float tag = new NBTTag_Float();
            tag.setValue((Float) object);
            return tag;
        }
        if (object instanceof Short) {
            NBTTag_Short tag = new NBTTag_Short();
            tag.setValue((Short) object);
            return tag;
        }
        if (object instanceof Byte) {
            NBTTag_Byte tag = new NBTTag_Byte();
            tag.setValue((Byte) object);
            return tag;
        }
        if (object instanceof byte[]) {
            NBTTag_Byte_Array tag = new NBTTag_Byte_Array();
            tag.setValue((byte[]) object);
            return tag;
        }
        if (object instanceof Byte[]) {
            NBTTag_Byte_Array tag = new NBTTag_Byte_Array();
            Byte[] cast_obj = (Byte[]) object;
            byte[] cast = new byte[cast_obj.length];
            for (int i = 0; i < cast_obj.length; i++) {
                cast[i] = cast_obj[i];
            }
            tag.setValue(cast);
            return tag;
        }
        // NBT has no boolean tag, so true becomes Byte 1 and false Byte 0; fromNBT reads any
        // non-zero byte as true.
        if (object instanceof Boolean) {
            NBTTag_Byte tag = new NBTTag_Byte();
            tag.setValue(((Boolean) object) ? (byte) 1 : (byte) 0);
            return tag;
        }
        // --
        Class<?> clazz = object.getClass();
        // Collection conversions
        if (object instanceof Collection) {
            // Elements are converted in iteration order, so a List keeps its order while a set's
            // order is whatever its iterator yields.
            NBTTag_List list = new NBTTag_List<>();
            LinkedList<NBTTag<?>> data = new LinkedList<>();
            for (Object element : (Collection<?>) object) {
                // Builds a list of the returned tags
                NBTTag<?> value = toNBT(element);
                // Add to list
                data.add(value);
            }
            list.setValue(data);
            return list;
        }
        // Array conversions
        if (clazz.isArray()) {
            NBTTag_List list = new NBTTag_List<>();
            LinkedList<NBTTag<?>> data = new LinkedList<>();
            int size = Array.getLength(object);
            for (int i = 0; i < size; i++) {
                // Builds a list of the returned tags
                NBTTag<?> value = toNBT(Array.get(object, i));
                // Add to list
                data.add(value);
            }
            list.setValue(data);
            return list;
        }
        // Map conversions
        if (object instanceof Map) {
            NBTTag<?> value;
            NBTTag_Compound compound = new NBTTag_Compound();
            LinkedList<NBTTag<?>> data = new LinkedList<>();

            Map<?, ?> map = (Map<?, ?>) object;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Only String or null keys are accepted; a key of any other type aborts the whole
                // conversion. Children follow the map's own iteration order.
                if (entry.getKey() != null && !(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map used non-String key");
                }
                value = toNBT(entry.getValue());
                value.setName(entry.getKey() == null ? "" : (String) entry.getKey());
                // Add to list
                data.add(value);
            }
            // Close list
            data.add(new NBTTag_End());
            // Build compound
            compound.setValue(data);
            return compound;
        }
        // Custom object conversions
        NBTTag<?> value;
        // getFields covers public fields including inherited ones; getDeclaredFields covers every
        // field declared on clazz itself, so public fields of clazz are left to the second loop.
        // Static, transient and null-valued fields are not written.
        NBTTag_Compound compound = new NBTTag_Compound();
        LinkedList<NBTTag<?>> data = new LinkedList<>();
        // Non-public fields of superclasses appear in neither this list nor getDeclaredFields, so
        // they are not written.
        for (Field field : clazz.getFields()) {
            // Skip transient and static variables
            if (Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers()) || field.getDeclaringClass() == clazz) { continue; }
            // Allow access to fields that normally can't be reached
            field.setAccessible(true);
            // Builds a list of the returned tags
            Object component = field.get(object);
            // Non-null values recurse through toNBT, so the object graph must be acyclic; no
            // visited set is kept and each nesting level adds a stack frame.
            if (component != null) {
                value = toNBT(component);
                value.setName(field.getName());
                // Add to list
                data.add(value);
            }
        }
        // Also search private fields
        for (Field field : clazz.getDeclaredFields()) {
            // Skip transient and static variables
            if (Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) { continue; }
            // Allow access to fields that normally can't be reached
            field.setAccessible(true);
            // Builds a list of the returned tags
            Object component = field.get(object);
            // Children from this loop are appended after those of the first, so inherited public
            // fields precede the class's own fields in the compound.
            if (component != null) {
                value = toNBT(component);
                value.setName(field.getName());
                // Add to list
                data.add(value);
            }
        }
        // Close list
        data.add(new NBTTag_End());
        // Build compound
        compound.setValue(data);
        return compound;
    }

    /**
     * The branch is chosen by clazz, not by the tag: each fixed-type branch throws
     * IllegalArgumentException when the tag has another type, array and Collection classes need a
     * List tag, and everything else needs a Compound. Primitive classes are accepted alongside
     * their wrappers, and the boxed result is returned through the unchecked cast to T.
     */
    public static <T> T fromNBT(NBTTag tag, Class<T> clazz) throws ReflectiveOperationException, ClassCastException {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz may not be null");
        }
        if (tag == null) {
            throw new IllegalArgumentException("tag may not be null");
        }
        // -- Primitive conversions
        if (clazz.isEnum()) {
            if (!(tag instanceof NBTTag_String)) { throw new IllegalArgumentException("Tag is not of type \"String\""); }
            String name = ((NBTTag_String) tag).getValue();
            T[] constants = clazz.getEnumConstants();
            for (T constant : constants) {
                Enum<?> enumeration = (Enum<?>) constant;
                if (enumeration.name().equals(name)) { return constant; }
            }
            // No constant has the stored name (matching is exact and case-sensitive), so null is
            // returned rather than an exception.
            return null;
        }
        if (clazz.equals(Character.class) || clazz.equals(char.class)) {
            if (!(tag instanceof NBTTag_Int)) { throw new IllegalArgumentException("Tag is not of type \"Int\""); }
            // The cast keeps the low 16 bits, e.g. 65601 gives 65601 - 65536 = 65, which is 'A'.
            return (T) Character.valueOf((char) ((NBTTag_Int) tag).getValue().intValue());
        }
        if (clazz.equals(String.class)) {
            if (!(tag instanceof NBTTag_String)) { throw new IllegalArgumentException("Tag is not of type \"String\""); }
            return clazz.cast(((NBTTag_String) tag).getValue());
        }
        if (clazz.equals(Double.class) || clazz.equals(double.class)) {
            if (!(tag instanceof NBTTag_Double)) { throw new IllegalArgumentException("Tag is not of type \"Double\""); }
            return (T) ((NBTTag_Double) tag).getValue();
        }
        if (clazz.equals(Long.class) || clazz.equals(long.class)) {
            if (!(tag instanceof NBTTag_Long)) { throw new IllegalArgumentException("Tag is not of type \"Long\""); }
            return (T) ((NBTTag_Long) tag).getValue();
        }
        if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
            if (!(tag instanceof NBTTag_Int)) { throw new IllegalArgumentException("Tag is not of type \"Int\""); }
            return (T) ((NBTTag_Int) tag).getValue();
        }
        if (clazz.equals(Integer[].class) || clazz.equals(int[].class)) {
            if (!(tag instanceof NBTTag_Int_Array)) { throw new IllegalArgumentException("Tag is not of type \"Int_Array\""); }
            int[] value = ((NBTTag_Int_Array) tag).getValue();
            // For int[] the array is returned as getValue gives it; only Integer[] gets a new
            // boxed copy.
            if (clazz.equals(int[].class)) { return (T) value; }
            Integer[] cast = new Integer[value.length];
            for (int i = 0; i < value.length; i++) {
                cast[i] = value[i];
            }
            return (T) cast;
        }
        if (clazz.equals(Float.class) || clazz.equals(float.class)) {
            if (!(tag instanceof NBTTag_Float)) { throw new IllegalArgumentException("Tag is not of type \"Float\""); }
            return (T) ((NBTTag_Float) tag).getValue();
        }
        if (clazz.equals(Short.class) || clazz.equals(short.class)) {
            if (!(tag instanceof NBTTag_Short)) { throw new IllegalArgumentException("Tag is not of type \"Short\""); }
            return (T) ((NBTTag_Short) tag).getValue();
        }
        if (clazz.equals(Byte.class) || clazz.equals(byte.class)) {
            if (!(tag instanceof NBTTag_Byte)) { throw new IllegalArgumentException("Tag is not of type \"Byte\""); }
            return (T) ((NBTTag_Byte) tag).getValue();
        }
        if (clazz.equals(Byte[].class) || clazz.equals(byte[].class)) {
            if (!(tag instanceof NBTTag_Byte_Array)) { throw new IllegalArgumentException("Tag is not of type \"Byte_Array\""); }
            byte[] value = ((NBTTag_Byte_Array) tag).getValue();
            if (clazz.equals(byte[].class)) { return (T) value; }
            Byte[] cast = new Byte[value.length];
            for (int i = 0; i < value.length; i++) {
                cast[i] = value[i];
            }
            return (T) cast;
        }
        if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
            if (!(tag instanceof NBTTag_Byte)) { throw new IllegalArgumentException("Tag is not of type \"Byte\""); }
            // Any non-zero byte counts as true, e.g. 2 and -1 both give true.
            return (T) (Boolean) (((NBTTag_Byte) tag).getValue() != 0);
        }
        // --
        // Array conversions
        if (clazz.isArray()) {
            if (!(tag instanceof NBTTag_List<?>)) { throw new IllegalArgumentException("Tag is not of type \"List\""); }
            NBTTag_List<?> list = (NBTTag_List<?>) tag;
            List<? extends NBTTag<?>> data = list.getValue();
            // Array.newInstance with a primitive component type builds a primitive array, and
            // Array.set unboxes each decoded element, e.g. three Long tags decoded as long[] fill
            // a new long[3].
            T array = clazz.cast(Array.newInstance(clazz.getComponentType(), data.size()));
            for (int i = 0; i < data.size(); i++) {
                Object component = fromNBT(data.get(i), clazz.getComponentType());
                Array.set(array, i, component);
            }
            return array;
        }
        // Collection conversions
        if (Collection.class.isAssignableFrom(clazz)) {
            if (!(tag instanceof NBTTag_List<?>)) { throw new IllegalArgumentException("Tag is not of type \"List\""); }
            NBTTag_List<?> list = (NBTTag_List<?>) tag;
            List<? extends NBTTag<?>> data = list.getValue();
            // A class is built with its own no-arg constructor, so its storage is set up; an
            // interface gets a LinkedHashSet for a Set and a LinkedList otherwise. Each element is
            // decoded as the class of the tag's stored value, and a compound as a HashMap.
            Collection collection = clazz.isInterface() ? (Set.class.isAssignableFrom(clazz) ? new LinkedHashSet<>() : new LinkedList<>()) : (Collection) instantiateNoConstruct(clazz, clazz);
            for (NBTTag<?> element : data) {
                Class<?> element_class = element instanceof NBTTag_Compound ? HashMap.class : element.getValue().getClass();
                Object component = fromNBT(element, element_class);
                // When the result is a Set, equal decoded elements collapse into one, so it can
                // hold fewer elements than the list.
                collection.add(component);
            }
            return clazz.cast(collection);
        }
        // -- Compound conversions
        if (!(tag instanceof NBTTag_Compound)) { throw new IllegalArgumentException("Tag is not of type \"Compound\""); }
        NBTTag_Compound compound = (NBTTag_Compound) tag;
        // Every class not handled above lands here, so both Map classes and plain objects require
        // a Compound tag, and its children must be held in a LinkedList for this cast to succeed.
        LinkedList<NBTTag<?>> data = (LinkedList<NBTTag<?>>) compound.getValue();
        // Map conversions
        if (Map.class.isAssignableFrom(clazz)) {
            // newInstance needs a concrete class with an accessible no-arg constructor. Reading
            // stops at the first End tag, and each value is decoded as the class of the tag's
            // stored value, and a compound as a HashMap.
            Map<Object, Object> map = (Map<Object, Object>) clazz.newInstance();
            for (NBTTag<?> element : data) {
                if (element instanceof NBTTag_End) {
                    break;
                }
                Class<?> element_class = element instanceof NBTTag_Compound ? HashMap.class : element.getValue().getClass();
                // Keys are the child tag names, so a later child with a name already present
                // replaces the earlier value.
                map.put(element.getName(), fromNBT(element, element_class));
            }
            return clazz.cast(map);
        }
        // Custom object conversions
        T obj = instantiateNoConstruct(clazz, Object.class);
        // Inherited non-public fields are in neither loop and keep their default value; a public
        // field declared on clazz is set by both loops from the same tag.
        for (Field field : clazz.getFields()) {
            // Skip transient and static variables
            if (Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) { continue; }
            setField(field, obj, compound);
        }
        // Also search private fields
        for (Field field : clazz.getDeclaredFields()) {
            // Skip transient and static variables
            if (Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) { continue; }
            setField(field, obj, compound);
        }
        return obj;
    }

    /**
     * Once setAccessible(true) was called, Field.set also writes final instance fields. A missing
     * tag writes null, which Field.set rejects with IllegalArgumentException on a primitive field.
     */
    private static <T> void setField(Field field, T obj, NBTTag_Compound compound) throws ReflectiveOperationException {
        // Allow access to fields that normally can't be reached
        field.setAccessible(true);
        // Looks the child up by the field's Java name, matching how toNBT named it, and decodes it
        // as the field's declared type, which selects the branch taken in fromNBT.
        NBTTag value = getTagByName(compound, field.getName());
        Object raw_value = (value == null ? null : fromNBT(value, field.getType()));
        field.set(obj, raw_value);
    }

    public static <T> T instantiateNoConstruct(Class<T> clazz, Class<? super T> parent) throws ReflectiveOperationException {
        // The serialization constructor allocates an instance of clazz but runs only parent's
        // no-arg constructor, so parent must be clazz or one of its superclasses with a declared
        // no-arg constructor, else getDeclaredConstructor throws NoSuchMethodException.
        ReflectionFactory factory = ReflectionFactory.getReflectionFactory();
        Constructor<? super T> parent_constructor = parent.getDeclaredConstructor();
        Constructor<?> empty_constructor = factory.newConstructorForSerialization(clazz, parent_constructor);
        // Makes the built constructor callable even when parent's no-arg constructor is private.
        empty_constructor.setAccessible(true);
        return clazz.cast(empty_constructor.newInstance());
    }

    /**
     * Scans the children in order: when names repeat, the first match wins, and null means no
     * child has that name.
     */
    private static NBTTag getTagByName(NBTTag_Compound parent_tag, String name) {
        for (NBTTag<?> tag : parent_tag.getValue()) {
            if (tag.getName().equals(name)) {
                return tag;
            }
        }
        return null;
    }
}
