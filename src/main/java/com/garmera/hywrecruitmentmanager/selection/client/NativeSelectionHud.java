/*
 * Draws a text overlay in the top-left corner describing the current client selection, and returns
 * whether it drew anything, so it only acts while NativeRtsActions reports active. Selected
 * entities are first collapsed to their command units through ClientMountSeats, and the overlay is
 * drawn only if at least one of them is eligible and not a BaseCombatEntity. A lone Mob gets a
 * four-line detail view. Any other selection gets a count line, then one summary per combined
 * formation and per formation group, then one count per display name. Lines are stacked 10 pixels
 * apart starting at y = 5.
 */
package com.garmera.hywrecruitmentmanager.selection.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.client.freecam.ui.UIStyle;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.FormationTypes;

public final class NativeSelectionHud {
    public static boolean render(GuiGraphics graphics) {
        if (!NativeRtsActions.active()) {
            return false;
        }
        // Mapping through commandUnit before distinct means two selected entities that resolve to
        // the same command unit are counted once.
        List<net.minecraft.world.entity.Entity> units = ClientSelection.selectedEntities().stream()
            .map(ClientMountSeats::commandUnit)
            .distinct()
            .toList();
        // A selection made up only of BaseCombatEntity units, or of ineligible ones, returns false
        // without drawing, so the caller knows nothing was drawn.
        if (units.stream().noneMatch(unit -> !(unit instanceof BaseCombatEntity) && ClientSelection.isEligible(unit))) {
            return false;
        }
        int y = 5;
        // Detail view draws lines at y = 5, 15, 25 and 35; the last line uses y + 10 without
        // updating y because nothing follows it.
        if (units.size() == 1 && units.get(0) instanceof Mob mob) {
            draw(graphics, Component.m_237115_("hud.hundred_years_war.unit_type")
                .m_130946_(": ")
                .m_7220_(mob.m_5446_()), y);
            // Locale.ROOT keeps the decimal separator a dot whatever the client locale, giving
            // text such as 7.5/20.0.
            Component health = Component.m_237113_(String.format(Locale.ROOT, "%.1f/%.1f",
                mob.m_21223_(), mob.m_21233_()));
            y += 10;
            draw(graphics, health, y);
            Component level = Component.m_237115_("hud.hundred_years_war.level")
                .m_130946_(": " + NativeTemplateSettings.level(mob));
            y += 10;
            draw(graphics, level, y);
            Component kills = Component.m_237115_("hud.hundred_years_war.kills")
                .m_130946_(": " + NativeTemplateSettings.kills(mob));
            draw(graphics, kills, y + 10);
            return true;
        }
        draw(graphics, Component.m_237115_("hud.hundred_years_war.selected_units_count")
            .m_130946_(": " + units.size()), y);
        // Insertion-ordered maps keep groups in the order their first member appears in the
        // selection, so the summary lines do not reorder between frames.
        LinkedHashMap<java.util.UUID, List<LivingEntity>> combined = new LinkedHashMap<>();
        LinkedHashMap<java.util.UUID, List<LivingEntity>> formations = new LinkedHashMap<>();
        for (net.minecraft.world.entity.Entity entity : units) {
            if (entity instanceof LivingEntity living) {
                // A group from FormationNetwork takes priority over the unit's own fields.
                // Otherwise a BaseCombatEntity with a combined formation id goes to combined, and
                // only one with a formation group id and an active formation type goes to
                // formations. Units matching none of these get no summary line but still appear in
                // the name counts.
                java.util.UUID groupId = FormationNetwork.group(entity);
                if (groupId != null) {
                    formations.computeIfAbsent(groupId, ignored -> new ArrayList<>()).add(living);
                } else if (entity instanceof BaseCombatEntity nativeUnit) {
                    if (nativeUnit.getCombinedFormationId() != null) {
                        combined.computeIfAbsent(nativeUnit.getCombinedFormationId(),
                            ignored -> new ArrayList<>()).add(living);
                    } else if (nativeUnit.getFormationGroupId() != null
                        && FormationTypes.isActive(nativeUnit.getFormationType())) {
                        formations.computeIfAbsent(nativeUnit.getFormationGroupId(),
                            ignored -> new ArrayList<>()).add(living);
                    }
                }
            }
        }
        // Every combined-formation line is drawn before any formation line, each one 10 pixels
        // below the previous.
        for (List<LivingEntity> groupedUnits : combined.values()) {
            Component summary = summary(groupedUnits, "combined_formation_summary");
            y += 10;
            draw(graphics, summary, y);
        }
        for (List<LivingEntity> groupedUnits : formations.values()) {
            Component summary = summary(groupedUnits, "formation_summary");
            y += 10;
            draw(graphics, summary, y);
        }
        // Name counts cover every unit in the list, including grouped and non-living ones.
        for (Map.Entry<String, Integer> entry : nameCounts(units).entrySet()) {
            Component line = Component.m_237113_(entry.getKey() + ": " + entry.getValue());
            y += 10;
            draw(graphics, line, y);
        }
        return true;
    }

    /**
     * Counts units by the string of their display name, merging duplicates; keys keep first-seen
     * order, so [Archer, Archer, Knight] gives Archer=2, Knight=1, and an empty list gives an
     * empty map.
     */
    public static Map<String, Integer> nameCounts(List<? extends net.minecraft.world.entity.Entity> units) {
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        for (net.minecraft.world.entity.Entity entity : units) {
            result.merge(entity.m_5446_().getString(), 1, Integer::sum);
        }
        return result;
    }

    /**
     * Every line is drawn at x = 5 in white with the client's font.
     */
    private static void draw(GuiGraphics graphics, Component text, int y) {
        UIStyle.drawString(graphics, Minecraft.m_91087_().f_91062_, text, 5, y, 0xFFFFFF);
    }

    /**
     * Builds the line from the key "hud.hundred_years_war." + key with three arguments: the unit
     * count and two per-unit values, each summed and formatted to one decimal. For example, units
     * at 10.0/20.0 and 15.5/20.0 give 2, "25.5" and "40.0".
     */
    private static Component summary(List<LivingEntity> units, String key) {
        return Component.m_237110_("hud.hundred_years_war." + key,
            units.size(),
            String.format(Locale.ROOT, "%.1f",
                units.stream().mapToDouble(LivingEntity::m_21223_).sum()),
            String.format(Locale.ROOT, "%.1f",
                units.stream().mapToDouble(LivingEntity::m_21233_).sum()));
    }
}
