/* Stand-in for the identity server's directory store, written from this project's calls: entries kept in memory, read from and written back to the LDIF file named by the system property com.meltatra.am.directory. */
package com.meltatra.am.sdk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class Directory {
    public static class Entry {
        public final String dn;
        public final Map<String, Set<String>> attrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Entry(String dn) { this.dn = dn; }
        public Set<String> get(String attr) { return attrs.getOrDefault(attr, Collections.emptySet()); }
        public String first(String attr) { Set<String> v = get(attr); return v.isEmpty() ? null : v.iterator().next(); }
        public boolean has(String attr, String value) {
            for (String v : get(attr)) if (v.equalsIgnoreCase(value)) return true;
            return false;
        }
    }

    private static Map<String, Entry> entries;

    static String norm(String dn) { return dn == null ? "" : dn.trim().replaceAll("\\s*,\\s*", ",").toLowerCase(); }

    public static String parent(String dn) { int i = norm(dn).indexOf(','); return i < 0 ? null : norm(dn).substring(i + 1); }

    private static synchronized Map<String, Entry> entries() {
        if (entries == null) {
            entries = new LinkedHashMap<>();
            String file = System.getProperty("com.meltatra.am.directory");
            try {
                Entry e = null;
                if (file != null) for (String line : Files.readString(Path.of(file)).replaceAll("\r?\n ", "").split("\r?\n")) {
                    int c = line.indexOf(':');
                    if (line.startsWith("#") || c < 0) continue;
                    String name = line.substring(0, c).trim(), value = line.substring(c + 1).trim();
                    if (name.equalsIgnoreCase("dn")) entries.put(norm(value), e = new Entry(value));
                    else if (e != null) e.attrs.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(value);
                }
            } catch (IOException x) {
                throw new IllegalStateException("Cannot read directory " + file, x);
            }
        }
        return entries;
    }

    private static void save() {
        String file = System.getProperty("com.meltatra.am.directory");
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries.values()) {
            sb.append("dn: ").append(e.dn).append('\n');
            e.attrs.forEach((k, vs) -> vs.forEach(v -> sb.append(k).append(": ").append(v).append('\n')));
            sb.append('\n');
        }
        try {
            Files.writeString(Path.of(file), sb);
        } catch (IOException x) {
            throw new IllegalStateException("Cannot write directory " + file, x);
        }
    }

    public static synchronized Entry get(String dn) {
        Entry e = entries().get(norm(dn));
        return e == null ? null : copy(e);
    }

    static Entry need(String dn) throws AMException {
        Entry e = get(dn);
        if (e == null) throw new AMException("No such entry: " + dn);
        return e;
    }

    /** Entries at or below base (everywhere when base is null) that hold the attribute value. */
    public static synchronized List<Entry> search(String base, String attr, String value) {
        List<Entry> found = new ArrayList<>();
        for (Map.Entry<String, Entry> e : entries().entrySet())
            if ((base == null || e.getKey().equals(norm(base)) || e.getKey().endsWith("," + norm(base))) && e.getValue().has(attr, value))
                found.add(copy(e.getValue()));
        return found;
    }

    public static synchronized boolean checkPassword(String dn, String password) {
        Entry e = entries().get(norm(dn));
        return e != null && e.get("userPassword").contains(password);
    }

    /** Adds the entry or replaces its attributes named in the given entry. */
    static synchronized void put(Entry changed) {
        entries().computeIfAbsent(norm(changed.dn), k -> new Entry(changed.dn)).attrs.putAll(copy(changed).attrs);
        save();
    }

    /** Removes the entry and everything below it. */
    static synchronized void remove(String dn) {
        entries().keySet().removeIf(k -> k.equals(norm(dn)) || k.endsWith("," + norm(dn)));
        save();
    }

    static Entry copy(Entry e) {
        Entry c = new Entry(e.dn);
        e.attrs.forEach((k, v) -> c.attrs.put(k, new LinkedHashSet<>(v)));
        return c;
    }
}
