/*
 * Edits a RandomSpawnSpec as a mutable Gson JsonObject draft instead of editing the record
 * directly. Nested screens (category sections, attribute ranges, equipment pools and single
 * weighted choices) are inner classes that write into that shared draft, or into arrays and
 * objects taken from it, and validate by decoding the whole draft back through TemplateCodec.GSON.
 * Skin and sound editors instead return a whole new spec that replaces the draft. Only the
 * top-level apply passes the decoded spec to the save consumer, so work in the nested screens
 * stays in the draft until that step succeeds.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.random.NaturalVariants;
import com.garmera.hywrecruitmentmanager.editor.runtime.random.RandomSpawnResolver;
import com.garmera.hywrecruitmentmanager.mage.client.MageEditorScreen;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

/** Top-level navigation for independent first-spawn choice categories. */
public final class RandomSpawnScreen extends EditorFormScreen {
    /**
     * Receives the decoded spec only from the top-level apply, and only after decoding succeeded.
     */
    private final Consumer<RandomSpawnSpec> save;
    /**
     * The entity this random spawn configuration belongs to; its type drives mob probing, and it
     * is the source whenever "current" is captured or a new choice is seeded.
     */
    private final EntitySpec base;
    private final List<UnitTemplate> templates;
    /**
     * Serialized form of the spec being edited; every nested screen mutates this object or a child
     * of it, and spec() turns it back into a RandomSpawnSpec.
     */
    private JsonObject draft;

    /**
     * Uses a default zombie entity spec carrying the given random spawn spec, and takes its
     * templates from ClientEditor.snapshot().
     */
    public RandomSpawnScreen(Screen parent, RandomSpawnSpec spec, Consumer<RandomSpawnSpec> save) {
        this(parent, EntitySpec.defaults("minecraft:zombie").withRandomSpawn(spec), ClientEditor.snapshot().templates(), save);
    }

    public RandomSpawnScreen(Screen parent, EntitySpec base, List<UnitTemplate> templates,
                             Consumer<RandomSpawnSpec> save) {
        super(parent, "Random Spawn Choices");
        this.base = base;
        // Immutable copy, so changes to the caller's list after construction do not change the
        // template choices offered here.
        this.templates = List.copyOf(templates);
        this.save = save;
        // Built with the same Gson instance that spec() decodes with, so an unchanged draft
        // round-trips to an equal spec.
        draft = json(base.randomSpawn());
    }

    @Override protected String subtitle() {
        return "Draw once on first spawn. Scroll recall, save and reload preserve the chosen values.";
    }

