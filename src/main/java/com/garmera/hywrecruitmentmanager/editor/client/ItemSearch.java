package com.garmera.hywrecruitmentmanager.editor.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.ModList;

/** Shared item-search matching; a leading "@" filters by mod id or mod display name. */
public final class ItemSearch {
    /**
     * Lowercased display name per namespace, falling back to the namespace when no such mod is
     * loaded. Entries are never evicted.
     */
    private static final Map<String, String> MOD_NAMES = new HashMap<>();

    private ItemSearch() {}

    public static boolean matches(String id, String label, String query) {
        String needle = query.strip().toLowerCase(Locale.ROOT);
        String text = (id + " " + label).toLowerCase(Locale.ROOT);
        if (!needle.startsWith("@")) return text.contains(needle);
        // An id without ':' uses the whole id as its namespace.
        String namespace = id.contains(":") ? id.substring(0, id.indexOf(':')) : id;
        String mod = MOD_NAMES.computeIfAbsent(namespace,
                key -> ModList.get().getModContainerById(key)
                        .map(container -> container.getModInfo().getDisplayName()).orElse(key)
                        .toLowerCase(Locale.ROOT));
        needle = needle.substring(1).strip();
        // A bare "@" matches every item.
        if (needle.isEmpty()) return true;
        // Try every word boundary as the split between the mod part and the item text part.
        for (int end = needle.length(); end > 0; end = needle.lastIndexOf(' ', end - 1)) {
            // For "@create gear": first "create gear" must match the mod with an empty item part,
            // then "create" the mod and "gear" the item text.
            String prefix = needle.substring(0, end).strip();
            if ((namespace.toLowerCase(Locale.ROOT).contains(prefix) || mod.contains(prefix))
                    && text.contains(needle.substring(end).strip())) return true;
        }
        return false;
    }
}
