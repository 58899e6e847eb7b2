/*
 * Edits a unit's random-spawn spec as a mutable Gson tree on one of two pages, chosen at
 * construction. The skin page holds skins, each with an optional sound-pool assignment. The other
 * page holds the list of sound pools. Rows are rebuilt from the draft, and the sub-screens write
 * back into it through callbacks. The "skinSoundPools" object maps a skin key to a pool id, and
 * renaming or removing a skin or pool updates that map. Apply turns the draft into a
 * RandomSpawnSpec. Any RuntimeException along the way is passed to fail() and the screen stays
 * open.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SoundOverridesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/** Draft editor for skin and sound randomization. */
public final class RandomAppearanceScreen extends EditorFormScreen {
    /**
     * draft is a JSON copy of the initial spec, so edits can be discarded by leaving without
     * Apply.
     */
    private final EntitySpec base; private final boolean skinPage; private final Consumer<RandomSpawnSpec> save; private JsonObject draft;
    public RandomAppearanceScreen(Screen parent, EntitySpec base, RandomSpawnSpec initial, boolean skinPage, Consumer<RandomSpawnSpec> save) {
        super(parent, skinPage ? "Random Skins" : "Random Sound Pools");
        // The check runs before any field is set, so units of the blocked type can never open this
        // screen.
        if (SkinSpec.blockedType(base.entityType())) throw new IllegalArgumentException("Random skins and sounds are unavailable for HYW units");
        this.base = base; this.skinPage = skinPage; this.save = save; this.draft = TemplateCodec.GSON.toJsonTree(initial).getAsJsonObject();
    }
    @Override protected String subtitle() { return skinPage ? "Choose a skin and its sound pool. Unassigned skins use a random pool." : "Choose one whole sound pool per spawn. Unchanged sounds retain native audio."; }
    /**
     * The array is looked up from the draft on each call, so it reflects every edit made so far.
     */
    private JsonArray entries() { return draft.getAsJsonArray(skinPage ? "skins" : "soundPools"); }
    /**
     * Asks the registry entry for the base entity type for an object in the client level. It
     * returns null when there is no level, the id is unknown or the object is not a Mob.
     */
    private Mob probe() { if (f_96541_.f_91073_ == null) return null; var type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(base.entityType())); return type != null && type.m_20615_(f_96541_.f_91073_) instanceof Mob m ? m : null; }

    @Override protected void buildRows() {
        String flag = skinPage ? "skinsEnabled" : "soundsEnabled";
        // The flag is read with getAsBoolean, so the serialized spec must contain it.
        toggle("Enabled", draft.get(flag).getAsBoolean(), "Off preserves the fixed skin or sound settings. Empty lists also preserve them.", v -> draft.addProperty(flag, v));
        if (skinPage) {
            toggle("Skin sound pools", draft.get("soundsEnabled").getAsBoolean(), "Use assigned pools, or a random pool for unassigned skins. Off keeps fixed sounds. With no pools, fixed/native sounds are preserved.", v -> draft.addProperty("soundsEnabled", v));
            action("Add skin", "Select PNG", "Browse folders inside Minecraft. Up to 64 different skins; the template size limit still applies.", () -> {
                // The limit is checked before the picker opens. A pick that duplicates an existing
                // PNG is then silently ignored.
                if (entries().size() >= RandomSpawnSpec.MAX_CHOICES) { fail(new IllegalArgumentException("Maximum 64 skins")); return; }
                f_96541_.m_91152_(new SkinFilePickerScreen(this, v -> {
                    if (entries().asList().stream().noneMatch(e -> TemplateCodec.GSON.fromJson(e, SkinSpec.class).png().equals(v.png())))
                        entries().add(TemplateCodec.GSON.toJsonTree(v));
                }));
            });
            // index is copied into an effectively final local so each row's callbacks act on their
            // own slot.
            for (int i=0;i<entries().size();i++) { int index=i; SkinSpec skin = TemplateCodec.GSON.fromJson(entries().get(i), SkinSpec.class);
                selection((i+1)+". " + (skin.custom() ? skin.name() : "Original skin"), "Preview / change",
                        "Each different skin has an equal chance. × removes only this choice.",
                        () -> { var mob=probe(); if (mob == null || !CustomSkinTextures.supported(mob)) { fail(new IllegalArgumentException("Cannot preview this model")); return; }
                            f_96541_.m_91152_(new CustomSkinScreen(this, mob, skin, v -> {
                                // Comparing by reference leaves out the slot being edited, so it
                                // may keep its own PNG. Matching any other entry rejects the
                                // change.
                                if (entries().asList().stream().anyMatch(e -> e != entries().get(index) && TemplateCodec.GSON.fromJson(e, SkinSpec.class).png().equals(v.png()))) { message = "That skin is already selected."; return; }
                                // The assignment key comes from the skin, so a changed skin would
                                // lose its pool link. Moving the link to the new key keeps it.
                                String key=RandomSpawnSpec.skinKey(skin); JsonObject links=assignments(); var link=links.remove(key);
                                if (link != null) links.add(RandomSpawnSpec.skinKey(v), link);
                                entries().set(index, TemplateCodec.GSON.toJsonTree(v));
                            }, null));
                        }, () -> { assignments().remove(RandomSpawnSpec.skinKey(skin)); entries().remove(index); });
                // The whole draft is converted again for each row, so the pool shown reflects the
                // current assignments.
                var selected=TemplateCodec.GSON.fromJson(draft, RandomSpawnSpec.class).soundPoolFor(skin);
                selection("Sound pool: " + (i+1), selected == null ? "Random pool" : selected.name(), "Assign a whole sound pool to this skin. Random pool uses any available pool. Create pools under Random spawn settings → Sounds.", () -> choosePool(skin), () -> assignments().remove(RandomSpawnSpec.skinKey(skin)));
            }
        } else {
            action("Add sound pool", "+ New pool", "A pool stores all its sound replacements together. Every pool has an equal chance.", () -> {
                if (entries().size() >= RandomSpawnSpec.MAX_CHOICES) { fail(new IllegalArgumentException("Maximum 64 sound pools")); return; }
                // A new pool starts from the base unit's current sounds with a fresh UUID. Index
                // -1 tells PoolEditor to append it on Apply.
                var pool = new RandomSpawnSpec.SoundPool("Pool " + (entries().size()+1), base.sounds(), UUID.randomUUID().toString());
                f_96541_.m_91152_(new PoolEditor(this, -1, TemplateCodec.GSON.toJsonTree(pool).getAsJsonObject()));
            });
            for (int i=0;i<entries().size();i++) { int index=i; var pool = TemplateCodec.GSON.fromJson(entries().get(i), RandomSpawnSpec.SoundPool.class);
                selection((i+1)+". " + pool.name(), "Edit (" + pool.sounds().replacements().size() + ")", "Edit this full sound set. Removing it returns assigned skins to random pools.",
                        () -> f_96541_.m_91152_(new PoolEditor(this, index, entries().get(index).getAsJsonObject().deepCopy())),
                        () -> { entries().remove(index); assignments().entrySet().removeIf(e -> e.getValue().getAsString().equals(pool.id())); }); }
        }
    }

    private JsonObject assignments() {
        // The map is created on first use, so callers can add to and remove from it without a null
        // check.
        if (!draft.has("skinSoundPools")) draft.add("skinSoundPools", new JsonObject());
        return draft.getAsJsonObject("skinSoundPools");
    }
    private void choosePool(SkinSpec skin) {
        var pools = TemplateCodec.GSON.fromJson(draft, RandomSpawnSpec.class).soundPools();
        var choices = new ArrayList<ListPickerScreen.Choice>();
        choices.add(new ListPickerScreen.Choice("random", "Random pool"));
        // Choice ids are 1-based positions in the pools list taken when the picker opened.
        // Example: "2" resolves to pools.get(1).
        for (int i=0;i<pools.size();i++) choices.add(new ListPickerScreen.Choice(Integer.toString(i+1), pools.get(i).name()));
        f_96541_.m_91152_(new ListPickerScreen(this, "Skin Sound Pool", choices, id -> {
            if (id.equals("random")) assignments().remove(RandomSpawnSpec.skinKey(skin));
            else { assignments().addProperty(RandomSpawnSpec.skinKey(skin), pools.get(Integer.parseInt(id)-1).id()); draft.addProperty("soundsEnabled", true); }
        }));
    }

    /**
     * PoolEditor edits one pool's JSON on its own and touches the outer draft only in apply().
     */
    private final class PoolEditor extends EditorFormScreen {
        private final int index; private JsonObject pool;
        PoolEditor(Screen parent, int index, JsonObject pool) { super(parent, "Sound Pool"); this.index=index; this.pool=pool; }
        @Override protected void buildRows() {
            field("Pool name", pool.get("name").getAsString(), "Name this complete sound set.", 96, true, v -> pool.addProperty("name", v));
            var sounds = TemplateCodec.GSON.fromJson(pool.get("sounds"), SoundOverridesSpec.class);
            action("Sound replacements", "Edit sounds (" + sounds.replacements().size() + ")", "Configure originals and replacements together. Missing pairs retain native audio.", () -> {
                var mob=RandomAppearanceScreen.this.probe();
                f_96541_.m_91152_(new SoundOverridesScreen(this, "Pool Sounds", sounds, mob == null ? List.of() : SoundCatalog.mob(mob), v -> pool.add("sounds", TemplateCodec.GSON.toJsonTree(v))));
            });
        }
        /**
         * The pool is converted first, so a conversion error leaves the outer list unchanged.
         * After that, a negative index appends and any other index replaces in place.
         */
        @Override protected void apply() { try { var value=TemplateCodec.GSON.fromJson(pool, RandomSpawnSpec.SoundPool.class); if (index < 0) entries().add(TemplateCodec.GSON.toJsonTree(value)); else entries().set(index, TemplateCodec.GSON.toJsonTree(value)); m_7379_(); } catch (RuntimeException invalid) { fail(invalid); } }
        /**
         * The pool id is kept, so existing skin assignments still resolve. The name comes from the
         * position. Example: index 2 becomes "Pool 3", and a new pool with 3 existing entries
         * becomes "Pool 4".
         */
        @Override protected void reset() { pool = TemplateCodec.GSON.toJsonTree(new RandomSpawnSpec.SoundPool("Pool " + (index < 0 ? entries().size()+1 : index+1), SoundOverridesSpec.DEFAULT, pool.get("id").getAsString())).getAsJsonObject(); }
    }
    /**
     * withAppearance runs only when some part is enabled. Conversion, withAppearance and
     * withRandomSpawn all come before save, so a throw from any of them means nothing is saved.
     */
    @Override protected void apply() { try { var value=TemplateCodec.GSON.fromJson(draft, RandomSpawnSpec.class); if (value.skinsEnabled() || value.soundsEnabled()) value=value.withAppearance(value.skinsEnabled(), value.skins(), value.soundsEnabled(), value.soundPools()); base.withRandomSpawn(value); save.accept(value); m_7379_(); } catch (RuntimeException invalid) { fail(invalid); } }
    /**
     * Only this page's flag and list are reset, but the assignment map is always cleared, on
     * either page.
     */
    @Override protected void reset() { draft.addProperty(skinPage ? "skinsEnabled" : "soundsEnabled", false); draft.add(skinPage ? "skins" : "soundPools", new JsonArray()); draft.add("skinSoundPools", new JsonObject()); }
}