    /**
     * Most rows open a SectionScreen for one Category; skins and sounds use RandomAppearanceScreen
     * instead and are offered only for entity types SkinSpec does not block.
     */
    @Override protected void buildRows() {
        action("Equipment", "Slot pools and complete sets",
                "Weighted item alternatives or coherent equipment sets. Full item NBT is retained. "
                        + "Drawing custom gear enables custom equipment; unconfigured slots are empty unless fixed equipment or a complete set supplies them.",
                () -> open(Category.EQUIPMENT));
        action("Size", "Scale range", "Random minimum and maximum scale.", () -> open(Category.SCALE));
        action("Attributes", "Attribute ranges", "Separate enabled minimum and maximum for each registered attribute.",
                () -> open(Category.ATTRIBUTES));
        if (!SkinSpec.blockedType(base.entityType())) {
            Mob probe = variantProbe();
            // Skins also need a mob that can actually be constructed here and that
            // CustomSkinTextures accepts; if construction fails, variantProbe gives null and the
            // row is left out.
            if (probe != null && CustomSkinTextures.supported(probe)) {
                action("Skins", "Random skin list", "One PNG is chosen per spawn. Scroll recall and world reload retain it.",
                        () -> f_96541_.m_91152_(new RandomAppearanceScreen(this, base, spec(), true,
                                value -> draft = json(value))));
            }
            action("Sounds", "Random sound pools",
                    "Choose one complete named sound set per spawn, rather than mixing individual sounds.",
                    () -> f_96541_.m_91152_(new RandomAppearanceScreen(this, base, spec(), false,
                            value -> draft = json(value))));
        }
        action("Names", "Weighted name pool", "Choose a literal display name at first spawn.", () -> open(Category.NAMES));
        action("Spawn effects", "Effect pool and selection count",
                "Effect, level and duration ranges, including infinite duration.", () -> open(Category.EFFECTS));
        action("Combat features", "Feature pool and selection count",
                "Select configured features without discarding unrelated settings.", () -> open(Category.FEATURES));
        action("Projectile presets", "Weighted ability sets",
                "Choose a previously configured projectile / potion ability set.", () -> open(Category.PROJECTILES));
        action("Spell presets", "Weighted mage sets", "Choose a previously configured mage spell set.",
                () -> open(Category.MAGE));
        action("Mounts", "Mount pool and no-mount weight",
                "Choose an entity specification or no mount. Mounted values are also saved.", () -> open(Category.MOUNTS));
        action("Action strategy", "Weighted strategy pool",
                "The chosen strategy is applied through the normal initial-spawn behavior.",
                () -> open(Category.STRATEGIES));
        action("Rank packages", "Normal, elite or commander presets",
                "Named entity / equipment / feature packages, preserving their configured recruitment quota class.",
                () -> open(Category.RANKS));
        action("Whole unit packages", "Coherent unit and mount presets",
                "Choose one whole configured unit and optional mount; nested random generators are removed from captured presets.",
                () -> open(Category.PACKAGES));
    }

    private void open(Category category) {
        f_96541_.m_91152_(new SectionScreen(this, category));
    }

    /**
     * A draft that fails to decode throws a RuntimeException here; it is shown through fail and
     * m_7379_ is not reached, so nothing is saved.
     */
    @Override protected void apply() {
        try {
            save.accept(spec());
            m_7379_();
        } catch (RuntimeException invalid) {
            fail(invalid);
        }
    }

    /**
     * Restores every default except the natural-variant keys, which are copied from the previous
     * draft.
     */
    @Override protected void reset() {
        JsonObject old = draft;
        draft = json(RandomSpawnSpec.DEFAULT);
        for (String key : List.of("variantsEnabled", "variants", "chosenVariant")) {
            // deepCopy keeps the new draft from sharing JSON elements with the discarded one.
            if (old.has(key)) draft.add(key, old.get(key).deepCopy());
        }
    }

    /**
     * Decoding is the validation step for every screen here; any RuntimeException it throws
     * propagates to the caller's catch.
     */
    private RandomSpawnSpec spec() { return TemplateCodec.GSON.fromJson(draft, RandomSpawnSpec.class); }

    /**
     * getAsJsonObject throws if the value does not serialize to a JSON object, so only
     * object-shaped values belong here.
     */
    private static JsonObject json(Object value) { return TemplateCodec.GSON.toJsonTree(value).getAsJsonObject(); }

    private List<ListPickerScreen.Choice> itemChoices() {
        // Each registered item becomes a choice of its registry id string and its display name.
        return ForgeRegistries.ITEMS.getEntries().stream()
                .map(e -> new ListPickerScreen.Choice(e.getKey().m_135782_().toString(), e.getValue().m_41466_().getString()))
                .toList();
    }

    /**
     * The "current" id is a marker for the entity draft being edited; entity() resolves it to
     * base, and every other id is a template id.
     */
    private List<ListPickerScreen.Choice> templateChoices() {
        ArrayList<ListPickerScreen.Choice> result = new ArrayList<>();
        result.add(new ListPickerScreen.Choice("current", "Current entity draft"));
        templates.forEach(t -> result.add(new ListPickerScreen.Choice(t.id(), t.name())));
        return result;
    }

