/*
 * Records undo history for an editor object by taking reflective snapshots of its fields and
 * comparing each new snapshot with the previous one. A snapshot is a tree of immutable wrappers:
 * plain values and project records are kept, JSON is deep-copied, lists, sets, maps and arrays are
 * copied element by element, and nested UnitEditorScreen inner objects become child nodes;
 * anything else is left out. A step exists only if observe runs after a change, or the change is
 * wrapped in edit. Undo observes first, writes the last differing snapshot back into the live
 * objects, then re-snapshots. Up to 32 earlier states are kept.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;

/** Snapshot-based undo for editor drafts; screens, UI-typed and omitted fields are skipped. */
public final class DraftUndo {
    /**
     * One object's snapshot: the live owner plus its captured values. Record equality over these
     * maps is what detects a change.
     */
    private record Node(Object owner, Map<Field, Object> values) {}
    /**
     * Each wrapper tags a copied kind so thaw can rebuild the matching live type.
     */
    private record Json(JsonElement value) {}
    private record Sequence(List<Object> values) {}
    private record Members(Set<Object> values) {}
    private record Mapping(Map<Object, Object> values) {}
    private record Elements(Class<?> type, List<Object> values) {}

    /**
     * Marks a value that cannot be captured. Any container holding one is dropped as a whole.
     */
    private static final Object SKIP = new Object();
    /**
     * Field names left out at nested levels, and at the root when no field list is given.
     */
    private static final Set<String> OMIT = Set.of("initial", "parent", "rows", "visible", "catalog", "registries",
            "templates", "filtered", "preview", "message", "error", "pending", "offset", "shown", "query",
            "selectedOnly", "ruleOffset");
    /**
     * An empty set means every eligible root field is captured.
     */
    private final Set<String> fields;
    private final Deque<Node> history = new ArrayDeque<>();
    private Node current;

    public DraftUndo(String... fields) { this.fields = Set.of(fields); }

    /** Captures the current graph and records any change made since the previous observation. */
    public void observe(Object owner) {
        Node next = node(owner, true, new IdentityHashMap<>());
        // Only a real difference pushes the previous snapshot, so repeated observes with no change
        // add nothing. Once 32 are held, the oldest is dropped.
        if (current != null && !current.equals(next)) {
            if (history.size() == 32) history.removeFirst();
            history.addLast(current);
        }
        current = next;
    }

    public boolean available() { return !history.isEmpty(); }

    /** Reverts to the state before the most recent observed edit. */
    public boolean undo(Object owner) {
        // Observing first records any unobserved change, so undo reverts that change rather than
        // an earlier step.
        observe(owner);
        if (history.isEmpty()) return false;
        restore(history.removeLast());
        // Re-snapshotting keeps current equal to the restored state, so the next observe does not
        // count the restore as an edit.
        current = node(owner, true, new IdentityHashMap<>());
        return true;
    }

    /** Observes before and after a single edit so it becomes one undo step. */
    public void edit(Object owner, Runnable edit) { observe(owner); edit.run(); observe(owner); }

