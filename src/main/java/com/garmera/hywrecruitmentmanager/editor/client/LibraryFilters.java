/*
 * Holds the library's text, faction and category filters and tests units against all three. A null
 * faction or category means no restriction. The cycle methods step through the options and wrap
 * back to null, which the label methods show as "All".
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.resources.language.I18n;

/** Case-insensitive filter state (text, faction, category) shared by the visual library. */
public final class LibraryFilters {
    private String query = "";
    private String faction;
    private UnitCategory category;

    public String query() { return query; }
    /**
     * Null becomes the empty string, which matches everything because every string contains "".
     */
    public void query(String value) { query = value == null ? "" : value; }
    public String faction() { return faction; }
    public UnitCategory category() { return category; }
    public void faction(String value) { faction = value; }
    public void category(UnitCategory value) { category = value; }

    public boolean matches(UnitTemplate template) {
        return template != null && matches(template.name(), template.id(), template.faction(), template.category(), template.unit().entityType());
    }

    public boolean matches(String name, String id, String faction, UnitCategory category, String entityType) {
        // Faction and category must match exactly before any text is tested.
        if ((this.faction != null && !this.faction.equals(faction)) || (this.category != null && this.category != category)) return false;
        // The query can hit the translated name, the raw name, the id, the faction, the category
        // label or the entity type. The query is stripped but the haystack is not.
        String haystack = I18n.m_118938_(name) + " " + name + " " + id + " " + faction + " " + categoryLabel(category) + " " + entityType;
        return haystack.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT).strip());
    }

    public String factionLabel() { return "Faction: " + (faction == null ? "All" : factionName(faction)); }
    public String categoryLabel() { return "Type: " + (category == null ? "All" : categoryLabel(category)); }

    public void cycleFaction(Collection<String> factions) {
        List<String> options = factions.stream().filter(Objects::nonNull).distinct().sorted().toList();
        // A faction missing from the options gives an indexOf of -1, so next is 0 and the cycle
        // restarts at the first option. With options [a, b] the order is null → a → b → null; with
        // no options it stays null.
        int next = faction == null ? 0 : options.indexOf(faction) + 1;
        faction = next >= options.size() ? null : options.get(next);
    }

    public void cycleCategory() {
        // Steps through the enum in declaration order and goes back to null after the last
        // constant.
        category = category == null ? UnitCategory.values()[0]
                : category.ordinal() + 1 >= UnitCategory.values().length ? null : UnitCategory.values()[category.ordinal() + 1];
    }

    public static String factionName(String id) {
        String name = ClientEditor.factionName(id);
        // Falls back to the raw id when no name key is known; otherwise the key is translated
        // through I18n.
        return name == null ? id : I18n.m_118938_(name);
    }

    public static String categoryLabel(UnitCategory category) {
        if (category == null) return "Unknown";
        return switch (category) {
            case MELEE_INFANTRY -> "Melee Infantry";
            case MELEE_CAVALRY -> "Melee Cavalry";
            case RANGED_INFANTRY -> "Ranged Infantry";
            case RANGED_CAVALRY -> "Ranged Cavalry";
            case SIEGE -> "Siege";
            case WORKER -> "Worker";
            case SPECIAL -> "Special";
            case GENERIC -> "Generic";
        };
    }
}