    private EntitySpec entity(String id) {
        // Both branches pass through RandomSpawnResolver.preset, so a captured entity is treated
        // the same whether it comes from the draft or from a saved template.
        return id.equals("current") ? RandomSpawnResolver.preset(base) : RandomSpawnResolver.preset(template(id).unit());
    }

    private UnitTemplate template(String id) {
        // Throws when the id is not among the templates copied at construction.
        return templates.stream().filter(t -> t.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Template is no longer available"));
    }

    private List<ListPickerScreen.Choice> variants() {
        // With no probe mob there are no variant choices, and pool screens for variants then show
        // no rows.
        Mob mob = variantProbe();
        return mob == null ? List.of()
                : NaturalVariants.choices(mob).stream().map(v -> new ListPickerScreen.Choice(v.id(), v.label())).toList();
    }

    /**
     * Builds a fresh entity of base's type on every call; returns null when f_96541_.f_91073_ is
     * null, the id does not parse, the type is not registered, the created entity is not a Mob, or
     * creation throws.
     */
    private Mob variantProbe() {
        if (f_96541_.f_91073_ == null) return null;
        // m_135820_ can give null for an id it cannot parse, which the next line turns into a null
        // type.
        ResourceLocation id = ResourceLocation.m_135820_(base.entityType());
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        try {
            return type != null && type.m_20615_(f_96541_.f_91073_) instanceof Mob mob ? mob : null;
        } catch (RuntimeException | LinkageError incompatible) {
            // Broken native construction cannot make the rest of the configuration unavailable.
            return null;
        }
    }

    /**
     * toggle and pool name draft properties for the on/off flag and the weighted choice array;
     * null means the category has none. EQUIPMENT has a toggle but keeps its pools under
     * "equipment" and "equipmentSets" instead.
     */
    private enum Category {
        EQUIPMENT("Equipment pools", "equipmentEnabled", null), SCALE("Scale range", null, null),
        ATTRIBUTES("Attribute ranges", null, null), NAMES("Random names", "namesEnabled", "names"),
        VARIANTS("Natural variants", "variantsEnabled", "variants"),
        EFFECTS("Random spawn effects", "effectsEnabled", "effects"),
        FEATURES("Random combat features", "featuresEnabled", "features"),
        PROJECTILES("Projectile presets", "projectilesEnabled", "projectileSets"),
        MAGE("Mage presets", "mageEnabled", "mageSets"),
        MOUNTS("Random mounts", "mountsEnabled", "mounts"),
        STRATEGIES("Spawn strategies", "strategiesEnabled", "strategies"),
        RANKS("Rank packages", "ranksEnabled", "ranks"),
        PACKAGES("Whole unit packages", "packagesEnabled", "packages");
        final String label, toggle, pool;
        Category(String label, String toggle, String pool) { this.label = label; this.toggle = toggle; this.pool = pool; }
    }

    /**
     * Missing or JSON-null values give "", primitives give their string form (1.5 becomes "1.5"),
     * and arrays or objects give their JSON text, so every field can show something.
     */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * A missing key reads as false.
     */
    private static boolean bool(JsonObject object, String key) { return object.has(key) && object.get(key).getAsBoolean(); }

    /**
     * Edits one category directly inside the shared draft, so leaving the screen keeps its
     * changes; apply only checks that the whole draft still decodes.
     */
    private final class SectionScreen extends EditorFormScreen {
        private final Category category;
        SectionScreen(Screen parent, Category category) { super(parent, category.label); this.category = category; }
        @Override protected void buildRows() {
            // The enabled flag is written straight into the draft under the category's toggle key.
            if (category.toggle != null) toggle("Enabled", bool(draft, category.toggle),
                    "Enable only this first-spawn random category.", v -> draft.addProperty(category.toggle, v));
            // The scale object is edited in place, so no copy-back step is needed.
            if (category == Category.SCALE) { range(draft.getAsJsonObject("scale")); return; }
            if (category == Category.ATTRIBUTES) {
                JsonObject attrs = draft.getAsJsonObject("attributes");
                // The attribute list is built when the row is clicked, not when the page is built,
                // so it reflects the probe mob at that moment.
                action("Add attribute", "Choose supported attribute",
                        "Select an attribute present on this mob. The native registered value seeds its range.", () -> {
                    Mob probe = variantProbe();
                    List<ListPickerScreen.Choice> choices = ForgeRegistries.ATTRIBUTES.getEntries().stream()
                            .filter(e -> probe != null && probe.m_21051_(e.getValue()) != null)
                            .map(e -> new ListPickerScreen.Choice(e.getKey().m_135782_().toString(), e.getValue().m_22087_())).toList();
                    f_96541_.m_91152_(new ListPickerScreen(this, "Attribute", choices, attributeId -> {
                        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(attributeId));
                        // A value already configured on base wins over the probe's m_22115_ value;
                        // min and max start equal, so a base value of 20 gives an enabled range of
                        // 20 to 20.
                        double initial = base.attributes().getOrDefault(attributeId, probe.m_21051_(attr).m_22115_());
                        attrs.add(attributeId, json(new RandomSpawnSpec.Range(true, initial, initial)));
                    }));
                });
                // One row per attribute range already in the draft; each opens a RangeScreen on
                // that entry.
                for (Map.Entry<String, JsonElement> entry : attrs.entrySet()) {
                    String id = entry.getKey();
                    action(id, "Edit range", id, () -> f_96541_.m_91152_(new RangeScreen(this, id, attrs)));
                }
                return;
            }
            if (category == Category.EQUIPMENT) {
                JsonObject slots = draft.getAsJsonObject("equipment");
                // TreeSet lists slots in alphabetical order; a missing slot gets an empty array
                // here so PoolScreen can fill it in place.
                for (String slot : new TreeSet<>(EntitySpec.SLOTS)) {
                    if (!slots.has(slot)) slots.add(slot, new JsonArray());
                    action(slot, slots.getAsJsonArray(slot).size() + " alternatives",
                            "Click to add or edit weighted items for this slot.",
                            () -> f_96541_.m_91152_(new PoolScreen(this, Category.EQUIPMENT, slots.getAsJsonArray(slot), slot)));
                }
                // Sets share the generic pool screen; the slot value "sets" tells PoolScreen and
                // ChoiceScreen to treat entries as whole gear sets.
                action("Complete equipment sets", draft.getAsJsonArray("equipmentSets").size() + " sets",
                        "One weighted full set is drawn, then enabled slot pools override only their own slots.",
                        () -> f_96541_.m_91152_(new PoolScreen(this, Category.EQUIPMENT, draft.getAsJsonArray("equipmentSets"), "sets")));
                return;
            }
            // Effect and feature counts use the same key pattern, prefix plus "Min" or "Max",
            // which clampCount also relies on.
            if (category == Category.EFFECTS || category == Category.FEATURES) {
                String prefix = category == Category.EFFECTS ? "effect" : "feature";
                // The typed text is stored as a string property; whether it is a valid count is
                // only checked when the draft is decoded.
                field("Minimum selections", text(draft, prefix + "Min"), "Whole number; selected entries never repeat.",
                        v -> draft.addProperty(prefix + "Min", v));
                field("Maximum selections", text(draft, prefix + "Max"), "Must fit the configured pool, up to 64.",
                        v -> draft.addProperty(prefix + "Max", v));
            }
            if (category == Category.MOUNTS) field("No mount weight", text(draft, "noMountWeight"),
                    "0 disables the no-mount outcome. Otherwise this weight competes with the mount choices.",
                    v -> draft.addProperty("noMountWeight", v));
            if (category == Category.VARIANTS && variants().isEmpty()) {
                action("Supported variants", "None detected",
                        "This entity does not expose an understood variant API. No unknown NBT values will be changed.", () -> {});
            }
            // Reached only by categories that have a pool key, since scale, attribute and
            // equipment sections have already returned.
            poolRows(this, category, draft.getAsJsonArray(category.pool), "");
        }

        /**
         * Used for the scale range; writes go straight into the given object.
         */
        private void range(JsonObject value) {
            toggle("Enabled", bool(value, "enabled"), "Draw a value between the minimum and maximum once.",
                    v -> value.addProperty("enabled", v));
            field("Minimum", text(value, "min"), "Scale: 0.1 to 8. Attribute ranges are finite.",
                    v -> value.addProperty("min", v));
            field("Maximum", text(value, "max"), "Must be at least the minimum.", v -> value.addProperty("max", v));
        }
        @Override protected void apply() {
            // The category's edits are already in the draft, so a successful decode only sets the
            // message and calls m_7379_.
            try { spec(); message = "Category updated in this draft."; m_7379_(); }
            catch (RuntimeException invalid) { fail(invalid); }
        }
        /**
         * Resets only this category: its toggle comes from the defaults, its pool becomes empty,
         * and category-specific extras are cleared below.
         */
        @Override protected void reset() {
            JsonObject defaults = json(RandomSpawnSpec.DEFAULT);
            if (category.toggle != null) draft.add(category.toggle, defaults.get(category.toggle));
            if (category.pool != null) draft.add(category.pool, new JsonArray());
            switch (category) {
                case EQUIPMENT -> { draft.add("equipment", new JsonObject()); draft.add("equipmentSets", new JsonArray()); }
                case SCALE -> draft.add("scale", defaults.get("scale"));
                case ATTRIBUTES -> draft.add("attributes", new JsonObject());
                case EFFECTS -> { draft.addProperty("effectMin", 0); draft.addProperty("effectMax", 0); }
                case FEATURES -> { draft.addProperty("featureMin", 0); draft.addProperty("featureMax", 0); }
                case MOUNTS -> draft.addProperty("noMountWeight", 0);
                default -> {}
            }
        }
    }