    private Node node(Object owner, boolean root, IdentityHashMap<Object, Boolean> seen) {
        // Marking the owner before walking its fields stops cycles between nested editor objects.
        seen.put(owner, true);
        LinkedHashMap<Field, Object> values = new LinkedHashMap<>();
        // Walks up the class chain but stops at Screen, so the base screen's own fields are never
        // captured.
        for (Class<?> type = owner.getClass(); type != null && type != Object.class && type != Screen.class;
             type = type.getSuperclass()) for (Field field : type.getDeclaredFields()) {
            // When a field list is given, root fields must be in it. OMIT applies to nested nodes
            // and to a root with no list. Static, synthetic and UI-typed fields are always
            // skipped.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || root
                    && !fields.isEmpty() && !fields.contains(field.getName())
                    || (!root || fields.isEmpty()) && OMIT.contains(field.getName())
                    || uiType(field.getGenericType())) continue;
            try {
                field.setAccessible(true);
                Object value = freeze(field.get(owner), seen);
                if (value != SKIP) values.put(field, value);
            } catch (IllegalAccessException e) { throw new IllegalStateException("Cannot snapshot editor draft", e); }
        }
        return new Node(owner, Collections.unmodifiableMap(values));
    }

    private static boolean uiType(Type type) {
        // A type counts as UI if it is a Screen, or a record whose name contains Screen. An array,
        // generic argument or wildcard bound of such a type also counts, so a List of screens is
        // skipped too.
        if (type instanceof Class<?> cls) return Screen.class.isAssignableFrom(cls) || cls.isRecord()
                && cls.getName().contains("Screen") || cls.isArray() && uiType(cls.getComponentType());
        if (type instanceof ParameterizedType parameterized) return uiType(parameterized.getRawType())
                || java.util.Arrays.stream(parameterized.getActualTypeArguments()).anyMatch(DraftUndo::uiType);
        if (type instanceof GenericArrayType array) return uiType(array.getGenericComponentType());
        if (type instanceof WildcardType wildcard) return java.util.Arrays.stream(wildcard.getUpperBounds())
                .anyMatch(DraftUndo::uiType) || java.util.Arrays.stream(wildcard.getLowerBounds()).anyMatch(DraftUndo::uiType);
        return false;
    }

    private Object freeze(Object value, IdentityHashMap<Object, Boolean> seen) {
        // Scalars, enums and UUIDs are stored by reference.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum<?> || value instanceof UUID) return value;
        if (value instanceof JsonElement json) return new Json(json.deepCopy());
        if (value instanceof Screen) return SKIP;
        if (value.getClass().isRecord() && value.getClass().getName().startsWith("com.garmera.hywrecruitmentmanager.")
                && !value.getClass().getName().contains("Screen")) return value; // records are kept as they are
        if (value instanceof List<?> list) {
            ArrayList<Object> values = new ArrayList<>();
            // One element that cannot be captured drops the whole list, so a partial copy is never
            // restored.
            for (Object item : list) { Object copy = freeze(item, seen); if (copy == SKIP) return SKIP; values.add(copy); }
            return new Sequence(Collections.unmodifiableList(values));
        }
        if (value instanceof Set<?> set) {
            LinkedHashSet<Object> values = new LinkedHashSet<>();
            for (Object item : set) { Object copy = freeze(item, seen); if (copy == SKIP) return SKIP; values.add(copy); }
            return new Members(Collections.unmodifiableSet(values));
        }
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<Object, Object> values = new LinkedHashMap<>();
            for (var entry : map.entrySet()) {
                Object key = freeze(entry.getKey(), seen), item = freeze(entry.getValue(), seen);
                // The same all-or-nothing rule applies to map keys and values.
                if (key == SKIP || item == SKIP) return SKIP;
                values.put(key, item);
            }
            return new Mapping(Collections.unmodifiableMap(values));
        }
        if (value.getClass().isArray()) {
            ArrayList<Object> values = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = freeze(Array.get(value, i), seen); if (item == SKIP) return SKIP; values.add(item);
            }
            // The component type is kept so thaw recreates the same array class: an int[] comes
            // back as int[], not Object[].
            return new Elements(value.getClass().getComponentType(), Collections.unmodifiableList(values));
        }
        String name = value.getClass().getName();
        // Recurses only into inner classes of UnitEditorScreen, and only the first time each is
        // met. A repeat reference within one snapshot is skipped.
        if (name.startsWith("com.garmera.hywrecruitmentmanager.editor.client.UnitEditorScreen$")
                && !seen.containsKey(value)) return node(value, false, seen);
        return SKIP;
    }

    private static Object thaw(Object value) {
        // A nested node is restored in place and the same live object is returned, so other
        // references to it keep their identity.
        if (value instanceof Node node) { restore(node); return node.owner; }
        if (value instanceof Json json) return json.value.deepCopy();
        if (value instanceof Sequence list) { ArrayList<Object> out = new ArrayList<>(); list.values.forEach(item -> out.add(thaw(item))); return out; }
        if (value instanceof Members set) { LinkedHashSet<Object> out = new LinkedHashSet<>(); set.values.forEach(item -> out.add(thaw(item))); return out; }
        if (value instanceof Mapping map) { LinkedHashMap<Object, Object> out = new LinkedHashMap<>(); map.values.forEach((k, item) -> out.put(thaw(k), thaw(item))); return out; }
        if (value instanceof Elements array) { Object out = Array.newInstance(array.type, array.values.size());
            for (int i = 0; i < array.values.size(); i++) Array.set(out, i, thaw(array.values.get(i))); return out; }
        return value;
    }

    private static void restore(Node node) {
        node.values.forEach((field, value) -> {
            try {
                Object restored = thaw(value); Object existing = field.get(node.owner);
                // Final fields cannot be reassigned, so their live contents are overwritten in
                // place: maps and collections are cleared and refilled, arrays copied over, JSON
                // patched. Other final values stay as they are.
                if (Modifier.isFinal(field.getModifiers())) {
                    // An equal value needs no write. This also covers final nested nodes, which
                    // thaw has already restored.
                    if (Objects.equals(existing, restored)) return;
                    if (existing instanceof Map<?, ?> map && restored instanceof Map<?, ?> items) { ((Map<Object, Object>) map).clear(); ((Map<Object, Object>) map).putAll(items); }
                    else if (existing instanceof Collection<?> collection && restored instanceof Collection<?> items) { ((Collection<Object>) collection).clear(); ((Collection<Object>) collection).addAll(items); }
                    else if (existing != null && existing.getClass().isArray() && restored != null) System.arraycopy(restored, 0, existing, 0, Array.getLength(restored));
                    else if (existing instanceof JsonElement json && restored instanceof JsonElement saved) restoreJson(json, saved);
                } else field.set(node.owner, restored);
            } catch (IllegalAccessException e) { throw new IllegalStateException("Cannot restore editor draft", e); }
        });
    }

    /**
     * Patches JSON in place. Returns false unless both elements are objects or both are arrays,
     * and the caller then puts a copy in place. For example, existing {a:1,b:[1,2,3]} against
     * saved {b:[1,2]} drops a and trims b to two items.
     */
    private static boolean restoreJson(JsonElement existing, JsonElement saved) {
        if (existing instanceof JsonObject json && saved instanceof JsonObject object) {
            // Keys are copied first because the loop removes entries from the live key set.
            for (String key : List.copyOf(json.keySet())) if (!object.has(key)) json.remove(key);
            object.entrySet().forEach(entry -> {
                JsonElement value = json.get(entry.getKey());
                if (value == null || !restoreJson(value, entry.getValue())) json.add(entry.getKey(), entry.getValue().deepCopy());
            });
            return true;
        }
        if (existing instanceof JsonArray json && saved instanceof JsonArray array) {
            int shared = Math.min(json.size(), array.size());
            for (int i = 0; i < shared; i++) if (!restoreJson(json.get(i), array.get(i))) json.set(i, array.get(i).deepCopy());
            while (json.size() > array.size()) json.remove(json.size() - 1);
            for (int i = shared; i < array.size(); i++) json.add(array.get(i).deepCopy());
            return true;
        }
        return false;
    }
}
