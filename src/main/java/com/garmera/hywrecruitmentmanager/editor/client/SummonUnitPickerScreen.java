/*
 * Lets the user choose a summon source as an id string, from either saved templates marked for
 * Summon or registered mob types. Each choice opens a picker that passes its selection straight to
 * the callback, with this screen's parent as the picker's parent. The static helpers resolve an id
 * to a saved template and build a readable label, falling back from a saved name to an entity type
 * name to the raw id.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.registry.EntityRegistryCatalog;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class SummonUnitPickerScreen extends EditorFormScreen {
    private final Consumer<String> selected;

    public SummonUnitPickerScreen(Screen parent, Consumer<String> selected) {
        super(parent, "Choose Summon Source");
        this.selected = selected;
        this.message = "Saved units use their latest saved settings. Restore deleted units before summoning them.";
    }

    /**
     * Scans the current editor snapshot and returns the first template whose id matches exactly,
     * or empty if none does.
     */
    public static Optional<UnitTemplate> saved(String id) {
        return ClientEditor.snapshot().templates().stream()
                .filter(template -> template.id().equals(id))
                .findFirst();
    }

    public static String label(String id) {
        Optional<UnitTemplate> saved = saved(id);
        if (saved.isPresent()) return I18n.m_118938_(saved.get().name()) + " · Saved unit";
        // An id that does not parse, or that names no registered entity type, is shown as the raw
        // id. For example, an unknown id returns unchanged.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        EntityType<?> type = key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)
                ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
        return type == null ? id : type.m_20676_().getString();
    }

    @Override protected void buildRows() {
        action("Saved units", "Choose a saved summon unit",
                "Only records saved for Summon appear. Equipment, attributes, behavior, abilities and mount settings are preserved. Army allegiance comes from the caller, not the scroll selector. Editing this record changes future summons; deleted or reclassified records cannot spawn. Nested saved summons are limited to eight generations.",
                () -> {
                    List<UnitTemplate> choices = ClientEditor.snapshot().templates().stream()
                            .filter(unit -> unit.usedFor(TemplatePurpose.SUMMON)).toList();
                    // The picker goes back to this screen's parent, not to this screen, so backing
                    // out skips the source chooser.
                    f_96541_.m_91152_(new SavedUnitPickerScreen(parent, "Saved Summon Units", choices, TemplatePurpose.SUMMON, selected));
                });
        action("Registered mobs", "Choose a default mob",
                "Use a mob type's own default equipment and behavior with inherited army policy. This does not require a saved definition.",
                () -> {
                    // Each choice pairs the mob's id string with its translated name, and the id
                    // is what reaches the callback.
                    List<ListPickerScreen.Choice> choices = EntityRegistryCatalog.capture().recruitmentCandidates().stream()
                            .map(candidate -> new ListPickerScreen.Choice(candidate.id().toString(), Component.m_237115_(candidate.descriptionId()).getString()))
                            .toList();
                    f_96541_.m_91152_(new ListPickerScreen(parent, "Registered Summon Mobs", choices, selected));
                });
    }
    /**
     * Applying only closes the screen, because selections are delivered through the callback.
     */
    @Override protected void apply() { m_7379_(); }
    @Override protected boolean hasReset() { return false; }
    @Override protected void reset() {}
}