    /**
     * Edits a deep copy of one attribute range; the copy replaces the entry in attrs only after it
     * decodes as a Range, while removal changes attrs at once.
     */
    private final class RangeScreen extends EditorFormScreen {
        final String id; final JsonObject attrs, value;
        RangeScreen(Screen parent, String id, JsonObject attrs) {
            super(parent, "Attribute Range"); this.id = id; this.attrs = attrs;
            this.value = attrs.getAsJsonObject(id).deepCopy();
        }
        @Override protected void buildRows() {
            toggle("Enabled", bool(value, "enabled"), id, v -> value.addProperty("enabled", v));
            field("Minimum", text(value, "min"), id, v -> value.addProperty("min", v));
            field("Maximum", text(value, "max"), id, v -> value.addProperty("max", v));
            action("Remove range", "Remove", id, () -> { attrs.remove(id); m_7379_(); });
        }
        @Override protected void apply() {
            // Decoding acts as validation; the attrs entry is replaced only if it does not throw.
            try { TemplateCodec.GSON.fromJson(value, RandomSpawnSpec.Range.class); attrs.add(id, value); m_7379_(); }
            catch (RuntimeException invalid) { fail(invalid); }
        }
        @Override protected void reset() { value.addProperty("enabled", false); value.addProperty("min", 0); value.addProperty("max", 0); }
    }

