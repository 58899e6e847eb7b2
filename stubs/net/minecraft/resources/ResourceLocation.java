// Stand-in for Minecraft's ResourceLocation (not the real class): a validated "namespace:path" id, namespace minecraft by default.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        String ns = namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace;
        if (!isValidNamespace(ns)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + ns + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + ns + ":" + path);
        }
        this.namespace = ns;
        this.path = path;
    }

    public ResourceLocation(String location) {
        this(split(location)[0], split(location)[1]);
    }

    private static String[] split(String location) {
        int colon = location.indexOf(NAMESPACE_SEPARATOR);
        if (colon < 0) return new String[] {DEFAULT_NAMESPACE, location};
        return new String[] {colon == 0 ? DEFAULT_NAMESPACE : location.substring(0, colon), location.substring(colon + 1)};
    }

    /** Parses "namespace:path", or null when it is not a valid location. */
    public static ResourceLocation m_135820_(String location) {
        // A null location gives null in this stub, unlike Minecraft's tryParse, which throws a
        // NullPointerException on null.
        if (location == null) return null;
        try {
            return new ResourceLocation(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    private static boolean isValidNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String m_135815_() {
        return path;
    }

    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && location.namespace.equals(namespace) && location.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + NAMESPACE_SEPARATOR + path;
    }
}
