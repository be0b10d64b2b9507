// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one node.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /** The children in key order; none for a leaf or a missing node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof TreeMap) {
            for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /** String, Boolean, Long, Double, a List (keys 0..n-1) or a Map; null when there is no data. */
    public Object getValue() {
        return toPlain(node);
    }

    /** Maps the data to the class by field names (Gson); throws DatabaseException when it can't. */
    public <T> T getValue(Class<T> valueType) {
        if (node == null) return null;
        if (node instanceof TreeMap && !Map.class.isAssignableFrom(valueType)
                && !Collection.class.isAssignableFrom(valueType) && !valueType.isArray()) {
            try {
                valueType.getConstructor();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + valueType.getName() + " has no public no-argument constructor");
            }
        }
        try {
            return new Gson().fromJson(toJson(node), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Can't convert to " + valueType.getName() + ": " + e.getMessage());
        }
    }

    /** Keys 0..n-1 (they sort first, in numeric order) make a list. */
    private static boolean isList(TreeMap<?, ?> map) {
        return map.lastKey().equals(String.valueOf(map.size() - 1));
    }

    private static Object toPlain(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<?, ?> map = (TreeMap<?, ?>) node;
        if (isList(map)) {
            List<Object> list = new ArrayList<>();
            for (Object child : map.values()) list.add(toPlain(child));
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    private static JsonElement toJson(Object node) {
        if (node instanceof TreeMap) {
            if (isList((TreeMap<?, ?>) node)) {
                JsonArray array = new JsonArray();
                for (Object child : ((TreeMap<?, ?>) node).values()) array.add(toJson(child));
                return array;
            }
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
                object.add((String) entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        }
        if (node instanceof Boolean) return new JsonPrimitive((Boolean) node);
        if (node instanceof Number) return new JsonPrimitive((Number) node);
        if (node instanceof String) return new JsonPrimitive((String) node);
        return JsonNull.INSTANCE;
    }
}