    /**
     * Lists one equipment pool; the array belongs to the draft, so each choice saved from here is
     * already part of the draft.
     */
    private final class PoolScreen extends EditorFormScreen {
        final Category category; final JsonArray pool; final String slot;
        PoolScreen(Screen parent, Category category, JsonArray pool, String slot) {
            super(parent, slot.equals("sets") ? "Equipment Sets" : "Equipment Pool: " + slot);
            this.category = category; this.pool = pool; this.slot = slot;
        }
        @Override protected void buildRows() { poolRows(this, category, pool, slot); }
        @Override protected void apply() {
            try { spec(); m_7379_(); } catch (RuntimeException invalid) { fail(invalid); }
        }
        /**
         * Empties the array in place so the draft keeps referring to the same, now empty, pool.
         */
        @Override protected void reset() { while (!pool.isEmpty()) pool.remove(pool.size() - 1); }
    }

    /**
     * Shared by section and pool pages; index -1 passed to ChoiceScreen means a new entry is
     * appended instead of one being replaced.
     */
    private void poolRows(EditorFormScreen page, Category category, JsonArray pool, String slot) {
        if (category == Category.VARIANTS && variants().isEmpty()) return;
        page.action("Add choice", "+ New weighted choice", "Each pool supports up to 64 entries.", () -> {
            // The limit is checked before a choice screen opens, so a full pool never gets a draft
            // entry it could not accept.
            if (pool.size() >= RandomSpawnSpec.MAX_CHOICES) { page.message = "Maximum 64 entries."; page.error = true; return; }
            f_96541_.m_91152_(new ChoiceScreen(page, category, pool, -1, slot));
        });
        for (int i = 0; i < pool.size(); i++) {
            // index is copied into an effectively final local so each row's lambda opens its own
            // entry.
            int index = i; JsonObject entry = pool.get(i).getAsJsonObject();
            // Rows are numbered from 1 and show each entry's weight as stored text.
            page.action((i + 1) + ". " + label(entry.get("value")), "Weight " + text(entry, "weight"),
                    "Click to edit this choice, its weight or remove it.",
                    () -> f_96541_.m_91152_(new ChoiceScreen(page, category, pool, index, slot)));
        }
    }

