// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per process.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Integer keys first, in numeric order, then the other keys in string order. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = index(a);
            Integer ib = index(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    // Nodes are TreeMap (KEY_ORDER), String, Boolean, Long or Double. A write copies the maps on
    // its path instead of changing them, so snapshots already handed out never change.
    private Object root;
    private long lastPushTime;
    private final Random random = new Random();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    static Integer index(String key) {
        if (!key.matches("0|[1-9][0-9]{0,8}")) return null;
        return Integer.valueOf(key);
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = ((TreeMap) node).get(key);
        }
        return node;
    }

    synchronized void set(List<String> path, Object value) {
        root = put(root, path, 0, value);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        // Like the real database, a node left without children disappears.
        return map.isEmpty() ? null : map;
    }

    /** 8 chars of a strictly increasing millisecond time, then 12 random chars. */
    synchronized String nextPushKey() {
        long time = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        lastPushTime = time;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 8; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        }
        return new String(key);
    }
}