    /**
     * Objects are labelled by the first of name, entityType or id present, so a mount preset with
     * entityType minecraft:horse shows "minecraft:horse".
     */
    private static String label(JsonElement value) {
        if (value.isJsonPrimitive()) return value.getAsString();
        JsonObject object = value.getAsJsonObject();
        for (String key : List.of("name", "entityType", "id")) if (object.has(key)) return text(object, key);
        return "Configured preset";
    }

    /**
     * Edits a copy of one weighted entry, or a new one when index is negative; the pool only
     * changes when apply succeeds or an existing entry is removed.
     */
    private final class ChoiceScreen extends EditorFormScreen {
        final Category category; final JsonArray pool; final int index; final String slot; JsonObject entry;
        ChoiceScreen(Screen parent, Category category, JsonArray pool, int index, String slot) {
            super(parent, "Weighted Spawn Choice"); this.category = category; this.pool = pool; this.index = index; this.slot = slot;
            entry = index < 0 ? initial() : pool.get(index).getAsJsonObject().deepCopy();
        }
        /**
         * Every new entry starts with weight 1 and a value shaped for its category; categories
         * without a pool reach the default branch and throw.
         */
        private JsonObject initial() {
            JsonObject result = new JsonObject(); result.addProperty("weight", 1);
            JsonElement value = switch (category) {
                // A new gear set starts from base's fixed equipment, while a single slot choice
                // starts as minecraft:air.
                case EQUIPMENT -> slot.equals("sets") ? TemplateCodec.GSON.toJsonTree(
                        new RandomSpawnSpec.GearSet("New equipment set", base.equipment())) : new JsonPrimitive("minecraft:air");
                case EFFECTS -> TemplateCodec.GSON.toJsonTree(new RandomSpawnSpec.EffectChoice("minecraft:speed", 1, 1, 30, 30, false));
                case FEATURES -> new JsonPrimitive(CombatFeaturesSpec.Type.FURY.name());
                case MOUNTS -> TemplateCodec.GSON.toJsonTree(RandomSpawnResolver.preset(base));
                case NAMES -> new JsonPrimitive("New unit");
                // Falls back to "unsupported" when no variants are detected; each variants() call
                // builds a new probe mob.
                case VARIANTS -> new JsonPrimitive(variants().isEmpty() ? "unsupported" : variants().get(0).id());
                case STRATEGIES -> new JsonPrimitive(CombatStance.FREE_FIGHT.name());
                case PROJECTILES -> TemplateCodec.GSON.toJsonTree(base.abilities());
                case MAGE -> TemplateCodec.GSON.toJsonTree(base.mage());
                case RANKS, PACKAGES -> TemplateCodec.GSON.toJsonTree(new RandomSpawnSpec.SpawnPackage("New package",
                        RandomSpawnResolver.preset(base), null, UnitRank.NORMAL));
                default -> throw new IllegalArgumentException("No pool");
            };
            result.add("value", value); return result;
        }
        @Override protected void buildRows() {
            field("Selection weight", text(entry, "weight"),
                    "Relative chance: weight 3 is three times as likely as weight 1. Greater than 0, at most 1000000.",
                    v -> entry.addProperty("weight", v));
            // Each category shows only the editors that match its value shape; the weight field
            // above is shared by all.
            switch (category) {
                case EQUIPMENT -> {
                    if (slot.equals("sets")) gearRows(); else
                    item("Equipment item", entry.get("value").getAsString(), v -> entry.addProperty("value", v));
                }
                case EFFECTS -> effectRows();
                case FEATURES -> pick("Combat feature", Arrays.stream(CombatFeaturesSpec.Type.values())
                        .map(v -> new ListPickerScreen.Choice(v.name(), v.label)).toList(), v -> entry.addProperty("value", v));
                case MOUNTS -> {
                    // Capturing replaces the whole value with the serialized entity resolved from
                    // the chosen template or the current draft.
                    pick("Capture mount specification", templateChoices(), id -> entry.add("value",
                            TemplateCodec.GSON.toJsonTree(entity(id))));
                    action("Captured entity", label(entry.get("value")),
                            "Captured attributes, behavior and equipment are stored with this choice.", () -> {});
                }
                case NAMES -> field("Name", entry.get("value").getAsString(), "Literal display name, up to 96 characters.",
                        96, true, v -> entry.addProperty("value", v));
                case VARIANTS -> pick("Natural variant", variants(), v -> entry.addProperty("value", v));
                case STRATEGIES -> pick("Action strategy", Arrays.stream(CombatStance.values())
                        .map(v -> new ListPickerScreen.Choice(v.name(), v.id().replace('_', ' '))).toList(),
                        v -> entry.addProperty("value", v));
                case PROJECTILES -> {
                    // Copies only the abilities of the chosen entity; editing afterwards changes
                    // this entry's copy, not the source template.
                    pick("Capture template abilities", templateChoices(), id -> entry.add("value",
                            TemplateCodec.GSON.toJsonTree(entity(id).abilities())));
                    action("Edit ability preset", "Projectiles and potions", "Edit the selected preset without changing its source template.",
                            () -> f_96541_.m_91152_(new AbilityEditorScreen(this,
                                    TemplateCodec.GSON.fromJson(entry.get("value"), AbilitySpec.class),
                                    v -> entry.add("value", TemplateCodec.GSON.toJsonTree(v)))));
                }
                case MAGE -> {
                    pick("Capture template spells", templateChoices(), id -> entry.add("value",
                            TemplateCodec.GSON.toJsonTree(entity(id).mage())));
                    action("Edit spell preset", "Spells and usage rules", "Edit this captured mage preset without changing its source template.",
                            () -> f_96541_.m_91152_(new MageEditorScreen(this, () -> base,
                                    TemplateCodec.GSON.fromJson(entry.get("value"), MageSpec.class),
                                    v -> entry.add("value", TemplateCodec.GSON.toJsonTree(v)))));
                }
                case RANKS, PACKAGES -> {
                    JsonObject value = entry.getAsJsonObject("value");
                    field("Package name", text(value, "name"), "For example Normal, Elite or Commander.", 96, true,
                            v -> value.addProperty("name", v));
                    // Capturing "current" builds a package with no mount and NORMAL rank; saved
                    // templates go through SpawnPackage.capture. Both keep the name typed so far.
                    pick("Capture whole template", templateChoices(), id ->
                            entry.add("value", TemplateCodec.GSON.toJsonTree(id.equals("current")
                                    ? new RandomSpawnSpec.SpawnPackage(text(value, "name"), entity(id), null, UnitRank.NORMAL)
                                    : RandomSpawnSpec.SpawnPackage.capture(text(value, "name"), template(id)))));
                    action("Captured entity", label(value.get("unit")),
                            "Saved templates retain their unit, mount, seat, category and mount/operator capabilities. "
                                    + "Capturing the current entity draft inherits the enclosing template's role. Nested random generators are stripped.", () -> {});
                }
            }
            // Removal acts on the pool at once, bypassing apply; clampCount then lowers counts
            // that exceed the smaller pool, so featureMax 3 on a pool shrinking to 2 becomes 2.
            if (index >= 0) action("Remove choice", "Remove this entry", "Remove only this weighted entry.", () -> {
                pool.remove(index); clampCount(); m_7379_();
            });
        }
        private void pick(String name, List<ListPickerScreen.Choice> choices, Consumer<String> save) {
            action(name, "Choose from list", name, () -> f_96541_.m_91152_(new ListPickerScreen(this, name, choices, save)));
        }
        private void item(String name, String current, Consumer<String> save) {
            action(name, current, "Choose an item, including creative-tab NBT variants.",
                    () -> f_96541_.m_91152_(new ItemPickerScreen(this, name, itemChoices(), current, save, true)));
        }
        private void effectRows() {
            JsonObject effect = entry.getAsJsonObject("value");
            action("Effect", text(effect, "id"), "Choose a registered effect.", () -> f_96541_.m_91152_(
                    new AbilityEditorScreen.EffectPickerScreen(this, text(effect, "id"), id -> effect.addProperty("id", id))));
            // The four bounds are stored as typed text and only checked when the whole draft is
            // decoded.
            for (String key : List.of("minLevel", "maxLevel", "minSeconds", "maxSeconds")) field(key, text(effect, key),
                    "Levels: 1–256. Seconds: positive whole numbers.", s -> effect.addProperty(key, s));
            toggle("Infinite duration", bool(effect, "infinite"), "The selected spawn effect will not expire.",
                    s -> effect.addProperty("infinite", s));
        }
        /**
         * Slots missing from the set are shown as minecraft:air, but only written once an item is
         * picked for them.
         */
        private void gearRows() {
            JsonObject gearSet = entry.getAsJsonObject("value");
            field("Set name", text(gearSet, "name"), "Name this complete equipment set.", 96, true, name -> gearSet.addProperty("name", name));
            JsonObject gear = gearSet.getAsJsonObject("equipment");
            for (String gearSlot : new TreeSet<>(EntitySpec.SLOTS)) {
                item(gearSlot, gear.has(gearSlot) ? gear.get(gearSlot).getAsString() : "minecraft:air",
                        id -> gear.addProperty(gearSlot, id));
            }
        }
        /**
         * Only effect and feature pools have selection counts; values that are missing or not
         * integers throw and are left unchanged.
         */
        private void clampCount() {
            String prefix = category == Category.EFFECTS ? "effect" : category == Category.FEATURES ? "feature" : null;
            if (prefix == null) return;
            for (String suffix : List.of("Min", "Max")) try {
                if (draft.get(prefix + suffix).getAsInt() > pool.size()) draft.addProperty(prefix + suffix, pool.size());
            } catch (RuntimeException ignored) {}
        }
        /**
         * The pool is snapshotted first, because the entry is inserted before the whole draft is
         * decoded to check it.
         */
        @Override protected void apply() {
            JsonArray original = pool.deepCopy();
            try {
                if (index < 0) pool.add(entry); else pool.set(index, entry);
                spec();
                m_7379_();
            } catch (RuntimeException invalid) {
                while (!pool.isEmpty()) pool.remove(pool.size() - 1); original.forEach(pool::add); fail(invalid);
            }
        }
        /**
         * Discards edits, including on an existing entry, by starting again from the category's
         * new-entry defaults.
         */
        @Override protected void reset() { entry = initial(); }
    }
}
