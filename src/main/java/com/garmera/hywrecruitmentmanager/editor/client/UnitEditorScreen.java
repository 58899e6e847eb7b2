/*
 * Provides a client screen for creating and editing recruitable unit templates. A mutable Draft of
 * strings, flags and nested EntityDraft objects is turned into rows of buttons and edit boxes,
 * shown one page at a time in a left pane, with a TemplatePreview drawn on the right. Every layout
 * change goes through rebuild: it asks buildRows for all rows of the open tab, creates widgets
 * only for the rows on the current page, and re-adds the fixed library, paging and footer buttons.
 * Clicks and text edits pass through a DraftUndo, and changes that affect appearance set
 * previewDirty so m_86600_ rebuilds the preview. Draft.build and EntityDraft.build parse the text
 * into UnitTemplate and EntitySpec records and throw on bad input; callers catch the exception and
 * show its message. Save and delete requests go to EditorNetwork and keep the screen pending until
 * feedback arrives.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.audio.NormalAttackSounds;
import com.garmera.hywrecruitmentmanager.combat.ai.HeldRangedWeapons;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.compat.NativeHywEntities;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.AttackSoundSpec;
import com.garmera.hywrecruitmentmanager.editor.data.BehaviorEditorLayout;
import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.data.BetterCombatPresetSpec;
import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec;
import com.garmera.hywrecruitmentmanager.editor.data.BowGrip;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.LevelProgressionSpec;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.editor.data.NativeSource;
import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SoundOverridesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SpawnEffect;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.TransportSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TreeClearingSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TridentPoseStyle;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateAppearance;
import com.garmera.hywrecruitmentmanager.editor.runtime.random.NaturalVariants;
import com.garmera.hywrecruitmentmanager.mage.MageBridge;
import com.garmera.hywrecruitmentmanager.mage.client.MageEditorScreen;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.natural.client.ClientNaturalSpawns;
import com.garmera.hywrecruitmentmanager.registry.EntityRegistryCatalog;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.item.BaseScrollItem;

/**
 * Keeps all editor state in its own fields rather than in widgets. Widgets are recreated from the
 * Draft on every rebuild, so a value survives only once a setter lambda has written it back into
 * the draft.
 */
public final class UnitEditorScreen extends Screen {
    /**
     * Tab labels in button order. The index into this array is the value of tab, and buildRows,
     * controlWidth, resetField and the preview test raw indices (3 is Seat, 5 is Behavior), so
     * reordering this array changes which rows and rules each tab gets.
     */
    private static final String[] TABS = {"Unit", "Equipment", "Attributes", "Seat", "Costs", "Behavior", "Abilities", "Compat", "Effects"};

    /**
     * Server catalog of saved templates, HYW imports, factions, revision and edit permission.
     * catalogUpdated replaces it, and every rebuild reads it again to decide which of Save, Delete
     * and Natural spawns are usable.
     */
    private ClientEditor.Snapshot catalog;
    private Draft draft = new Draft();
    /**
     * Registry snapshot captured on the first m_7856_ call that finds f_91073_ non-null; until
     * then it stays null. The mob, rider, cost and item pickers and the Attributes tab all read
     * from it.
     */
    private EntityRegistryCatalog.Snapshot registries;
    private int tab;
    /**
     * Zero-based page of the row list; rebuild clamps it to the last page, so it stays valid when
     * a tab produces fewer rows.
     */
    private int rowPage;
    /**
     * Reset to 0 by changed(); no other code shown here reads it.
     */
    private int option;
    private int paneWidth;
    /**
     * Rows per page, at least 1, recomputed on each rebuild from f_96544_ and rowsStart.
     */
    private int visibleRows;
    /**
     * Zero-based index of the passenger seat being edited. It is shared by the transport rows and
     * the preview call in m_86600_, and transportRows clamps it to capacity - 1 each time it runs.
     */
    private int transportSeat;
    /**
     * Open Behavior category, or null to show the grid of category buttons. Switching tabs, the
     * Back buttons and Escape all set it back to null.
     */
    private BehaviorEditorLayout.Section behaviorSection;
    /**
     * When true and a mount exists, target() returns the mount, so the per-entity tabs edit the
     * mount instead of the rider.
     */
    private boolean editMount;
    /**
     * True from a successful send until feedback arrives; while set, save and send return early
     * and their buttons are disabled.
     */
    private boolean pending;
    /**
     * Seat tab flag choosing the passenger-seat editor over the primary rider seat rows.
     */
    private boolean passengerSeats;
    /**
     * Starts true so the first pass of m_86600_ builds a preview. It is cleared only when a
     * preview build is attempted, which needs f_91073_, so a change made before then is not lost.
     */
    private boolean previewDirty = true;
    /**
     * Seat tab preview choice: the player as rider, or previewMob.
     */
    private boolean previewPlayer = true;
    private String previewMob = "minecraft:zombie";
    /**
     * Last built preview, set to null after a build or render failure so a stale model is not
     * drawn.
     */
    private TemplatePreview.Pair preview;
    private String message = "Choose a unit type and mob.";
    /**
     * When non-empty, this text replaces message in the status line and is drawn in the error
     * colour.
     */
    private String previewError = "";
    private String newFactionId = "";
    private String newFactionName = "";
    /**
     * Every row of the open tab, including rows on other pages; its size drives the page count,
     * the scrollbar and hover help.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Labels of the rows created on the current page only, in display order; the renderer draws
     * entry i at rowsStart + i * 24.
     */
    private final List<String> labels = new ArrayList<>();
    /**
     * Top of the row area. It starts at 94 and grows by 24 for each extra line of tab buttons.
     */
    private int rowsStart = 94;
    /**
     * Kept across rebuilds and replaced only when its position or height changes.
     */
    private DragScrollBar rowScrollbar;
    /**
     * Records draft edits made through button clicks and edit boxes so that the Undo button can
     * restore earlier settings.
     */
    private final DraftUndo undo = new DraftUndo("draft");
    /**
     * Kept so m_86600_ can refresh its f_93623_ flag from undo.available() between rebuilds.
     */
    private Button undoButton;

    /**
     * Keeps the given catalog; registries and widgets are set up later, by m_7856_ and rebuild.
     */
    public UnitEditorScreen(ClientEditor.Snapshot catalog) {
        super(Component.m_237113_("HYW • Unit Editor"));
        this.catalog = catalog;
    }

    /**
     * Captures the registry snapshot at most once, and only when f_91073_ exists, then builds the
     * widgets; later calls keep the first snapshot and only rebuild.
     */
    @Override
    protected void m_7856_() { if (registries == null && f_96541_.f_91073_ != null) registries = EntityRegistryCatalog.capture(); rebuild(); }
    /**
     * Swaps in a fresh catalog and rebuilds, so enable states and the picker sources follow the
     * server's latest data.
     */
    public void catalogUpdated(ClientEditor.Snapshot snapshot) { catalog = snapshot; rebuild(); }
    /**
     * Ends the pending state whatever success is, shows the server text, and rebuilds so Save and
     * Delete become usable again; success itself is not read.
     */
    public void feedback(boolean success, String text) { pending = false; message = text; rebuild(); }
    /**
     * Throws a RuntimeException, such as NumberFormatException, when any draft text field does not
     * parse.
     */
    public UnitTemplate currentTemplate() { return draft.build(); }

    /**
     * Rebuilds the whole widget set from the current state; almost every click ends here, so
     * rebuild must stay free of side effects on the draft.
     */
    private void rebuild() {
        undo.observe(this);
        m_169413_();
        rows.clear(); labels.clear();
        // Fits as many tabs per line as the width allows, between 1 and 9. Example: f_96543_ = 416
        // with m_92895_("Attributes") = 50 gives (416 - 16) / 62 = 6 columns, and then (9 + 5) / 6
        // = 2 lines of tabs.
        int tabColumns = Math.max(1, Math.min(TABS.length, (f_96543_ - 16) / (f_96547_.m_92895_("Attributes") + 12)));
        int tabRows = (TABS.length + tabColumns - 1) / tabColumns;
        // Each extra line of tabs pushes the row area down 24; with 2 lines, rowsStart becomes 94
        // + 24 = 118.
        rowsStart = 94 + (tabRows - 1) * 24;
        // The left pane takes three fifths of f_96543_ but never less than 175; the preview pane
        // fills the rest.
        paneWidth = Math.max(175, f_96543_ * 3 / 5);
        // Leaves 76 below the rows for the paging and footer buttons. Example: f_96544_ = 300 and
        // rowsStart = 94 give (300 - 94 - 76) / 24 = 5 rows per page.
        visibleRows = Math.max(1, (f_96544_ - rowsStart - 76) / 24);
        // The six library buttons share the width: each is one sixth of f_96543_ - 24, and button
        // k starts at 8 + 2k + k * libraryWidth.
        int libraryWidth = (f_96543_ - 24) / 6;
        // Replaces the draft with defaults (a fresh id, a zombie rider, faction mercenary) without
        // asking for confirmation.
        button("New", 8, 28, libraryWidth, () -> { draft = new Draft(); changed(); });
        button("Saved units", 10 + libraryWidth, 28, libraryWidth, () -> chooseTemplates(false));
        button("Edit HYW", 12 + libraryWidth * 2, 28, libraryWidth, () -> chooseTemplates(true));
        button("Duplicate", 14 + libraryWidth * 3, 28, libraryWidth, () -> {
            try {
            // Copies by way of build, so any unparsable field aborts the duplicate and puts the
            // exception message in the status line; the current draft is left unchanged.
            Draft copy = new Draft(draft.build());
            // The copy gets a new id, starts its own family at level 1 and drops the native
            // source, so it shares no identity with the template it came from.
            copy.id = newId(); copy.familyId = copy.id; copy.level = "1"; copy.source = null;
                draft = copy; changed();
            } catch (RuntimeException invalid) { message = invalid.getMessage(); }
        });
        // Opens a confirmation; either answer returns to this screen first, and only a confirmed
        // choice sends a request.
        Button delete = button("Delete", 16 + libraryWidth * 4, 28, libraryWidth, () -> f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            f_96541_.m_91152_(this);
            if (confirmed) send(() -> {
                // A draft loaded from an HYW import carries a NativeSource and is deleted through
                // deleteNative; any other draft is deleted by its template id. Both calls pass the
                // catalog revision.
                if (draft.source != null) EditorNetwork.deleteNative(catalog.revision(), draft.source);
                else EditorNetwork.delete(catalog.revision(), draft.id);
            });
        }, Component.m_237113_("Delete unit level?"), Component.m_237113_("Remove this level from recruitment, including its original HYW entry. Living troops and paid orders remain."))));
        // Delete is usable only with edit rights and no pending request, and only for something
        // that exists on the server: a native level, or an id found among the saved templates. A
        // new, unsaved draft leaves it off.
        delete.f_93623_ = catalog.mayEdit() && !pending && (draft.source != null || catalog.templates().stream().anyMatch(template -> template.id().equals(draft.id)));
        delete.m_257544_(Tooltip.m_257550_(Component.m_237113_("Delete this unit level, including a native HYW level. Recruited units and paid orders are preserved.")));
        // Natural spawns opens its own screen and needs edit rights and no pending request.
        button("Natural spawns", 18 + libraryWidth * 5, 28, libraryWidth, () -> ClientNaturalSpawns.open(this)).f_93623_ = catalog.mayEdit() && !pending;
        int tabWidth = (f_96543_ - 16) / tabColumns;
        for (int i = 0; i < TABS.length; i++) {
            int selected = i;
            // Tabs wrap in row-major order. With 6 columns, tab 7 lands in column 1 of the second
            // line: x = 8 + tabWidth, y = 80.
            Button tabButton = button(TABS[i], 8 + i % tabColumns * tabWidth, 56 + i / tabColumns * 24, tabWidth - 2, () -> {
                // Switching tab closes any Behavior category, returns to the first page and
                // requests a new preview, since the Seat tab previews with a rider.
                tab = selected; behaviorSection = null; rowPage = 0; previewDirty = true; rebuild();
            });
            // The current tab's button has its f_93623_ flag cleared, so that tab cannot be
            // clicked again.
            if (i == tab) tabButton.f_93623_ = false;
        }

        buildRows();
        // Ceiling division with at least one page. Example: 23 rows at 5 per page give (23 + 4) /
        // 5 = 5 pages, and rowPage is clamped to 4.
        int pages = Math.max(1, (rows.size() + visibleRows - 1) / visibleRows);
        rowPage = Math.min(rowPage, pages - 1);
        // The scrollbar is replaced only when its x, y or height no longer match the layout, so it
        // keeps its own state across ordinary rebuilds.
        if (rowScrollbar == null || rowScrollbar.m_252754_() != paneWidth - 8 || rowScrollbar.m_252907_() != rowsStart
                || rowScrollbar.m_93694_() != visibleRows * 24) {
            // The suppliers read rows and rowPage each time they are called, so one scrollbar
            // stays correct as rows change. The callback rebuilds only when the page really
            // changes, which avoids a rebuild on every drag event that reports the same page.
            rowScrollbar = new DragScrollBar(paneWidth - 8, rowsStart, visibleRows * 24, () -> Math.max(1, (rows.size() + visibleRows - 1) / visibleRows),
                    () -> 1, () -> rowPage, value -> { if (rowPage != value) { rowPage = value; rebuild(); } });
        }
        // Only the current page's slice of rows gets widgets; each row creates its controls at y,
        // 24 apart, and its label is queued for the renderer.
        int start = rowPage * visibleRows;
        for (int i = start; i < Math.min(rows.size(), start + visibleRows); i++) {
            int y = rowsStart + (i - start) * 24;
            Row row = rows.get(i); labels.add(row.label); row.widget.accept(y);
        }
        // The kept scrollbar is passed to m_142416_ again on every rebuild, like each freshly
        // created control.
        m_142416_(rowScrollbar);
        button("‹", 8, f_96544_ - 57, 25, () -> { rowPage = Math.max(0, rowPage - 1); rebuild(); });
        // The label shows the one-based page, such as "2/5  ›"; both arrows clamp to the valid
        // page range.
        button(rowPage + 1 + "/" + pages + "  ›", 36, f_96544_ - 57, 64, () -> { rowPage = Math.min(pages - 1, rowPage + 1); rebuild(); });

        // Save is built with the label Waiting… while a request is pending and is then disabled
        // together with the read-only case.
        Button save = button(pending ? "Waiting…" : "Save", 8, f_96544_ - 28, 84, this::save);
        save.f_93623_ = catalog.mayEdit() && !pending;
        button("Factions", 100, f_96544_ - 28, 70, () -> f_96541_.m_91152_(new FactionEditorScreen(this, catalog)));
        button("Trash", 174, f_96544_ - 28, 54, () -> f_96541_.m_91152_(new TrashScreen(this, catalog)));
        // This footer shortcut exists only while a Behavior category is open and does the same as
        // Escape or the category's own Back row.
        if (tab == 5 && behaviorSection != null) button("Back to categories", 232, f_96544_ - 28, 120, () -> { behaviorSection = null; rowPage = 0; rebuild(); });
        button("Close", f_96543_ - 82, f_96544_ - 28, 74, this::m_7379_);
        // After a successful undo the draft fields have changed beneath the widgets, so the
        // preview is marked dirty and the rows are rebuilt; a failed undo changes nothing.
        undoButton = button("Undo", f_96543_ - 150, f_96544_ - 28, 62, () -> {
            if (undo.undo(this)) { previewDirty = true; message = "Previous draft settings restored."; rebuild(); }
        });
        undoButton.f_93623_ = undo.available();
    }

    /**
     * Used after structural draft changes: it returns to the first page and requests a new preview
     * before rebuilding.
     */
    private void changed() { rowPage = 0; option = 0; previewDirty = true; rebuild(); }

    /**
     * Appends Row entries for the current tab only. Nothing is drawn here; each Row's widget
     * consumer creates its controls later, when rebuild places it on the visible page.
     */
    private void buildRows() {
        switch (tab) {
            case 0 -> {
                // Builds only the rider's EntitySpec; a parse error in any of its fields stops the
                // battle preview from opening and shows the message instead.
                action("Battle preview", "Watch current draft in combat", () -> { try { f_96541_.m_91152_(new BattlePreviewScreen(this, draft.unit.build())); } catch (RuntimeException invalid) { message = invalid.getMessage(); } },
                        "Choose a mob or saved opponent, unit counts, distance, health and opponent behavior. Runs in a private arena.");
                field("Name", draft.name, value -> draft.name = value);
                // Shown only when the saved scroll health is not FULL. Example: unit 0.5 and mount
                // 1.0 show "Unit 50% / Mount 100%"; clicking restores FULL and removes the row.
                if (!draft.birthHealth.equals(UnitTemplate.BirthHealth.FULL)) {
                    action("Starting health", "Unit " + Math.round(draft.birthHealth.unit() * 100.0) + "% / Mount " + Math.round(draft.birthHealth.mount() * 100.0) + "%", () -> { draft.birthHealth = UnitTemplate.BirthHealth.FULL; changed(); },
                            "Saved scroll health percentages. Click to restore full starting health.");
                }
                // Cycles through UnitCategory ids in enum order and then applies the rules that
                // tie other fields to the category.
                cycle("Unit type", draft.category.id(), Arrays.stream(UnitCategory.values()).map(UnitCategory::id).toList(),
                        value -> {
                            draft.category = UnitCategory.fromId(value);
                            // Only an untouched default capacity follows the category: "1" becomes
                            // "4" for SIEGE and "4" becomes "1" otherwise. A custom value such as
                            // "6", or any configured seat list, is left alone.
                            if (draft.unit.transportSeats.isEmpty() && (draft.unit.transportCapacity.equals("1") || draft.unit.transportCapacity.equals("4")))
                                draft.unit.transportCapacity = draft.category == UnitCategory.SIEGE ? "4" : "1";
                            // Only SPECIAL units can be rideable and only SIEGE units can be siege
                            // operators, so leaving those categories clears the flags.
                            if (draft.category != UnitCategory.SPECIAL) draft.rideable = false;
                            if (draft.category != UnitCategory.SIEGE) draft.siegeOperator = false;
                            // Cavalry categories need a mount, so one is created as a horse when
                            // missing; an existing mount is kept.
                            if ((draft.category == UnitCategory.MELEE_CAVALRY || draft.category == UnitCategory.RANGED_CAVALRY) && draft.mount == null)
                                draft.mount = new EntityDraft("minecraft:horse");
                        });
                // The rider's mob, variants, AI override, progression, skin and sound rows; the
                // variant, skin and sound rows add nothing when the mob cannot use them.
                mob("Mob", draft.unit); variantRow(draft.unit, "Variants"); aiOverride("AI Override", draft.unit, false);
                progressionRow(draft.unit, "Level progression"); skinRow(draft.unit, "Customize Appearance"); soundRow(draft.unit);
                if (draft.category == UnitCategory.SPECIAL)
                    toggle("Use as mount?", draft.rideable, value -> draft.rideable = value,
                            "On: this Special unit can carry its owner's soldiers or its owner. Off: it remains a normal unit and cannot be boarded.");
                if (draft.category == UnitCategory.SIEGE)
                    toggle("Siege operator", draft.siegeOperator, value -> draft.siegeOperator = value,
                            "On: this mob operates a siege engine as crew, like an HYW siege engineer. Off: it is a siege unit itself.");
                // Adding or removing the mount resets the mounted seat to automatic and switches
                // editing back to the rider, so target() never points at a removed mount.
                action("Mount", draft.mount == null ? "Add mount" : "Remove mount", () -> { draft.mount = draft.mount == null ? new EntityDraft("minecraft:horse") : null; draft.automatic = true; editMount = false; changed(); });
                if (draft.mount != null) {
                    mob("Mount mob", draft.mount); variantRow(draft.mount, "Mount variants");
                    aiOverride("Mount AI Override", draft.mount, true); skinRow(draft.mount, "Mount Appearance");
                    soundRow(draft.mount); progressionRow(draft.mount, "Mount level progression");
                }
                cycle("Rank / quota", draft.rank.id(), Arrays.stream(UnitRank.values()).map(UnitRank::id).toList(), value -> draft.rank = UnitRank.fromId(value));
                action("Faction", factionLabel(draft.faction), this::chooseFaction);
                action("Scroll appearance", draft.scrollAppearance.isEmpty() ? "Category default" : shortItem(draft.scrollAppearance), () -> {
                    // The first choice, an empty id, means the category default; the rest are
                    // every registered BaseScrollItem, sorted by registry key.
                    ArrayList<ListPickerScreen.Choice> choices = new ArrayList<>();
                    choices.add(new ListPickerScreen.Choice("", "Category default"));
                    ForgeRegistries.ITEMS.getValues().stream().filter(item -> item instanceof BaseScrollItem)
                            .sorted(Comparator.comparing(item -> ForgeRegistries.ITEMS.getKey(item).toString()))
                            .forEach(item -> choices.add(new ListPickerScreen.Choice(ForgeRegistries.ITEMS.getKey(item).toString(),
                                    I18n.m_118938_(item.m_5524_()) + " · " + ForgeRegistries.ITEMS.getKey(item))));
                    // The item lambda gives the picker an icon for each choice id.
                    f_96541_.m_91152_(ListPickerScreen.items(this, "Scroll appearance", choices, value -> { draft.scrollAppearance = value; rebuild(); }, id -> {
                        // An empty choice previews the HYW scroll this category uses by default
                        if (id.isEmpty()) return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("hundred_years_war", switch (draft.category) {
                            case RANGED_INFANTRY -> "scroll_archer";
                            case MELEE_CAVALRY -> "scroll_mounted_light_lancer";
                            case RANGED_CAVALRY -> "scroll_mounted_archer";
                            case SIEGE, WORKER -> "scroll_siege_engineer";
                            // A rideable SPECIAL unit shows the horse scroll; a non-rideable one
                            // uses militia, like the default case.
                            case SPECIAL -> draft.rideable ? "scroll_horse" : "scroll_militia";
                            default -> "scroll_militia";
                        })));
                        // A non-empty id is looked up directly in the item registry.
                        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
                    }));
                }, "Choose an HYW scroll item for this unit's recalled scroll. Saved unit data, allegiance, equipment and passengers are preserved. Category default keeps the original scroll.");
                // The level is free text until build parses it; Create next level requires that
                // this level is already saved.
                field("Unit level", draft.level, value -> draft.level = value); action("Level variants", "Create next level", this::nextLevel);
                action("Random spawn settings", "Unit pools / ranges", () -> randomSpawnSettings(draft.unit));
                // Random settings for the mount appear only while a mount exists; each opens with
                // its own entity's built spec.
                if (draft.mount != null) action("Mount random settings", "Mount pools / ranges", () -> randomSpawnSettings(draft.mount));
            }
            case 1 -> {
                // targetRow adds an Editing switch only when a mount exists; target() then chooses
                // rider or mount for every row below.
                targetRow(); EntityDraft entity = target();
                // With default equipment on, the slot buttons below are disabled, but the stored
                // custom items are kept for when it is turned off.
                action("Default equipment", entity.defaultEquipment ? "On · original equipment" : "Off · custom equipment", () -> { entity.defaultEquipment = !entity.defaultEquipment; previewDirty = true; rebuild(); });
                toggle("Hide armor", entity.hideArmor, value -> { entity.hideArmor = value; previewDirty = true; },
                        "Hide supported armor render layers while keeping armor equipped and its protection unchanged. Applies to original and custom equipment; the preview updates immediately.");
                action("Projectile ammunition", entity.projectileAmmo.isEmpty() ? "Native ammunition" : shortItem(entity.projectileAmmo), () -> pickAmmunition(entity),
                        "Choose ammunition for supported ranged weapons. Native ammunition keeps the weapon's normal projectile. HYW guns require bullets; arrow-only shooters cannot launch fireworks. Other modded weapons need a mob-safe projectile adapter.");
                if (!entity.projectileAmmo.isEmpty()) {
                    // The main hand is checked first, with an empty slot decoding as
                    // minecraft:air; the off hand is checked only when the main hand reports an
                    // empty problem.
                    String problem = HeldRangedWeapons.ammunitionProblem(ItemStackSelection.decode(entity.equipment.getOrDefault("mainhand", "minecraft:air")), entity.projectileAmmo);
                    if (problem.isEmpty()) problem = HeldRangedWeapons.ammunitionProblem(ItemStackSelection.decode(entity.equipment.getOrDefault("offhand", "minecraft:air")), entity.projectileAmmo);
                    // An informational row: the button does nothing, and the problem text is its
                    // tooltip and hover help.
                    if (problem != null && !problem.isEmpty()) action("Ammunition compatibility", "Check selected ammunition", () -> {}, problem);
                }
                // Only when a custom ammunition is set, a second row clears it back to the
                // weapon's native projectile.
                if (!entity.projectileAmmo.isEmpty()) action("Ammunition default", "↶ Native ammunition", () -> { entity.projectileAmmo = ""; previewDirty = true; rebuild(); });
                ArrayList<String> slots = new ArrayList<>(List.of("mainhand", "offhand", "head", "chest", "legs", "feet"));
                Mob probe = probe(entity);
                // Saddle and body slots are offered only when the probe mob supports them, so they
                // vary with the selected type.
                if (probe != null && TemplateAppearance.supportsSaddle(probe)) slots.add("saddle");
                if (probe != null && TemplateAppearance.supportsBody(probe)) slots.add("body");
                for (String slot : slots) {
                    rows.add(new Row(slot, y -> {
                        Button control = button(shortItem(entity.equipment.getOrDefault(slot, "minecraft:air")), controlX(), y, controlWidth(),
                                () -> pickItem(slot, id -> { entity.equipment.put(slot, id); entity.enchantments.remove(slot); previewDirty = true; }));
                        control.f_93623_ = !entity.defaultEquipment;
                        if (slot.equals("saddle") || slot.equals("body")) control.m_257544_(Tooltip.m_257550_(Component.m_237113_("Choose from all items. The selection is saved; native equipment effects and visuals require an item supported by this mob.")));
                    }));
                    // A slot with no stored entry counts as unbreakable (true); the map gains an
                    // entry only when the toggle is clicked.
                    toggle(slot + " unbreakable", entity.unbreakableEquipment.getOrDefault(slot, true), value -> { entity.unbreakableEquipment.put(slot, value); previewDirty = true; },
                            "On by default: equipment in this slot does not lose durability. Off: allow the item's normal durability rules. Applies to original and custom equipment.");
                    // Enchantments can be edited only for custom equipment with a non-air item in
                    // the slot; the count shows the stored entries.
                    if (!entity.defaultEquipment && !entity.equipment.getOrDefault(slot, "minecraft:air").equals("minecraft:air"))
                        action(slot + " enchants", "Enchantments (" + entity.enchantments.getOrDefault(slot, Map.of()).size() + ")", () -> f_96541_.m_91152_(
                                new EnchantmentEditorScreen(this, entity.equipment.get(slot), entity.enchantments.getOrDefault(slot, Map.of()), values -> { entity.enchantments.put(slot, values); previewDirty = true; })));
                }
            }
            case 2 -> {
                // The reset arrow writes "1" back to scale; range checks happen outside this
                // screen.
                targetRow(); EntityDraft entity = target(); resetField("Scale (0.1–8)", entity.scale, value -> { entity.scale = value; previewDirty = true; },
                        "Visual and hitbox scale, from 0.1 to 8. Default: 1.", () -> entity.scale = "1");
                // Clears every attribute override, including the Combat Scan Range override kept
                // in the same map, and restores native projectile damage and scale 1.
                action("Attributes", "Reset all Attributes", () -> { entity.attributes.clear(); entity.projectileDamage = "-1"; entity.scale = "1"; previewDirty = true; rebuild(); },
                        "Remove all attribute overrides, restore native projectile damage and reset scale to 1 for the selected rider or mount. Combat Scan Range also returns to its mob default.");
                resetField("Projectile damage", entity.projectileDamage, value -> entity.projectileDamage = value,
                        "-1 keeps the mob's original projectile damage. A value of 0 or higher replaces damage from its attributed projectiles, beams and indirect spell bodies. Ordinary summoned melee attacks keep their own damage. The firing animation stays native.", () -> entity.projectileDamage = "-1");
                // Attribute rows come from the registered default attributes of the entity type;
                // with no snapshot or an unknown type, no rows are added.
                EntityRegistryCatalog.EntityEntry entry = registries == null ? null : registries.entities().get(ResourceLocation.m_135820_(entity.type));
                if (entry != null) for (Map.Entry<ResourceLocation, Double> attribute : entry.defaultAttributes().entrySet()) {
                    String id = attribute.getKey().toString();
                    EntityRegistryCatalog.AttributeEntry metadata = registries.attributes().get(attribute.getKey());
                    // Combat scan range is edited in the Behavior tab
                    if (id.equals("hyw_recruitment_manager:combat_scan_range")) continue;
                    // Each row's label is the attribute's translated description, and its help
                    // starts with that label and the attribute id.
                    String label = I18n.m_118938_(metadata.descriptionId());
                    String help = label + "\n" + id;
                    if (id.equals("minecraft:generic.attack_damage"))
                        help += "\nAn explicit edit also scales original direct melee and body-ability damage that uses an independent native value. Attribute-based attacks keep their normal calculation. Projectiles and spells use their own damage settings.";
                    if (id.equals("hyw_recruitment_manager:combat_scan_range"))
                        help += "\n" + I18n.m_118938_("attribute.hyw_recruitment_manager.combat_scan_range.description");
                    if (id.equals("minecraft:generic.attack_speed"))
                        help += "\n" + I18n.m_118938_("attribute.hyw_recruitment_manager.attack_speed.description");
                    if (id.equals("hyw_recruitment_manager:draw_speed"))
                        help += "\nDraw-speed multiplier for supported bows and crossbows. 2 halves the draw time. Does not change custom boss animation or spell timers.";
                    // Optional combat attributes use -1 to mean no override, and the help states
                    // the registered default instead.
                    if (optionalCombatAttribute(id)) help += "\n-1: use the mob's original behavior without an override. Registered default: " + attribute.getValue();
                    // Shows the stored override, otherwise -1 for optional combat attributes,
                    // otherwise the registered default. Example: a default of 20.0 shows "20.0";
                    // resetting removes the override.
                    resetField(label, entity.attributes.getOrDefault(id, optionalCombatAttribute(id) ? "-1" : Double.toString(attribute.getValue())),
                            value -> { entity.attributes.put(id, value); previewDirty = true; }, help, () -> entity.attributes.remove(id));
                }
            }
            case 3 -> {
                // A siege unit that is not an operator is itself the transport, so the tab shows
                // only its passenger rows.
                if (draft.category == UnitCategory.SIEGE && !draft.siegeOperator) {
                    transportRows(draft.unit); break;
                }
                // The passenger view applies only to a carrier; its seats belong to the mount when
                // there is one, otherwise to the rideable unit.
                if (passengerSeats && (draft.rideable || draft.mount != null)) {
                    action("Seat editor", "Back to primary seat", () -> { passengerSeats = false; rowPage = 0; rebuild(); });
                    transportRows(draft.mount == null ? draft.unit : draft.mount); break;
                }
                if (draft.rideable || draft.mount != null) action("Passenger seats", "Configure capacity and seats", () -> { passengerSeats = true; rowPage = 0; rebuild(); });
                // Without a mount or rideable flag there is no seat to edit, and this row jumps to
                // the Unit tab.
                if (!draft.rideable && draft.mount == null) { action("Seat", "Add a mount in the Unit tab", () -> { tab = 0; rowPage = 0; rebuild(); }); break; }
                action("Preview rider", previewPlayer ? "Player" : "Mob", () -> { previewPlayer = !previewPlayer; previewDirty = true; rebuild(); });
                // In player mode the button does nothing; in mob mode it opens a rider picker
                // whose previews use the current draft.
                action("Rider model", previewPlayer ? "Player (your skin)" : previewMob, () -> {
                    if (previewPlayer) return;
                    f_96541_.m_91152_(new ListPickerScreen(this, "Choose preview rider", registries.recruitmentCandidates().stream()
                            .map(candidate -> new ListPickerScreen.Choice(candidate.id().toString(), I18n.m_118938_(candidate.descriptionId()))).toList(), id -> { previewMob = id; previewDirty = true; },
                            id -> TemplatePreview.create(draft.previewTemplate(), false, id)));
                });
                // The player seat is stored on the mount, or on the rideable unit when there is no
                // mount.
                EntityDraft carrier = draft.mount == null ? draft.unit : draft.mount;
                if (previewPlayer) { playerSeatRows(carrier); break; }
                // With a separate mount, the mob rider's seat offset is stored on the Draft
                // itself, as x, y, z and automatic.
                if (draft.mount != null) {
                    action("Mob seat", draft.automatic ? "Automatic" : "Manual", () -> { draft.automatic = !draft.automatic; previewDirty = true; rebuild(); });
                    if (!draft.automatic) {
                        field("X · right / left", draft.x, value -> { draft.x = value; previewDirty = true; });
                        field("Y · height", draft.y, value -> { draft.y = value; previewDirty = true; });
                        field("Z · forward / back", draft.z, value -> { draft.z = value; previewDirty = true; });
                    }
                } else {
                    // A rideable unit without a mount keeps its mob-rider seat on its own
                    // EntityDraft fields (mobX, mobY, mobZ, mobAutomatic).
                    action("Mob seat", carrier.mobAutomatic ? "Automatic" : "Manual", () -> { carrier.mobAutomatic = !carrier.mobAutomatic; previewDirty = true; rebuild(); });
                    if (!carrier.mobAutomatic) {
                        field("Mob X", carrier.mobX, value -> { carrier.mobX = value; previewDirty = true; });
                        field("Mob Y", carrier.mobY, value -> { carrier.mobY = value; previewDirty = true; });
                        field("Mob Z", carrier.mobZ, value -> { carrier.mobZ = value; previewDirty = true; });
                    }
                }
            }
            // XP and extra seconds are text until Draft.build parses them as integers. Confirming
            // the cost editor replaces the whole cost list with new CostDraft copies.
            case 4 -> { field("XP points", draft.xp, value -> draft.xp = value); field("Extra seconds", draft.seconds, value -> draft.seconds = value); action("Item costs", "Choose items and quantities",
                    () -> f_96541_.m_91152_(new CostEditorScreen(this, registries.items().values().stream().map(item -> new ListPickerScreen.Choice(item.id().toString(), I18n.m_118938_(item.descriptionId()))).toList(),
                            draft.costs.stream().map(CostDraft::build).toList(), values -> { draft.costs.clear(); values.forEach(value -> draft.costs.add(new CostDraft(value))); }))); }
            case 5 -> buildBehaviorRows();
            // Each sub-screen gets entity::build so it can build the current spec itself. The
            // ability and combat-feature screens also share the features value, and each
            // write-back marks the preview dirty.
            case 6 -> { targetRow(); EntityDraft entity = target(); action("Projectile / Potion abilities", "Configure abilities and impact results",
                    () -> f_96541_.m_91152_(new AbilityEditorScreen(this, entity.abilities, entity::build, value -> { entity.abilities = value; previewDirty = true; }, entity.features,
                            value -> { entity.features = value; previewDirty = true; }))); action("Combat features / Skills", "Categories / individual settings",
                    () -> f_96541_.m_91152_(new CombatFeaturesScreen(this, entity.features, entity::build, value -> { entity.features = value; previewDirty = true; }, entity.skills,
                            value -> { entity.skills = value; previewDirty = true; }))); action("Weapon sets", "Melee / Ranged / Auto",
                    () -> f_96541_.m_91152_(new LoadoutScreen(this, entity.loadouts, value -> { entity.loadouts = value; previewDirty = true; }))); }
            // The animation preset row appears only while Better Combat is on; a non-custom preset
            // shows as Weapon default.
            case 7 -> { targetRow(); EntityDraft entity = target(); toggle("Better Combat", entity.betterCombat, value -> entity.betterCombat = value,
                    "On by default. Uses compatible Better Combat weapon attacks and animations on supported humanoid models when the mod is installed. GeckoLib animations and unsupported weapons retain native behavior. Off: use normal mob combat. Better Combat is optional; this setting does not enable AI Override.");
                if (entity.betterCombat) action("Weapon animation preset", entity.combatPreset.custom() ? entity.combatPreset.preset() : "Weapon default",
                        () -> f_96541_.m_91152_(new BetterCombatPresetScreen(this, entity.combatPreset, v -> { entity.combatPreset = v; previewDirty = true; }, () -> entity.build())),
                        "Choose a Better Combat preset independently of held equipment, with animation-only or full attack behavior.");
                // A new MageSpec is built that keeps the spells and other options and changes only
                // enabled.
                toggle("Mage Casting", entity.mage.enabled(), value -> { entity.mage = new MageSpec(value, entity.mage.allowNormalAttacks(), entity.mage.spells(), entity.mage.summonsFollowCaster()); rebuild(); },
                        "Off by default. Cast selected Iron's Spells and addon spells using configurable usage rules. Available on all mobs. Casting or animations may not work correctly on some mobs, including humanoids. Iron's Spells is optional.");
                // The spell row opens an editor only when MageBridge reports Iron's Spells
                // available; otherwise it is an inert label.
                if (entity.mage.enabled()) action("Mage spells", MageBridge.available() ? "Configure spells (" + entity.mage.spells().size() + ")" : "Install Iron's Spells to configure",
                        () -> { if (MageBridge.available()) f_96541_.m_91152_(new MageEditorScreen(this, entity::build, entity.mage, value -> { entity.mage = value; previewDirty = true; })); }); }
            // The effect editor's result replaces the entity's effect list in place; editMount
            // tells that editor whether it edits the mount.
            case 8 -> { targetRow(); EntityDraft entity = target(); action("Spawn effects", "Choose effects (" + entity.effects.size() + ")", () -> f_96541_.m_91152_(
                    new SpawnEffectEditorScreen(this, editMount, entity.effects, values -> { entity.effects.clear(); entity.effects.addAll(values); previewDirty = true; }))); }
        }
    }

    /**
     * Builds the entity's spec first; a parse error shows its message instead of opening the
     * screen.
     */
    private void randomSpawnSettings(EntityDraft entity) {
        try {
            f_96541_.m_91152_(new RandomSpawnScreen(this, entity.build(), catalog.templates(), value -> { entity.randomSpawn = value; previewDirty = true; }));
        } catch (RuntimeException invalid) { message = invalid.getMessage(); }
    }

    /**
     * Returns a client-side Mob of the entity's type for capability checks, or null. Callers treat
     * null as unsupported and hide the dependent rows.
     */
    private Mob probe(EntityDraft entity) {
        // Cached client-side instance of the selected type, recreated when the type changes
        if (entity.probe == null || !entity.type.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.probe.m_6095_()).toString())) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(entity.type));
            // The instance is created with m_20615_ on f_91073_ and kept only if it is a Mob. A
            // null result is not cached, so an unknown type is looked up again on each call.
            entity.probe = type != null && f_96541_.f_91073_ != null && type.m_20615_(f_96541_.f_91073_) instanceof Mob mob ? mob : null;
        }
        return entity.probe;
    }

    /**
     * Edits the capacity and per-seat placement of a carrier's passengers.
     */
    private void transportRows(EntityDraft carrier) {
        // Hiding passengers applies only to the unit itself when it is a non-operator siege.
        if (carrier == draft.unit && draft.category == UnitCategory.SIEGE && !draft.siegeOperator)
            toggle("Hide passengers", carrier.hideSiegePassengers, value -> carrier.hideSiegePassengers = value,
                    "Off by default. Hide passengers carried inside this siege and pause their attacks until unloaded. Their saved equipment and health remain intact.");
        field("Passenger capacity", carrier.transportCapacity, value -> { carrier.transportCapacity = value; previewDirty = true; });
        // The capacity is clamped to 0..32, and unparsable text falls back to 4 for the layout
        // only. Example: "40" gives 32 seats, "abc" gives 4; the text itself is kept.
        int capacity = 4; try { capacity = Math.max(0, Math.min(32, Integer.parseInt(carrier.transportCapacity))); } catch (NumberFormatException ignored) {}
        // A capacity of 0 shows a disabled button and no seat rows.
        if (capacity == 0) { rows.add(new Row("Passengers", y -> button("Disabled (capacity 0)", controlX(), y, controlWidth(), () -> {}).f_93623_ = false)); return; }
        // Keeps the selected seat inside the capacity after it shrinks, for example seat index 5
        // with capacity 3 becomes 2.
        transportSeat = Math.min(transportSeat, capacity - 1);
        int seatsAvailable = capacity;
        // Cycles the selected seat with wrap-around: with capacity 3, index 2 goes to (2 + 1) % 3
        // = 0.
        action("Selected seat", "Seat " + (transportSeat + 1) + " / " + capacity, () -> { transportSeat = (transportSeat + 1) % seatsAvailable; previewDirty = true; rebuild(); });
        // The seat list is padded with automatic default seats up to the selected index, so
        // selecting a seat can add entries that Draft.build later saves.
        List<SeatDraft> seats = carrier.transportSeats; while (seats.size() <= transportSeat) seats.add(new SeatDraft());
        SeatDraft seat = seats.get(transportSeat);
        action("Placement", seat.automatic ? "Automatic" : "Manual", () -> { seat.automatic = !seat.automatic; previewDirty = true; rebuild(); });
        if (!seat.automatic) { field("Seat X", seat.x, v -> { seat.x = v; previewDirty = true; }); field("Seat Y", seat.y, v -> { seat.y = v; previewDirty = true; }); field("Seat Z", seat.z, v -> { seat.z = v; previewDirty = true; }); }
        // The same preview rider switch as on the primary seat view, so passenger placement can be
        // checked with either rider.
        action("Preview rider", previewPlayer ? "Player" : "Mob", () -> { previewPlayer = !previewPlayer; previewDirty = true; rebuild(); });
        action("Rider model", previewPlayer ? "Player (your skin)" : previewMob, () -> {
            if (previewPlayer) return;
            f_96541_.m_91152_(new ListPickerScreen(this, "Choose preview rider", registries.recruitmentCandidates().stream()
                    .map(entry -> new ListPickerScreen.Choice(entry.id().toString(), I18n.m_118938_(entry.descriptionId()))).toList(),
                    id -> { previewMob = id; previewDirty = true; }));
        });
    }

    /**
     * Text form of one seat offset, defaulting to automatic placement at 0, 1, 0.
     */
    private static final class SeatDraft {
        boolean automatic = true; String x = "0", y = "1", z = "0";
        SeatDraft() {}
        SeatDraft(SeatSpec seat) { automatic = seat.automatic(); x = Double.toString(seat.x()); y = Double.toString(seat.y()); z = Double.toString(seat.z()); }
        /**
         * Automatic seats ignore the coordinates; manual seats parse them and throw on bad text.
         */
        SeatSpec build() { return automatic ? SeatSpec.AUTO
                : SeatSpec.manual(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z)); }
    }

    /**
     * Shows either the grid of Behavior categories or the settings of one category, each with its
     * own reset arrow.
     */
    private void buildBehaviorRows() {
        targetRow(); EntityDraft entity = target();
        if (behaviorSection == null) {
            action("Behavior defaults", "Reset all Behavior", () -> { resetAllBehavior(entity); previewDirty = true; rebuild(); },
                    "Restore every setting in Behavior for the selected rider or mount. Each category also has individual reset arrows.");
            BehaviorEditorLayout.Section[] sections = BehaviorEditorLayout.Section.values();
            // Places the category buttons two per row; an odd last category sits alone in its row.
            for (int i = 0; i < sections.length; i += 2) {
                int first = i;
                rows.add(new Row("", y -> {
                    // Example: paneWidth 240 gives cell = 108, so the second button starts at 10 +
                    // 112 = 122.
                    int cell = (paneWidth - 24) / 2;
                    for (int j = first; j < Math.min(first + 2, sections.length); j++) {
                        BehaviorEditorLayout.Section section = sections[j];
                        button(section.label, 10 + (j - first) * (cell + 4), y, cell, () -> { behaviorSection = section; rowPage = 0; rebuild(); });
                    }
                }));
            }
            return;
        }
        action(behaviorSection.label, "Back to categories", () -> { behaviorSection = null; rowPage = 0; rebuild(); });
        action("Behavior defaults", "Reset all Behavior", () -> { resetAllBehavior(entity); previewDirty = true; rebuild(); },
                "Restore all Behavior categories for the selected rider or mount, including hidden dependent options.");
        // Rows added before this point (Editing, Back, Reset all) are headers; every row added
        // after it must be a Behavior setting.
        int headerRows = rows.size();
        toggle("Fall damage", entity.fallDamage, value -> entity.fallDamage = value,
                "On by default: keep the mob's normal fall damage and immunities. Off: prevent fall damage to this unit. Does not change safe path-drop limits or protect its passengers.");
        toggle("Supply dependency", entity.supplyDependent, value -> entity.supplyDependent = value,
                "On by default: participate in HYW supplies when the server and recruitment order require them. Off: consume no supplies and receive no supply-shortage penalties. Unit and mount settings are independent.");
        toggle("HYW pathfinding", entity.hywPathfinding, value -> entity.hywPathfinding = value,
                "On by default: use HYW-style extended path search and reusable routes for compatible ground units. Off: use the previous native navigator. Flying and swimming units keep their movement adapters.");
        // Rebuilds so the Maximum path drop field appears or disappears with this toggle.
        toggle("Limit path drops", entity.safeFallPathfinding, value -> { entity.safeFallPathfinding = value; rebuild(); },
                "On by default. Avoid paths with a free fall above the selected limit. Ladder descent is separate. Off: use the mob's native fall allowance. This does not change actual fall damage.");
        if (entity.safeFallPathfinding) field("Maximum path drop", entity.maxPathDrop, value -> entity.maxPathDrop = value,
                "Maximum free-fall distance in blocks, 1 to 64. Zero uses the server setting (default 3). Higher values may allow fall damage; the unit will stop at a reachable point if no permitted route exists.");
        toggle("Float on water", entity.floatOnWater, value -> entity.floatOnWater = value,
                "On by default: land units swim up and stay at the water surface without sinking. Aquatic units keep their selected swimming-height mode, including Normal swimming.");
        toggle("See through walls", entity.seeThroughWalls, value -> entity.seeThroughWalls = value,
                "Off by default. On: automatically detect enemies within combat scan range even behind walls. Units still need a route and a clear attack line to hit them.");
        toggle("Open fence gates", entity.openFenceGates, value -> entity.openFenceGates = value,
                "On by default. Open fence gates along the current route and close them after passing, like HYW. This is independent of wooden doors.");
        toggle("Allow risky route fallback", entity.unsafePathFallback, value -> entity.unsafePathFallback = value,
                "Off by default. If safe pathfinding cannot reach the destination, allow a second search with larger drops. The safe route is always tried first. Falling may deal damage.");
        toggle("Open trapdoors", entity.openTrapdoors, value -> entity.openTrapdoors = value,
                "Open hand-operable trapdoors above or below ladders while following a path. Default ON. When OFF, closed hatches block ladder travel. Iron trapdoors still require redstone.");
        toggle("Open iron doors", entity.openIronDoors, value -> entity.openIronDoors = value,
                "Off by default. Permit opening iron doors along a route without a redstone signal. Independent of wooden doors.");
        toggle("Open iron trapdoors", entity.openIronTrapdoors, value -> entity.openIronTrapdoors = value,
                "Off by default. Permit opening iron ladder hatches without a redstone signal. Independent of ordinary trapdoors.");
        toggle("Walk / Run control", entity.walkRunEnabled, value -> entity.walkRunEnabled = value,
                "On by default. Allow RTS Walk / Run switching. Walk uses ordinary movement; Run uses the supported native chase speed for movement orders and formations. Does not change attack speed.");
        // Rebuilds so the multiplier field follows this toggle.
        toggle("Enable Custom Run", entity.customRunEnabled, value -> { entity.customRunEnabled = value; rebuild(); },
                "Off by default. Override the natural Run speed with the configured multiplier of Walk speed, even if the mob has no native run. Applies only to RTS Run movement; does not stack with native Run or change attack speed.");
        if (entity.customRunEnabled) field("Run Speed Multiplier", entity.customRunMultiplier, value -> entity.customRunMultiplier = value,
                "Default 1.5; range 1 to 4. Run movement relative to Walk: 1.5 means approximately 50% faster on a straight level route. Does not add a running animation. Terrain and custom mod controllers can affect the resulting speed.");
        toggle("Prevent home teleport", entity.preventHomeTeleport, value -> entity.preventHomeTeleport = value,
                "On by default. Prevent supported native reset-to-spawn teleports from taking the unit back to its old home. Army Follow teleport remains controlled by its own setting.");
        toggle("Prevent random teleport", entity.preventRandomTeleport, value -> entity.preventRandomTeleport = value,
                "Off by default. Block the unit's native self-issued random teleports, including combat escapes. Commanded Follow teleport and external teleport commands keep their own rules.");
        toggle("Hostile units attack monsters", entity.hostileAttacksMonsters, value -> entity.hostileAttacksMonsters = value,
                "On by default. When summoned Hostile, this unit and wild monsters are enemies. Off: wild monsters are allies, while players and their armies remain enemies. Friendly summons keep normal army diplomacy. Natural-spawn monster relations and explicit team alliances take priority.");
        toggle("Use HYW target blacklist", entity.useHywTargetBlacklist, value -> entity.useHywTargetBlacklist = value,
                "Off by default. Ignore HYW target blacklists for this custom unit. On: respect the applicable HYW target blacklist. Real owner/team alliances, friendly damage protection, neutral relations, Cease Fire and command restrictions still apply. Does not edit global blacklist files.");
        toggle("Natural monster relations", entity.normalMobRelations, value -> entity.normalMobRelations = value,
                "On by default. Hostile natural-spawn encounters are allied with wild monsters. Off: they fight wild monsters too. This natural-spawn policy takes priority over Hostile units attack monsters. Player alignment and explicit team relations keep their own rules.");
        // Air unload and unload scaling apply only to a non-operator siege unit being edited as
        // the unit, not as a mount.
        if (!editMount && draft.category == UnitCategory.SIEGE && !draft.siegeOperator) {
            toggle("Automatic air unload", entity.automaticAirUnload, value -> entity.automaticAirUnload = value,
                    "On by default. Flying transports descend to a safe drop-off site, release passengers one at a time, then return to their configured flight height. Keeps your flight settings unchanged. A new order cancels the drop-off.");
            toggle("Scale unload range", entity.siegeScaledUnload, value -> { entity.siegeScaledUnload = value; rebuild(); },
                    "On by default. Increase passenger unloading range with this siege's scale. Native HYW siege templates also use this setting.");
            if (entity.siegeScaledUnload) field("Unload scale exponent", entity.siegeUnloadScaleExponent, value -> entity.siegeUnloadScaleExponent = value,
                    "Range multiplier = scale raised to this value (0 to 4). Default 1: twice the scale gives twice the range. 1.5 gives a stronger increase.");
        }
        toggle("Open doors", entity.openDoors, value -> entity.openDoors = value,
                "On by default: allow pathfinding through and opening supported wooden doors. Does not unlock iron doors.");
        toggle("Retaliate", entity.retaliate, value -> entity.retaliate = value,
                "On by default: react to attackers during automatic combat. With Always target nearest on, keep a valid current target until the normal nearest interval. With it off, immediately counter a new attacker. Explicit Attack orders keep their target.");
        toggle("Unpushable", entity.unpushable, value -> entity.unpushable = value,
                "Off by default. Prevent contact pushes according to Push protection below. Orders and attack knockback still work. Set independently for the unit and mount.");
        // Switches between ENEMIES and ALL only; other PushScope values, if any, are never chosen
        // here.
        action("Push protection", entity.pushScope == EntityBehavior.PushScope.ENEMIES ? "Enemies only" : "Everyone", () -> { entity.pushScope = entity.pushScope == EntityBehavior.PushScope.ENEMIES ? EntityBehavior.PushScope.ALL : EntityBehavior.PushScope.ENEMIES; rebuild(); },
                "Applies when Unpushable is On. Enemies only: friendly units and the owner can still push this unit. Everyone: prevent collision pushes from all entities. Does not change attack knockback.");
        String breakModeLabel; switch (entity.breakMode) { case OFF -> breakModeLabel = "Off"; case DIG -> breakModeLabel = "Timed digging"; case BREAK_THROUGH -> breakModeLabel = "Break through obstacles"; default -> throw new IncompatibleClassChangeError(); };
        // Cycles OFF, DIG and BREAK_THROUGH in ordinal order with wrap-around and rebuilds, since
        // the rows below depend on the mode.
        action("Block breaking", breakModeLabel, () -> { entity.breakMode = BlockBreakingSpec.Mode.values()[(entity.breakMode.ordinal() + 1) % BlockBreakingSpec.Mode.values().length]; rebuild(); },
                "Off by default. Timed digging: select blocks with the RTS Dig command; each enabled tier has a time per block. Break through obstacles: clear enabled obstacles while pursuing an enemy or executing an explicit Break-through command. This permission is separate from Mob griefing.");
        // Break-through use, timing and pattern rows exist only in BREAK_THROUGH mode.
        if (entity.breakMode == BlockBreakingSpec.Mode.BREAK_THROUGH) {
            action("Break-through use", entity.breakAutomatic ? "Commands + automatic combat" : "Commands only", () -> { entity.breakAutomatic = !entity.breakAutomatic; rebuild(); },
                    "Default: commands only. Automatic clearing requires a live enemy target and tries breaking before a detour. Explicit Break-through orders always travel straight and stop at unbreakable obstacles; ordinary Move never clears blocks.");
            action("Break timing", entity.breakTiming.label(), () -> { entity.breakTiming = entity.breakTiming == BlockBreakingSpec.Timing.INSTANT ? BlockBreakingSpec.Timing.TIMED : BlockBreakingSpec.Timing.INSTANT; rebuild(); },
                    "Instant by default. Timed waits for the configured tier or passage duration before breaking. Single block waits for each block; Batch waits once for the slowest block in that batch.");
            action("Break pattern", entity.breakPattern.label(), () -> { entity.breakPattern = entity.breakPattern == BlockBreakingSpec.Pattern.BATCH ? BlockBreakingSpec.Pattern.SINGLE : BlockBreakingSpec.Pattern.BATCH; rebuild(); },
                    "Batch by default. Batch clears the obstacles immediately in front of the mob together. Single block clears them one at a time. Works with Instant and Timed.");
        }
        // Drop, tier, passage and swing rows apply to either breaking mode.
        if (entity.breakMode != BlockBreakingSpec.Mode.OFF) {
            toggle("Drop broken blocks", entity.breakDrops, value -> entity.breakDrops = value,
                    "On by default. Broken blocks drop their normal items. Off: digging and obstacle clearing destroy blocks without item drops. Protection rules still apply.");
            if (entity.breakMode == BlockBreakingSpec.Mode.DIG) toggle("Defend while digging", entity.breakRetaliate, value -> entity.breakRetaliate = value,
                    "On by default. Pause work only after being hit by a visible attacker within 2 horizontal blocks of the body and no higher than the top of the unit's hitbox. Fight that attacker, then resume unfinished digging. Distant arrows do not interrupt work.");
            // Five tier names match the five entries of breakEnabled and breakSeconds.
            String[] tiers = {"Plants / fragile", "Soil", "Wood", "Stone / metal", "Obsidian / hard"};
            for (int i = 0; i < 5; i++) {
                // Copies the loop index so each lambda writes its own tier.
                int tier = i;
                toggle("Tier " + (i + 1) + " · " + tiers[i], entity.breakEnabled[i], value -> entity.breakEnabled[tier] = value,
                        "Allow this tier independently. Classification uses block tags and hardness. Unbreakable blocks and protected locations remain intact. DIG breaks selected blocks one at a time; BREAK_THROUGH clears obstacles while moving.");
                // Seconds are shown only for enabled tiers, and only when they matter: in DIG
                // mode, or when break-through is Timed.
                if (entity.breakEnabled[i] && (entity.breakMode == BlockBreakingSpec.Mode.DIG || entity.breakTiming == BlockBreakingSpec.Timing.TIMED))
                    field("Tier " + (i + 1) + " seconds", entity.breakSeconds[i], value -> entity.breakSeconds[tier] = value,
                            "Breaking duration for this tier, from 0.05 to 3600 seconds. Timed Batch uses the longest duration of its current obstacles.");
            }
            // Passage rows use each Passage ordinal to index breakPassageEnabled and
            // breakPassageSeconds, so those arrays must match the enum's order and size.
            for (BlockBreakingSpec.Passage passage : BlockBreakingSpec.Passage.values()) {
                int index = passage.ordinal();
                toggle("Dig " + passage.label().toLowerCase(Locale.ROOT), entity.breakPassageEnabled[index], value -> entity.breakPassageEnabled[index] = value,
                        "Independent passage breaking permission. Open an allowed passage first. Modded passages use the corresponding wood or iron group; ordinary Block Level permissions do not override this choice.");
                if (entity.breakPassageEnabled[index] && (entity.breakMode == BlockBreakingSpec.Mode.DIG || entity.breakTiming == BlockBreakingSpec.Timing.TIMED))
                    field(passage.label() + " seconds", entity.breakPassageSeconds[index], value -> entity.breakPassageSeconds[index] = value,
                            "Time to break one passage, from 0.05 to 3600 seconds. A two-block door counts as one passage. Used by manual Dig and Timed Break-through.");
            }
            toggle("Swing when breaking", entity.breakSwing, value -> entity.breakSwing = value,
                    "On by default. Swing for every broken block or batch, including Instant breaking. Timed breaking also swings while waiting. Some custom renderers may not support this animation.");
        }
        // Tree clearing settings are independent of the block breaking mode.
        toggle("Clear trees", entity.clearTrees, value -> entity.clearTrees = value,
                "Off by default. Independently clear only a body-sized passage through tagged natural logs and leaves during travel toward a destination or enemy. Uses the actual moving body, including a mount. Wooden buildings and protected blocks are preserved; tree detection is conservative.");
        if (entity.clearTrees) {
            action("Tree clearing timing", entity.treeTiming.label(), () -> { entity.treeTiming = entity.treeTiming == BlockBreakingSpec.Timing.INSTANT ? BlockBreakingSpec.Timing.TIMED : BlockBreakingSpec.Timing.INSTANT; rebuild(); },
                    "Instant by default. Timed waits for Tree clearing seconds. Clearing continues even while the mob is stopped at a tree.");
            action("Tree clearing pattern", entity.treePattern.label(), () -> { entity.treePattern = entity.treePattern == BlockBreakingSpec.Pattern.BATCH ? BlockBreakingSpec.Pattern.SINGLE : BlockBreakingSpec.Pattern.BATCH; rebuild(); },
                    "Batch by default. Clear the nearby passage obstacles together, or select Single block to clear them one at a time. The destination and combat target are retained.");
            if (entity.treeTiming == BlockBreakingSpec.Timing.TIMED)
                field("Tree clearing seconds", entity.treeSeconds, value -> entity.treeSeconds = value,
                        "From 0.05 to 3600 seconds. Single block waits separately for each block; Batch waits once for its current group.");
            toggle("Drop tree blocks", entity.treeDrops, value -> entity.treeDrops = value,
                    "On by default. Cleared tree blocks drop their normal items. Off: clear them without drops. Does not change other block breaking.");
            toggle("Swing when clearing trees", entity.treeSwing, value -> entity.treeSwing = value,
                    "On by default. Swing when a tree block or batch is cleared and while waiting during Timed clearing. Some custom renderers may not show a hand swing.");
        }
        toggle("Fade near camera", entity.proximityFade, value -> entity.proximityFade = value,
                "On by default. Friendly units fade near your camera in normal player view, using HYW's distance and transparency settings. Disabled in RTS view and while riding this mount.");
        toggle("Spawn autonomous cavalry", entity.spawnAutonomousCavalry, value -> entity.spawnAutonomousCavalry = value,
                "Off by default. For a newly spawned mounted army pair, let the mount choose its own movement and combat independently of its rider. Enable on either the rider or mount. The RTS Autonomous Cavalry toggle can change it afterward. Does not affect player mount control or siege transports.");
        toggle("Mounted jumping", entity.mountedJump, value -> entity.mountedJump = value,
                "On by default. Let a player-controlled ground mount jump, even if its species has no native riding jump. Flying and swimming controls remain separate.");
        toggle("Unit control menu", entity.interactionMenu, value -> entity.interactionMenu = value,
                "On by default. Open Unit Control with an empty hand on an owned unit. Rideable mounts still board first; held-item interactions remain available. Set separately for the rider and mount.");
        toggle("Movement steering override", entity.movementSteeringOverride, value -> entity.movementSteeringOverride = value,
                "Off by default: keep the mob's original turning and inertia. On: command movement follows the path directly, brakes at the destination and turns the head and body toward travel. Some mod movement or animation systems may be incompatible and can cause crashes; leave Off for those mobs.");
        toggle("Suppress random flight", entity.suppressRandomFlight, value -> entity.suppressRandomFlight = value,
                "Off: allow supported original idle flight behavior. On: prevent autonomous wandering flight, including bats. Army commands and player riding still work. Combat movement has its own setting.");
        // The tame owner is offered only for a carrier: the mount being edited, or a rideable
        // unit.
        boolean carrier = editMount || draft.rideable;
        // DEFAULT counts as tamed here, so the toggle shows On until it is set to UNTAMED.
        boolean tame = entity.tameMode != EntityBehavior.TameMode.UNTAMED;
        cycle("Spawn strategy", entity.spawnStrategy.id(), Arrays.stream(CombatStance.values()).map(CombatStance::id).toList(), value -> entity.spawnStrategy = CombatStance.fromId(value));
        // Turning the toggle on stores TAMED, not DEFAULT.
        toggle("Spawn tamed", tame, value -> { entity.tameMode = value ? EntityBehavior.TameMode.TAMED : EntityBehavior.TameMode.UNTAMED; previewDirty = true; },
                "Default On for units and mounts. Applies to animals and mod mobs using supported taming APIs. Army ownership and selection work in either mode. Untamed mounts keep their native untamed behaviors unless AI Override suppresses them.");
        if (carrier && tame) cycle("Tame owner", entity.tameOwner.name(), Arrays.stream(EntityBehavior.TameOwner.values()).map(Enum::name).toList(),
                value -> entity.tameOwner = EntityBehavior.TameOwner.valueOf(value));
        toggle("Native owner teleport", entity.nativeOwnerTeleport, value -> entity.nativeOwnerTeleport = value,
                "Off by default: army pets do not independently follow or teleport to their tame owner. On: allow supported native owner-follow behavior while idle. Army orders take priority. Follow teleport below controls commanded Follow separately.");
        toggle("Keep awake", entity.keepAwake, value -> entity.keepAwake = value,
                "On by default. Wake supported sleeping or dormant mobs at spawn and prevent native sleep while idle. Off: allow the mob's own sleep behavior. Does not disable its attack animations. Some private native sleep implementations may be unsupported.");
        toggle("Allow idle healing", entity.allowIdleHealing, value -> entity.allowIdleHealing = value,
                "Off by default. Prevents this mob from naturally restoring health while it has no combat target. Healing potions, effects, spells and explicit health edits still work. Native implementations without a recognizable idle tick may retain their own healing.");
        toggle("Sunlight burning", entity.sunlightBurns, value -> entity.sunlightBurns = value,
                "Off by default. Prevents this soldier from burning because of daylight. Fire and lava still deal damage.");
        toggle("Conversion", entity.canConvert, value -> entity.canConvert = value,
                "Off by default. Prevents conversion into another entity type, including drowning and dimension conversions.");
        toggle("Converted victims join army", entity.convertedVictimsJoinArmy, value -> entity.convertedVictimsJoinArmy = value,
                "On by default. Victims transformed by this unit's attacks or infection inherit its army and alignment. Separate from summons and this unit's phase changes. Some mods with forced transformations may not expose a reliable source.");
        toggle("Mob griefing", entity.mobGriefing, value -> entity.mobGriefing = value,
                "Off by default. Disables block destruction and other supported terrain changes caused by this unit.");
        toggle("Combat strafing", entity.canStrafe, value -> entity.canStrafe = value,
                "Off by default: suppress native and added combat strafing while preserving attacks and weapon animations. On: use native strafing when available, otherwise provide safe strafing for supported ranged mobs. Independent of AI Override. Movement orders and mounted steering take priority.");
        toggle("Enable flight", entity.enableFlight, value -> entity.enableFlight = value,
                "Off by default. Add Flight travel mode and Flight Height controls even if this mob cannot normally fly. Select Flight in RTS to take off. Warning: some mobs with custom movement or animations may not work correctly.");
        toggle("Enable swimming", entity.enableSwimming, value -> entity.enableSwimming = value,
                "Off by default. Add Swimming travel mode and Swim Height controls even if this mob cannot normally swim. Disable compatible water-avoiding stroll goals and remove water path penalties while enabled; Off restores native behavior. Swimming requires water. Warning: some mobs with custom movement or animations may not work correctly.");
        toggle("Normal attacks", entity.normalAttacks, v -> entity.normalAttacks = v,
                "On by default. Allow this mob's original melee/ranged attacks. Off: configured projectile, potion, spell and special abilities remain independent. Cease Fire still stops offensive abilities.");
        toggle("Apply swimming speed multiplier", entity.swimmingSpeedMultiplierEnabled, v -> entity.swimmingSpeedMultiplierEnabled = v,
                "On by default. Apply the configured water speed multiplier; Off uses 1. Does not grant swimming.");
        field("Swimming speed multiplier", entity.swimmingSpeedMultiplier, value -> entity.swimmingSpeedMultiplier = value,
                "Water movement speed multiplier, 0.1 to 8; default 0.2. Applies to controlled swimming and surface travel. Does not grant swimming by itself.");
        toggle("Ranged positioning", entity.rangedPositioning, value -> entity.rangedPositioning = value,
                "Off by default. With AI Override Off, stop approaching a visible combat target at Ranged stop distance, then let the mob's original attack AI fire. For ranged mobs whose native AI is not recognized as ranged. Reapproach when the target moves away. Does not grant a new ranged attack or replace native attack animations. Compatible with Ranged retreat; Hold and movement orders keep priority.");
        field("Ranged stop distance", entity.rangedStopDistance, value -> entity.rangedStopDistance = value,
                "Distance to a combat target at which Ranged positioning stops forward movement. Default 8 blocks; range 1 to 128. Use a distance within this mob's original firing range. Applies only when Ranged positioning is On.");
        toggle("Ranged retreat", entity.rangedRetreat, value -> entity.rangedRetreat = value,
                "Off by default. On: supported moving ranged mobs retreat when an enemy is too close. Independent of AI Override. Hold, formation travel and rider steering take priority; attacks and weapon animations are preserved.");
        field("Retreat speed multiplier", entity.retreatSpeedMultiplier, value -> entity.retreatSpeedMultiplier = value,
                "Retreat movement speed relative to this mob's normal speed. Default 1.0; range 0.1 to 8. Applies only while retreating.");
        toggle("Summons follow summoner", entity.summonsFollowSummoner, value -> entity.summonsFollowSummoner = value,
                "On by default. Native and configured summons created by this unit follow it until given a command. Off: do not assign this automatic follow order. Iron's Spellbooks summons use the separate Magic Compat follow setting. Does not change ownership, phase transitions, or summon abilities themselves.");
        // Shown inverted: On means spawnNativeCompanions is false.
        toggle("Block native companions", !entity.spawnNativeCompanions, value -> entity.spawnNativeCompanions = !value,
                "Off by default. On: suppress optional extra mobs or riders created during native spawn finalization. Explicitly configured mounts and essential multipart bodies remain separate.");
        toggle("Block native summons", entity.blockNativeSummons, value -> entity.blockNativeSummons = value,
                "Off by default. On: block this mob's original helper summons while alive. Configured spells, summon abilities and phase replacements are separate.");
        toggle("Block native death spawns", entity.blockNativeDeathSpawns, value -> entity.blockNativeDeathSpawns = value,
                "Off by default. On: prevent extra mobs created by this mob's native death callbacks. Configured Death splitting and real phase replacements remain available.");
        field("Retreat start distance", entity.retreatStartDistance, value -> entity.retreatStartDistance = value,
                "Start retreating when the enemy is closer than this many blocks. -1 keeps the automatic/native distance; otherwise 1 to 128. Retreat stops farther away to avoid repeatedly changing direction.");
        toggle("Face target while retreating", entity.faceTargetWhileRetreating, value -> entity.faceTargetWhileRetreating = value,
                "Off by default. On: retreat backwards while facing the target. Attacks remain available in either mode, using the mob's normal attack cooldown and range.");
        toggle("Arrow volley / Attack Point", entity.arrowVolley, value -> entity.arrowVolley = value,
                "On by default: supported bows may use an arcing trajectory and Attack Point orders. Preserves compatible ammunition and enchantments. Off: keep ordinary target shots. Unknown weapon APIs require a compatible projectile adapter.");
        field("Volley spread", entity.volleySpread, value -> entity.volleySpread = value,
                "High and Attack Point arrow inaccuracy multiplier, 0 to 8. Default 1 matches HYW's High spread. 0 aims at the exact requested center; larger values spread the volley more widely. Applies to both automatic High shots and Attack Point. It does not change Direct shots.");
        field("Volley range multiplier", entity.volleyRangeMultiplier, value -> entity.volleyRangeMultiplier = value,
                "Maximum High/Attack Point range = normal firing reach times this value (0.1 to 8, default 1). Projectile physics and obstacles still limit feasible shots. Auto uses Direct on visible targets and High over obstructions when a clear arc exists. Independent of Combat Scan Range; increasing it does not discover distant targets automatically.");
        toggle("Use shield", entity.useShield, value -> entity.useShield = value,
                "On by default: supported humanoid mobs use HYW-style shield defense with partial damage reduction and block chance. Weapon drawing and native special item use take priority. Off: disable added shield use.");
        toggle("Slow while shielding", entity.shieldSlowdown, value -> entity.shieldSlowdown = value,
                "On by default: 90% movement speed while the shield is raised, matching HYW shield specialists. Off: keep full movement speed. Native bow/crossbow drawing keeps its separate slowdown; it does not stack with this shield setting.");
        field("Shield speed multiplier", entity.shieldSpeedMultiplier, value -> entity.shieldSpeedMultiplier = value,
                "Speed while shielding when Slow while shielding is On. Range 0 to 1, default 0.9: 90% normal movement speed. 1 keeps full speed; 0 stops movement. The original movement attribute is restored after lowering the shield.");
        toggle("Shield knockback protection", entity.shieldKnockbackResistance, value -> entity.shieldKnockbackResistance = value,
                "On by default. Fully resist attack knockback while actively blocking with a shield. Off: retain the mob's native knockback resistance, including HYW's own shield rule. Collision pushes are controlled separately.");
        toggle("Always target nearest", entity.alwaysTargetNearest, value -> entity.alwaysTargetNearest = value,
                "On by default. Automatic combat regularly chooses the nearest visible eligible enemy using shared, bounded scans. Explicit Attack orders keep their chosen target until completed.");
        field("Nearby target interval (seconds)", entity.nearbyTargetIntervalSeconds, value -> entity.nearbyTargetIntervalSeconds = value,
                "Delay between automatic nearest-target replacements, 0.1 to 120 seconds; default 2. Requires Always target nearest. A dead or invalid target is replaced immediately when the scan budget allows. Retaliate cannot replace a valid target or reset this timer while nearest is on. Explicit Attack retains its chosen target.");
        // Combat Scan Range is stored in the attributes map under this id, with no EntityDraft
        // field of its own.
        String scanId = "hyw_recruitment_manager:combat_scan_range";
        // The default comes from the probe's attribute value clamped to 0..128 when the mob is a
        // BaseCombatEntity, otherwise 16.0. Reset removes the override so that default applies.
        Mob scanMob = probe(entity); double scanDefault = scanMob instanceof BaseCombatEntity ? Math.max(0.0, Math.min(128.0, scanMob.m_21133_(Attributes.f_22277_))) : 16.0;
        resetField("Combat Scan Range", entity.attributes.getOrDefault(scanId, Double.toString(scanDefault)), value -> entity.attributes.put(scanId, value),
                I18n.m_118938_("attribute.hyw_recruitment_manager.combat_scan_range.description")
                        + "\n0 disables automatic target scans. Range: 0–128 blocks. Reset restores this mob's default: "
                        + scanDefault + " blocks.", () -> entity.attributes.remove(scanId));
        toggle("Combat movement", entity.allowCombatMovement, value -> entity.allowCombatMovement = value,
                "On (default): native combat AI may move while attacking, including random flight. Off: suppress autonomous combat travel while keeping attacks and animations. Army movement orders and rider controls still work.");
        // Stance options are offered only when the probe's renderer uses a humanoid or illager
        // model.
        if (supportsBowStance(entity)) action("Bow stance", entity.bowPoseMode.label(), () -> {
            BehaviorExtensions.BowPoseMode[] choices = BehaviorExtensions.BowPoseMode.values();
            // Cycles the BowPoseMode values in ordinal order with wrap-around.
            entity.bowPoseMode = choices[(entity.bowPoseMode.ordinal() + 1) % choices.length]; previewDirty = true; rebuild();
        }, "Off (default): keep native arm poses. Always: hold a bow aiming stance, even with empty hands. When targeting: use the stance while a living target is selected. Overrides other arm poses on supported humanoid models. Visual only; does not change weapons, AI or attacks.");
        if (supportsBowStance(entity) && entity.bowPoseMode != BehaviorExtensions.BowPoseMode.OFF) action("Bow weapon direction", entity.bowGrip.label(), () -> {
            entity.bowGrip = entity.bowGrip == BowGrip.NORMAL ? BowGrip.FORWARD : BowGrip.NORMAL; previewDirty = true; rebuild();
        }, "Normal preserves the item model grip. Forward pitches the main-hand item forward by 90 degrees during bow stance, so an upright weapon points along the aiming arm. Visual only; no equipment or attack changes.");
        // Shown only when NormalAttackSounds allows the probe mob.
        if (NormalAttackSounds.allowed(probe(entity)))
            action("Normal attack sound", entity.attackSound.enabled() ? "On / settings" : "Off / settings", () -> f_96541_.m_91152_(new AttackSoundScreen(this, entity.attackSound, v -> { entity.attackSound = v; previewDirty = true; })),
                    "Choose an optional sound for normal melee hits and native ranged attacks. Off and empty by default. Projectile and potion launch sounds are configured separately.");
        // The trident stance reuses the BowPoseMode values and the same cycling.
        if (supportsBowStance(entity)) action("Trident stance", entity.tridentPoseMode.label(), () -> {
            BehaviorExtensions.BowPoseMode[] choices = BehaviorExtensions.BowPoseMode.values();
            entity.tridentPoseMode = choices[(entity.tridentPoseMode.ordinal() + 1) % choices.length]; previewDirty = true; rebuild();
        }, "Off (default): keep native arm poses. Always: hold a trident throwing stance, even with empty hands. When targeting: use the stance while a living target is selected. Takes priority over Bow stance and other arm poses on supported humanoid models. Visual only; does not change weapons, AI or attacks.");
        if (supportsBowStance(entity) && entity.tridentPoseMode != BehaviorExtensions.BowPoseMode.OFF) action("Trident style", entity.tridentPoseStyle.label(),
                () -> { entity.tridentPoseStyle = entity.tridentPoseStyle == TridentPoseStyle.PLAYER ? TridentPoseStyle.DROWNED : TridentPoseStyle.PLAYER; previewDirty = true; rebuild(); },
                "Player: raised throwing arm. Drowned: forward overhand throwing arm. Held weapons face the throwing direction in either style.");
        toggle("Humanlike animations", entity.humanlikeAnimations, value -> { entity.humanlikeAnimations = value; previewDirty = true; },
                "Off by default. On: supported standard humanoid models use relaxed arms, normal walking and weapon swings instead of species-specific raised arms. Bow, crossbow, shield and Better Combat poses keep priority. Does not change AI, speed or damage. GeckoLib models keep their own animations.");
        toggle("Summoned units may despawn", entity.summonedUnitsDespawn, value -> entity.summonedUnitsDespawn = value,
                "Off by default: helpers summoned by this unit remain persistent. On: let those helpers use their native distance despawn and supported lifetime rules. Inherited through further summons. A boss phase replacement keeps the original unit persistence policy; ordinary deaths are unchanged.");
        toggle("Natural jockeys", entity.allowJockeys, value -> entity.allowJockeys = value,
                "Off by default. Prevents random riders or mounts created during natural spawn initialization. On: allow the mob's original jockey chance. Your configured mount is always preserved.");
        toggle("Keep water depth", entity.maintainWaterDepth, value -> entity.maintainWaterDepth = value,
                "On: aquatic units hold their commanded swimming depth while idle instead of sinking or drifting. Swimming orders and rider controls still work.");
        toggle("Death loot", entity.dropLoot, value -> entity.dropLoot = value,
                "Off by default. Prevents items, equipment and experience drops when this unit dies. On: allow its normal death drops, independently of HYW's equipment-drop config.");
        toggle("Show boss bar", entity.showBossBar, value -> entity.showBossBar = value,
                "Off by default. On: show this unit's native boss bar when available, or an army boss bar for an ordinary mob.");
        toggle("Boss music", entity.bossMusic, value -> entity.bossMusic = value,
                "Off by default. Allow this unit's supported boss music. Ordinary attack, voice and movement sounds are unchanged.");
        // A custom row, not built by toggle or action: it cycles SpawnMedium in ordinal order and
        // carries its own tooltip.
        rows.add(new Row("Spawn preference", y -> { Button control = button(entity.spawnMedium.name(), controlX(), y, controlWidth(), () -> { var values = EntityBehavior.SpawnMedium.values();
            entity.spawnMedium = values[(entity.spawnMedium.ordinal() + 1) % values.length]; rebuild(); });
            control.m_257544_(Tooltip.m_257550_(Component.m_237113_("DEFAULT uses normal placement. AIR tries 10 blocks above the summon point without crossing a roof. WATER tries nearby water. If the preferred location is unavailable, use safe ground placement. A rider's explicit preference applies to its mount too.")));
        }));
        field("Follow start", entity.followStartDistance, value -> entity.followStartDistance = value,
                "Blocks from the followed target before catching up. Default: 15. Stops within 5 blocks (or this distance if smaller). Range: 1–128.");
        toggle("Allow Follow teleport", entity.followTeleport, value -> entity.followTeleport = value,
                "On: commanded Follow may teleport to a safe, unoccupied position when far behind. Off: catch up by moving normally. Does not enable a tamed mob's independent owner teleport.");
        field("Follow teleport", entity.followTeleportDistance, value -> entity.followTeleportDistance = value,
                "Default: 25 blocks; must be at least the follow start distance. Like HYW, catch-up teleport is attempted between this distance and twice this distance, when a safe position is available. Range: up to 256.");
        // Mount attacks apply only to a carrier: the mount being edited, or a rideable unit.
        if (editMount || draft.rideable) toggle("Mount attacks", entity.mountAttacks, value -> entity.mountAttacks = value,
                "On: this mount may attack targets already within reach. Its rider still decides travel. Off: disables the mount's own attacks.");
        // The age cycle appears only for mobs that TemplateAppearance reports as age-capable.
        Mob probe = probe(entity); if (probe != null && TemplateAppearance.supportsAge(probe))
            cycle("Age", entity.age.name(), Arrays.stream(EntityBehavior.AgeMode.values()).map(Enum::name).toList(), value -> entity.age = EntityBehavior.AgeMode.valueOf(value));
        toggle("Mounted reach bonus", entity.mountedReachBonus, value -> entity.mountedReachBonus = value, "Apply a multiplier to this rider's attack reach while mounted. Base attack reach is in Attributes.");
        if (entity.mountedReachBonus) field("Reach multiplier", entity.mountedReachMultiplier, value -> entity.mountedReachMultiplier = value, "Default: 2.0. Multiplies the base attack reach while this unit is riding.");

        // Keep only the rows of the open category and give each one a reset arrow
        ArrayList<Row> all = new ArrayList<>(rows.subList(headerRows, rows.size()));
        // The generated setting rows are removed and re-added in filtered form, so the header rows
        // stay on top.
        rows.subList(headerRows, rows.size()).clear();
        for (Row row : all) {
            // The row label is the lookup key, so every label added above, including composed ones
            // such as the tier and passage labels, must be a key of SETTINGS, or building the tab
            // throws.
            BehaviorEditorLayout.Setting setting = BehaviorEditorLayout.SETTINGS.get(row.label());
            if (setting == null) throw new IllegalStateException("Behavior setting has no category: " + row.label());
            // Each kept row draws its original control and then a reset arrow at paneWidth - 30;
            // controlWidth shrinks by 24 while a category is open to make room for it.
            if (setting.section() == behaviorSection) rows.add(new Row(row.label(), y -> {
                row.widget().accept(y);
                button("↶", paneWidth - 30, y, 22, () -> { resetBehavior(entity, setting); previewDirty = true; rebuild(); })
                        .m_257544_(Tooltip.m_257550_(Component.m_237113_("Reset " + row.label() + " to default")));
            }, row.help()));
        }
    }

    // Copies the bound field (or array element) from a freshly created draft of the same type
    private static void resetBehavior(EntityDraft entity, BehaviorEditorLayout.Setting setting) {
        // "$scan" marks Combat Scan Range, which has no field, so reset removes its attribute
        // override instead.
        if (setting.field().equals("$scan")) {
            entity.attributes.remove("hyw_recruitment_manager:combat_scan_range");
            return;
        }
        try {
            // Finds the EntityDraft field named by the setting through reflection; the name must
            // match a declared field exactly.
            Field field = EntityDraft.class.getDeclaredField(setting.field());
            field.setAccessible(true);
            // The default is that field's value in a new EntityDraft of the same type, so the
            // defaults are the field initializers, not values from a saved spec.
            Object original = field.get(new EntityDraft(entity.type));
            // With an index, only that array element is copied into the entity's existing array;
            // without one, the whole field value is replaced.
            if (setting.index() >= 0) Array.set(field.get(entity), setting.index(),
                    Array.get(original, setting.index()));
            else field.set(entity, original);
        } catch (ReflectiveOperationException invalid) {
            // A missing field or a failed access becomes an IllegalStateException naming the bad
            // binding.
            throw new IllegalStateException("Invalid Behavior default binding: " + setting.field(), invalid);
        }
    }

    /**
     * Resets every setting in SETTINGS, creating one new default EntityDraft per setting.
     */
    private static void resetAllBehavior(EntityDraft entity) {
        BehaviorEditorLayout.SETTINGS.values().forEach(setting -> resetBehavior(entity, setting));
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Escape inside an open Behavior category returns to the category grid and consumes the
        // key; otherwise the key goes to the superclass.
        if (key == GLFW.GLFW_KEY_ESCAPE && tab == 5 && behaviorSection != null) {
            behaviorSection = null; rowPage = 0; rebuild(); return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    /**
     * The player seat is automatic by default; manual placement shows three coordinate fields.
     */
    private void playerSeatRows(EntityDraft entity) {
        action("Player seat", entity.playerAutomatic ? "Automatic" : "Manual", () -> { entity.playerAutomatic = !entity.playerAutomatic; previewDirty = true; rebuild(); });
        if (!entity.playerAutomatic) {
            field("Player X", entity.playerX, value -> { entity.playerX = value; previewDirty = true; });
            field("Player Y", entity.playerY, value -> { entity.playerY = value; previewDirty = true; });
            field("Player Z", entity.playerZ, value -> { entity.playerZ = value; previewDirty = true; });
        }
    }

    /**
     * Returns the mount only when editMount is set and a mount exists; otherwise the rider, so
     * editMount alone is never enough.
     */
    private EntityDraft target() { return editMount && draft.mount != null ? draft.mount : draft.unit; }
    /**
     * The Editing row exists only while a mount exists; switching returns to the first page.
     */
    private void targetRow() { if (draft.mount != null) action("Editing", editMount ? "Mount" : "Rider", () -> { editMount = !editMount; rowPage = 0; rebuild(); }); }
    /**
     * Controls start after a label column of paneWidth / 3, at most 100. Example: paneWidth 240
     * gives x = 90.
     */
    private int controlX() { return 10 + Math.min(100, paneWidth / 3); }
    /**
     * Example: paneWidth 240 gives 240 - 90 - 8 = 142, or 118 while a Behavior category reserves
     * room for the reset arrow.
     */
    private int controlWidth() { return paneWidth - controlX() - 8 - (tab == 5 && behaviorSection != null ? 24 : 0); }
    /**
     * Without a help text, the Row falls back to its label as help.
     */
    private void action(String label, String text, Runnable action) { rows.add(new Row(label, y -> button(text, controlX(), y, controlWidth(), action))); }
    private void action(String label, String text, Runnable action, String help) {
        rows.add(new Row(label, y -> button(text, controlX(), y, controlWidth(), action).m_257544_(Tooltip.m_257550_(Component.m_237113_(help))), help));
    }
    /**
     * The click sets the opposite of the state captured when the row was built, then rebuilds so
     * the label and captured state are current again.
     */
    private void toggle(String label, boolean state, Consumer<Boolean> setter, String help) { rows.add(new Row(label, y -> {
        Button control = button(state ? "On" : "Off", controlX(), y, controlWidth(), () -> { setter.accept(!state); previewDirty = true; rebuild(); });
        control.m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));
    }, help)); }

    /**
     * Adds an AI override toggle; mount rows get one extra help sentence.
     */
    private void aiOverride(String label, EntityDraft entity, boolean mount) {
        toggle(label, entity.aiOverride, value -> entity.aiOverride = value,
                "Off (default): keeps the mob's own combat goals, weapon animations and special attacks. Army commands still control movement and targets.\n"
                        + "On: replaces combat behavior with generic army attacks; useful for passive mobs. Native bow drawing, strafing and special combat behavior may be lost."
                        + (mount ? "\nThis setting affects the mount independently. Its rider still controls travel in either mode." : ""));
    }

    /**
     * Creates an unsaved copy of this level as the next level of its family.
     */
    private void nextLevel() {
        try {
            UnitTemplate current = draft.build();
            // The current id must already be a saved template; a new draft cannot branch a family.
            if (catalog.templates().stream().noneMatch(template -> template.id().equals(current.id()))) {
                message = "Save this level before creating the next one."; return;
            }
            // The next level is one above the highest saved level in this family. Example: saved
            // levels 1, 2 and 4 give 5.
            int next = catalog.templates().stream().filter(template -> template.familyId().equals(current.familyId()))
                    .mapToInt(UnitTemplate::level).max().orElse(current.level()) + 1;
            // Levels above 512 are refused and the draft is left as it is.
            if (next > 512) { message = "This family already has the maximum level."; return; }
            Draft copy = new Draft(current); copy.id = newId(); copy.source = null; copy.level = Integer.toString(next);
            // Strips a trailing " Level N" in any letter case before appending the new number.
            // Example: "Archer level 2" becomes "Archer Level 3".
            copy.name = current.name().replaceFirst(" (?i:level) \\d+$", "") + " Level " + next;
            draft = copy; message = "New level copied. Adjust its mob, equipment, attributes and costs, then Save."; changed();
        } catch (RuntimeException invalid) { message = invalid.getMessage(); }
    }

    /**
     * Uses the label as its own help text.
     */
    private void field(String label, String value, Consumer<String> setter) {
        field(label, value, setter, label);
    }

    /**
     * Text field row; its setter runs on every text change and does not rebuild, so the widget
     * keeps its text while typing.
     */
    private void field(String label, String value, Consumer<String> setter, String help) { rows.add(new Row(label, y -> {
        EditBox edit = m_142416_(new EditBox(f_96547_, controlX(), y, controlWidth(), 20, Component.m_237113_(label)));
        // m_94199_ gets 160 and the stored value is set before the m_94151_ lambda is attached.
        // That lambda gets the text v and applies the setter through undo.edit.
        edit.m_94199_(160); edit.m_94144_(value); edit.m_94151_(v -> undo.edit(this, () -> setter.accept(v)));
        edit.m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));
    }, help)); }

    /**
     * Like field, plus a reset arrow that runs the reset action, marks the preview dirty and
     * rebuilds.
     */
    private void resetField(String label, String value, Consumer<String> setter, String help, Runnable reset) { rows.add(new Row(label, y -> {
        // Outside the Behavior tab the box is 24 narrower so that the arrow fits at its right end;
        // the Behavior tab has its own arrow column.
        EditBox edit = m_142416_(new EditBox(f_96547_, controlX(), y, Math.max(20, controlWidth() - (tab == 5 ? 0 : 24)), 20, Component.m_237113_(label)));
        edit.m_94199_(160); edit.m_94144_(value); edit.m_94151_(v -> undo.edit(this, () -> setter.accept(v))); edit.m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));
        // The Behavior tab gets no arrow here, because buildBehaviorRows adds its own per-setting
        // arrow.
        if (tab != 5) button("↶", controlX() + controlWidth() - 22, y, 22, () -> { reset.run(); previewDirty = true; rebuild(); })
                .m_257544_(Tooltip.m_257550_(Component.m_237113_("Reset " + label + " to the mob's default (remove override)")));
    }, help)); }

    /**
     * True for attributes where -1 means no override; build drops those values.
     */
    private static boolean optionalCombatAttribute(String id) {
        return EntitySpec.nativeDefaultAttribute(id);
    }

    /**
     * Cycles to the next value with wrap-around. A current value missing from the list has indexOf
     * -1, so the first value is chosen.
     */
    private void cycle(String label, String current, List<String> values, Consumer<String> setter) {
        action(label, current, () -> {
            setter.accept(values.get((values.indexOf(current) + 1) % values.size())); previewDirty = true; rebuild();
        });
    }

    /**
     * Creates, registers and returns a button at least 20 wide and 20 high, with its label as its
     * tooltip.
     */
    private Button button(String label, int x, int y, int width, Runnable action) {
        Button button = Button.m_253074_(Component.m_237113_(label), ignored -> {
            // Only a button labelled exactly Undo runs its action directly; every other click is
            // passed to undo.edit, so edits made by button actions go through the undo tracker.
            if (label.equals("Undo")) action.run();
            else undo.edit(this, action);
        }).m_252987_(x, y, Math.max(20, width), 20).m_253136_();
        button.m_257544_(Tooltip.m_257550_(Component.m_237113_(label)));
        return m_142416_(button);
    }

    /**
     * The picker lists the recruitment candidates, and its preview swaps in default specs for the
     * slot being edited.
     */
    private void mob(String label, EntityDraft entity) {
        action(label, entity.type, () -> {
            List<ListPickerScreen.Choice> choices = new ArrayList<>();
            for (EntityRegistryCatalog.EntityEntry entry : registries.recruitmentCandidates())
                choices.add(new ListPickerScreen.Choice(entry.id().toString(), I18n.m_118938_(entry.descriptionId())));
            f_96541_.m_91152_(new ListPickerScreen(this, "Choose " + label, choices, id -> {
                // A new type makes type-specific data meaningless, so skin, sounds, attribute
                // overrides, equipment tier, age and the body and saddle items with their
                // enchantments are reset.
                entity.type = id; entity.skin = SkinSpec.DEFAULT; entity.sounds = SoundOverridesSpec.DEFAULT; entity.attributes.clear(); entity.equipmentTier = 0; entity.age = EntityBehavior.AgeMode.DEFAULT;
                entity.equipment.remove("body"); entity.equipment.remove("saddle");
                entity.enchantments.remove("body"); entity.enchantments.remove("saddle"); previewDirty = true;
            }, id -> {
                // The preview template keeps everything else and puts EntitySpec defaults for the
                // picked id into the unit or mount slot, depending on which EntityDraft is being
                // edited.
                UnitTemplate current = draft.previewTemplate();
                EntitySpec replacement = EntitySpec.defaults(id);
                return TemplatePreview.create(new UnitTemplate(current.id(), current.name(), current.category(), current.faction(),
                        entity == draft.unit ? replacement : current.unit(), entity == draft.unit ? current.mount() : replacement, current.seat(), current.costs(),
                        current.xpCost(), current.timeSeconds(), current.rank(), current.source()));
            }));
        });
    }

    private void pickItem(String title, Consumer<String> selected) {
        // Offers every registered item; title is the slot name, and no item is preselected.
        List<ListPickerScreen.Choice> items = registries.items().values().stream().map(item -> new ListPickerScreen.Choice(item.id().toString(), I18n.m_118938_(item.descriptionId()))).toList();
        f_96541_.m_91152_(new ItemPickerScreen(this, title, items, null, selected, true));
    }

    private void pickAmmunition(EntityDraft entity) {
        List<ListPickerScreen.Choice> items = registries.items().values().stream().map(item -> new ListPickerScreen.Choice(item.id().toString(), I18n.m_118938_(item.descriptionId()))).toList();
        // The current ammunition is preselected and the chosen id replaces it.
        f_96541_.m_91152_(new ItemPickerScreen(this, "Choose projectile ammunition", items, entity.projectileAmmo, id -> { entity.projectileAmmo = id; previewDirty = true; }, true));
    }

    /**
     * Stores the chosen faction id directly; the label is refreshed on the next rebuild.
     */
    private void chooseFaction() {
        f_96541_.m_91152_(new ListPickerScreen(this, "Choose faction", catalog.factions().stream()
                .map(faction -> new ListPickerScreen.Choice(faction.id(), I18n.m_118938_(faction.name())))
                .toList(), id -> draft.faction = id));
    }

    private void chooseTemplates(boolean nativeImport) {
        // Edit HYW lists the catalog's imports; Saved units lists saved templates.
        List<UnitTemplate> templates = nativeImport ? catalog.imports() : catalog.templates();
        if (!nativeImport) { f_96541_.m_91152_(new SavedUnitPickerScreen(this, templates, id -> loadTemplate(templates, id, false))); return; }
        f_96541_.m_91152_(new SavedUnitPickerScreen(this, "Edit HYW unit level", templates, null, id -> loadTemplate(templates, id, true)));
    }

    /**
     * Loads a template into a new draft and resets tab and page; it does not call rebuild itself.
     */
    private void loadTemplate(List<UnitTemplate> templates, String id, boolean nativeImport) {
        // The id must be in the given list, or orElseThrow throws.
        UnitTemplate chosen = templates.stream().filter(t -> t.id().equals(id)).findFirst().orElseThrow();
        // A saved template with the same id wins over the import, so a native level that was
        // already edited opens with its saved settings.
        chosen = catalog.templates().stream().filter(t -> t.id().equals(id)).findFirst().orElse(chosen);
        draft = new Draft(chosen); tab = 0; rowPage = 0; previewDirty = true; message = nativeImport ? "Editing this HYW level." : "Unit loaded.";
    }

    /**
     * Falls back to the raw id when the faction is not in the catalog.
     */
    private String factionLabel(String id) {
        return catalog.factions().stream().filter(faction -> faction.id().equals(id)).map(faction -> I18n.m_118938_(faction.name())).findFirst().orElse(id);
    }

    private String shortItem(String id) {
        // This id gets a fixed name; every other id uses the display name of the stack from
        // ItemIconGrid.
        if (id.equals("hundred_years_war:any_log")) return "Any log";
        return ItemIconGrid.stack(id).m_41786_().getString();
    }

    /**
     * Validates the draft, then asks for the template purposes before sending.
     */
    private void save() {
        if (!catalog.mayEdit() || pending) return;
        try {
            // A trial build catches parse errors before the purpose screen opens; the message
            // starts with "Not saved:".
            draft.build();
            f_96541_.m_91152_(new SavePurposeScreen(this, draft.purposes, draft.source != null, values -> {
                // Confirmed purposes replace the draft's set, and the draft is built again for
                // sending, so edits made in between are included.
                draft.purposes.clear(); draft.purposes.addAll(values);
                send(() -> EditorNetwork.save(catalog.revision(), draft.build()));
            }));
        } catch (RuntimeException invalid) { message = "Not saved: " + invalid.getMessage(); rebuild(); }
    }

    /**
     * Runs a network operation unless read-only or already pending.
     */
    private void send(Runnable operation) {
        if (!catalog.mayEdit() || pending) return;
        // pending is set only when the operation returns normally; an exception leaves it false
        // and shows the message.
        try { operation.run(); pending = true; message = "Validating on server…"; }
        catch (RuntimeException invalid) { pending = false; message = "Not saved: " + invalid.getMessage(); }
        rebuild();
    }

    /**
     * Refreshes state outside rebuild: m_94120_ on every EditBox, the undo button flag, and the
     * preview when previewDirty is set.
     */
    @Override
    public void m_86600_() {
        for (GuiEventListener child : m_6702_()) if (child instanceof EditBox field) field.m_94120_();
        // Keeps Undo in step with edit-box changes, which do not rebuild.
        if (undoButton != null) undoButton.f_93623_ = undo.available();
        if (previewDirty && f_96541_.f_91073_ != null) {
            previewDirty = false;
            try {
                // The rider preview applies only on the Seat tab: the player when previewPlayer is
                // set, otherwise previewMob. The selected transport seat is passed as well.
                preview = TemplatePreview.create(draft.previewTemplate(), tab == 3 && previewPlayer, tab == 3 && !previewPlayer ? previewMob : null, transportSeat);
                previewError = "";
            } catch (RuntimeException invalid) {
                preview = null;
                // getMessage may be null, and then a generic text is shown.
                previewError = "Preview: " + Objects.toString(invalid.getMessage(), "Invalid mob or settings");
            }
        }
    }

    /**
     * Wheel movement over the row area of the left pane turns the page instead of scrolling
     * anything else.
     */
    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (x < paneWidth && y >= rowsStart && y < f_96544_ - 58) {
            // The last page index; with no rows, (0 - 1) / visibleRows truncates to 0. Example: 23
            // rows at 5 per page give 4.
            int max = Math.max(0, (rows.size() - 1) / visibleRows);
            // A negative delta moves to the next page and any other delta to the previous one,
            // clamped to 0..max.
            rowPage = Math.max(0, Math.min(max, rowPage + (delta < 0 ? 1 : -1)));
            rebuild(); return true;
        }
        return super.m_6050_(x, y, delta);
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean m_7043_() { return false; }

    /**
     * Draws the two pane backgrounds, header, row labels, preview and status, then the widgets,
     * then hover help over the label column.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        // The left pane and the preview pane are filled with separate colours, starting 12 above
        // rowsStart.
        graphics.m_280509_(5, rowsStart - 12, paneWidth, f_96544_ - 62, 0xFF171D25);
        graphics.m_280509_(paneWidth + 5, rowsStart - 12, f_96543_ - 5, f_96544_ - 62, 0xFF212830);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 9, 0xFFE5BC);
        graphics.m_280056_(f_96547_, catalog.mayEdit() ? "Shared faction library" : "Read only · OP 2 required to edit", 9, rowsStart - 12, 0xC4CBD3, false);
        // Each label goes through m_92834_ with controlX() - 16 and is drawn 24 apart, matching
        // the rows created by rebuild.
        for (int i = 0; i < labels.size(); i++) graphics.m_280056_(f_96547_, f_96547_.m_92834_(labels.get(i), controlX() - 16), 10, rowsStart + i * 24 + 6, 0xD6DCE5, false);
        try {
            // Some mob renderers throw while drawing; the preview is then dropped and an error is
            // shown, so later frames do not keep failing.
            TemplatePreview.draw(graphics, preview, paneWidth + 6, rowsStart + 1, f_96543_ - paneWidth - 12,
                    Math.max(20, f_96544_ - rowsStart - 66), mouseX, mouseY, 28);
        } catch (RuntimeException rendererFailure) { preview = null; previewError = "This mob renderer does not support previews."; }
        // The status line shows previewError when present, otherwise message, in different
        // colours.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(previewError.isEmpty() ? message : previewError, f_96543_ - 22), 10,
                f_96544_ - 67, previewError.isEmpty() ? 0xB6C9D5 : 0xFF9B8C, false);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        // Hover help uses the same geometry as rebuild: the visible row index plus rowPage *
        // visibleRows gives the index into rows.
        if (mouseX >= 8 && mouseX < controlX() - 2 && mouseY >= rowsStart && mouseY < rowsStart + labels.size() * 24) {
            int index = rowPage * visibleRows + (mouseY - rowsStart) / 24;
            if (index < rows.size()) graphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(rows.get(index).help), Math.max(120, f_96543_ / 2)), mouseX, mouseY);
        }
    }

    /**
     * One editor row: a label, a widget factory that creates the controls at a given y, and hover
     * help.
     */
    private record Row(String label, Consumer<Integer> widget, String help) {
        /**
         * Without help, the label itself serves as help.
         */
        Row(String label, Consumer<Integer> widget) { this(label, widget, label); }
    }

    /**
     * A random UUID under the mod namespace, so new and copied templates never reuse an id.
     */
    private static String newId() { return "hyw_recruitment_manager:unit_" + UUID.randomUUID(); }

    /**
     * Editable form of one EntitySpec, for the rider or the mount. Numbers are kept as strings so
     * partial text can be typed, and they are parsed only in build.
     */
    private static final class EntityDraft {
        boolean proximityFade = true;
        boolean mountedJump = true, interactionMenu = true;
        boolean fallDamage = true;
        boolean supplyDependent = true;
        final List<SpawnEffect> effects = new ArrayList<>();
        boolean safeFallPathfinding = true, unsafePathFallback = false;
        String maxPathDrop = "0";
        /**
         * type is the registry id of the mob, and probe and the pickers read it; scale "1" and
         * projectileDamage "-1" are the native values.
         */
        String type, scale = "1", projectileDamage = "-1", projectileAmmo = "";
        boolean defaultEquipment = true, aiOverride = false;
        int equipmentTier;
        boolean sunlightBurns, canConvert, mobGriefing, canStrafe;
        boolean mountAttacks = true;
        boolean mountedReachBonus;
        boolean playerAutomatic = true;
        boolean dropLoot;
        boolean showBossBar;
        boolean allowCombatMovement = true, allowJockeys, maintainWaterDepth = true;
        /**
         * These initial values are also the defaults that resetBehavior copies from a new
         * EntityDraft, so changing one here changes what the reset arrows restore.
         */
        boolean unpushable, hideArmor, alwaysTargetNearest = true, bossMusic, enableFlight, enableSwimming, rangedPositioning, convertedVictimsJoinArmy = true, faceTargetWhileRetreating = true, normalAttacks = true, swimmingSpeedMultiplierEnabled = true, spawnAutonomousCavalry = false, allowIdleHealing, keepAwake = true, spawnNativeCompanions = true, blockNativeSummons, blockNativeDeathSpawns, rangedRetreat, useShield = true, arrowVolley = true, betterCombat = true, humanlikeAnimations, movementSteeringOverride, followTeleport = true, suppressRandomFlight, nativeOwnerTeleport, hywPathfinding = true, openDoors = true, retaliate = true, breakSwing = true, mobAutomatic = true, breakDrops = true, breakRetaliate = true, breakAutomatic = false, floatOnWater = true, seeThroughWalls, openFenceGates = true, openTrapdoors = true, walkRunEnabled = true, summonsFollowSummoner = true, customRunEnabled, useHywTargetBlacklist, combatMovementSpeed, preventHomeTeleport = true, automaticAirUnload = true, preventRandomTeleport, normalMobRelations = true, openIronDoors, openIronTrapdoors, siegeScaledUnload = true, hideSiegePassengers, shieldSlowdown = true, shieldKnockbackResistance = true, hostileAttacksMonsters = true, summonedUnitsDespawn;
        String swimmingSpeedMultiplier = "0.2", retreatStartDistance = "-1", retreatSpeedMultiplier = "1.0", rangedStopDistance = "8", customRunMultiplier = "1.5";
        BehaviorExtensions.BowPoseMode bowPoseMode = BehaviorExtensions.BowPoseMode.OFF;
        BehaviorExtensions.BowPoseMode tridentPoseMode = BehaviorExtensions.BowPoseMode.OFF;
        BetterCombatPresetSpec combatPreset = BetterCombatPresetSpec.DEFAULT;
        TridentPoseStyle tridentPoseStyle = TridentPoseStyle.PLAYER;
        AttackSoundSpec attackSound = AttackSoundSpec.DEFAULT;
        BowGrip bowGrip = BowGrip.NORMAL;
        /**
         * Text defaults for numeric behavior settings; transportCapacity "1" is one of the two
         * values that follow the unit category.
         */
        String nearbyTargetIntervalSeconds = "2", shieldSpeedMultiplier = "0.9", volleyRangeMultiplier = "1", volleySpread = "1", siegeUnloadScaleExponent = "1", transportCapacity = "1";
        List<SeatDraft> transportSeats = new ArrayList<>();
        EntityBehavior.PushScope pushScope = EntityBehavior.PushScope.ENEMIES;
        CombatStance spawnStrategy = CombatStance.FREE_FIGHT;
        BlockBreakingSpec.Mode breakMode = BlockBreakingSpec.Mode.OFF;
        /**
         * Only the first of the five tiers is enabled by default; the index order matches the tier
         * labels in buildBehaviorRows.
         */
        boolean[] breakEnabled = {true, false, false, false, false};
        String[] breakSeconds = {"1", "3", "5", "10", "20"};
        BlockBreakingSpec.Timing breakTiming = BlockBreakingSpec.Timing.INSTANT;
        BlockBreakingSpec.Pattern breakPattern = BlockBreakingSpec.Pattern.BATCH;
        boolean clearTrees, treeDrops = true, treeSwing = true;
        BlockBreakingSpec.Timing treeTiming = BlockBreakingSpec.Timing.INSTANT;
        BlockBreakingSpec.Pattern treePattern = BlockBreakingSpec.Pattern.BATCH;
        String treeSeconds = "1";
        /**
         * Six passage permissions, in Passage ordinal order, with seconds taken from
         * BlockBreakingSpec.DEFAULT.
         */
        boolean[] breakPassageEnabled = {true, false, true, false, true, false};
        String[] breakPassageSeconds = BlockBreakingSpec.DEFAULT.passages().stream().map(tier -> Double.toString(tier.seconds())).toArray(String[]::new);
        String mobX = "0", mobY = "1", mobZ = "0";
        EntityBehavior.TameMode tameMode = EntityBehavior.TameMode.DEFAULT;
        EntityBehavior.TameOwner tameOwner = EntityBehavior.TameOwner.RIDER;
        String mountedReachMultiplier = "2.0", playerX = "0", playerY = "1", playerZ = "0";
        String followStartDistance = "15", followTeleportDistance = "25";
        EntityBehavior.SpawnMedium spawnMedium = EntityBehavior.SpawnMedium.DEFAULT;
        EntityBehavior.AgeMode age = EntityBehavior.AgeMode.DEFAULT;
        /**
         * Cached instance for capability checks, filled by probe() and never part of the built
         * spec.
         */
        Mob probe;
        /**
         * Insertion-ordered maps keyed by slot or attribute id; the unbreakable map has entries
         * only for slots that were toggled or loaded.
         */
        final Map<String, String> equipment = new LinkedHashMap<>();
        final Map<String, String> attributes = new LinkedHashMap<>();
        final Map<String, Map<String, Integer>> enchantments = new LinkedHashMap<>();
        final Map<String, Boolean> unbreakableEquipment = new LinkedHashMap<>();
        MageSpec mage = MageSpec.DEFAULT;
        AbilitySpec abilities = AbilitySpec.DEFAULT;
        SkillSpec skills = SkillSpec.DEFAULT;
        CombatFeaturesSpec features = CombatFeaturesSpec.DEFAULT;
        RandomSpawnSpec randomSpawn = RandomSpawnSpec.DEFAULT;
        LoadoutSpec loadouts = LoadoutSpec.DEFAULT;
        SkinSpec skin = SkinSpec.DEFAULT;
        LevelProgressionSpec progression = LevelProgressionSpec.DEFAULT;
        SoundOverridesSpec sounds = SoundOverridesSpec.DEFAULT;

        /**
         * Starts from defaults for the given type.
         */
        EntityDraft(String type) { this.type = type; }
        /**
         * Copies every value of a saved spec into editable form, converting numbers to text with
         * Double or Integer toString.
         */
        EntityDraft(EntitySpec spec) {
            this(spec.entityType());
            scale = Double.toString(spec.scale()); defaultEquipment = spec.defaultEquipment(); equipmentTier = spec.equipmentTier(); aiOverride = spec.aiOverride();
            projectileDamage = Double.toString(spec.projectileDamage());
            equipment.putAll(spec.equipment());
            spec.attributes().forEach((key, value) -> attributes.put(key, value.toString()));
            effects.addAll(spec.effects());
            projectileAmmo = spec.projectileAmmo();
            mage = spec.mage(); abilities = spec.abilities(); skills = spec.skills(); features = spec.features();
            randomSpawn = spec.randomSpawn(); loadouts = spec.loadouts(); skin = spec.skin(); progression = spec.progression(); sounds = spec.sounds();
            fallDamage = spec.behavior().fallDamage();
            supplyDependent = spec.behavior().supplyDependent();
            var behavior = spec.behavior();
            sunlightBurns = behavior.sunlightBurns();
            canConvert = behavior.canConvert(); mobGriefing = behavior.mobGriefing(); canStrafe = behavior.canStrafe(); mountAttacks = behavior.mountAttacks(); age = behavior.age();
            mountedReachBonus = behavior.mountedReachBonus(); mountedReachMultiplier = Double.toString(behavior.mountedReachMultiplier());
            playerAutomatic = behavior.playerSeat().automatic(); playerX = Double.toString(behavior.playerSeat().x()); playerY = Double.toString(behavior.playerSeat().y()); playerZ = Double.toString(behavior.playerSeat().z());
            dropLoot = behavior.dropLoot();
            showBossBar = behavior.showBossBar(); allowCombatMovement = behavior.allowCombatMovement(); allowJockeys = behavior.allowJockeys(); maintainWaterDepth = behavior.maintainWaterDepth(); unpushable = behavior.unpushable(); hideArmor = behavior.hideArmor(); alwaysTargetNearest = behavior.alwaysTargetNearest(); bossMusic = behavior.bossMusic(); spawnMedium = behavior.spawnMedium();
            followStartDistance = Double.toString(behavior.followStartDistance()); followTeleportDistance = Double.toString(behavior.followTeleportDistance()); movementSteeringOverride = behavior.movementSteeringOverride(); followTeleport = behavior.followTeleport(); suppressRandomFlight = behavior.suppressRandomFlight(); nativeOwnerTeleport = behavior.nativeOwnerTeleport();
            transportCapacity = Integer.toString(behavior.transport().capacity());
            // Copied into an ArrayList because transportRows appends new seats to this list.
            transportSeats = behavior.transport().seats().stream().map(SeatDraft::new).collect(Collectors.toCollection(ArrayList::new));
            floatOnWater = behavior.floatOnWater(); seeThroughWalls = behavior.seeThroughWalls(); openFenceGates = behavior.openFenceGates(); openTrapdoors = behavior.openTrapdoors(); combatMovementSpeed = behavior.combatMovementSpeed(); preventHomeTeleport = behavior.preventHomeTeleport(); unsafePathFallback = behavior.unsafePathFallback(); safeFallPathfinding = behavior.safeFallPathfinding(); maxPathDrop = Integer.toString(behavior.maxPathDrop()); proximityFade = behavior.proximityFade(); mountedJump = behavior.mountedJump(); interactionMenu = behavior.interactionMenu(); preventRandomTeleport = behavior.preventRandomTeleport(); normalMobRelations = behavior.normalMobRelations();
            enableFlight = behavior.extensions().enableFlight(); enableSwimming = behavior.extensions().enableSwimming(); convertedVictimsJoinArmy = behavior.extensions().convertedVictimsJoinArmy(); faceTargetWhileRetreating = behavior.extensions().faceTargetWhileRetreating(); nearbyTargetIntervalSeconds = Double.toString(behavior.extensions().nearbyTargetIntervalSeconds());
            spawnAutonomousCavalry = behavior.extensions().spawnAutonomousCavalry(); normalAttacks = behavior.extensions().normalAttacks(); swimmingSpeedMultiplierEnabled = behavior.extensions().swimmingSpeedMultiplierEnabled(); retreatSpeedMultiplier = Double.toString(behavior.extensions().retreatSpeedMultiplier()); spawnNativeCompanions = behavior.extensions().spawnNativeCompanions(); blockNativeSummons = behavior.extensions().blockNativeSummons(); blockNativeDeathSpawns = behavior.extensions().blockNativeDeathSpawns();
            swimmingSpeedMultiplier = Double.toString(behavior.extensions().swimmingSpeedMultiplier()); retreatStartDistance = Double.toString(behavior.extensions().retreatStartDistance()); rangedPositioning = behavior.extensions().rangedPositioning(); rangedStopDistance = Double.toString(behavior.extensions().rangedStopDistance()); rangedRetreat = behavior.extensions().rangedRetreat(); useShield = behavior.extensions().useShield(); arrowVolley = behavior.extensions().arrowVolley(); betterCombat = behavior.extensions().betterCombat(); humanlikeAnimations = behavior.extensions().humanlikeAnimations(); bowPoseMode = behavior.extensions().bowPoseMode(); tridentPoseMode = behavior.extensions().tridentPoseMode(); combatPreset = behavior.extensions().combatPreset(); tridentPoseStyle = behavior.extensions().tridentPoseStyle(); attackSound = behavior.extensions().attackSound(); bowGrip = behavior.extensions().bowGrip(); walkRunEnabled = behavior.extensions().walkRunEnabled(); customRunEnabled = behavior.extensions().customRunEnabled(); customRunMultiplier = Double.toString(behavior.extensions().customRunMultiplier()); summonsFollowSummoner = behavior.extensions().summonsFollowSummoner(); useHywTargetBlacklist = behavior.extensions().useHywTargetBlacklist(); allowIdleHealing = behavior.extensions().allowIdleHealing(); keepAwake = behavior.extensions().keepAwake(); shieldSlowdown = behavior.extensions().shieldSlowdown(); shieldSpeedMultiplier = Double.toString(behavior.extensions().shieldSpeedMultiplier()); shieldKnockbackResistance = behavior.extensions().shieldKnockbackResistance(); volleyRangeMultiplier = Double.toString(behavior.extensions().volleyRangeMultiplier()); volleySpread = Double.toString(behavior.extensions().volleySpread()); hostileAttacksMonsters = behavior.extensions().hostileAttacksMonsters(); summonedUnitsDespawn = behavior.extensions().summonedUnitsDespawn();
            openIronDoors = behavior.openIronDoors(); openIronTrapdoors = behavior.openIronTrapdoors(); automaticAirUnload = behavior.extensions().automaticAirUnload(); siegeScaledUnload = behavior.siegeScaledUnload(); siegeUnloadScaleExponent = Double.toString(behavior.siegeUnloadScaleExponent()); hideSiegePassengers = behavior.hideSiegePassengers();
            unbreakableEquipment.putAll(spec.unbreakableEquipment());
            hywPathfinding = behavior.hywPathfinding(); openDoors = behavior.openDoors(); retaliate = behavior.retaliate(); pushScope = behavior.pushScope();
            breakMode = behavior.blockBreaking().mode(); breakSwing = behavior.blockBreaking().swing(); breakDrops = behavior.blockBreaking().dropBlocks(); breakRetaliate = behavior.blockBreaking().retaliate(); breakAutomatic = behavior.blockBreaking().automatic(); spawnStrategy = behavior.extensions().spawnStrategy();
            // Reads exactly five tiers and six passages by index, so a spec with fewer entries
            // throws here.
            for (int i = 0; i < 5; i++) { breakEnabled[i] = behavior.blockBreaking().tiers().get(i).enabled(); breakSeconds[i] = Double.toString(behavior.blockBreaking().tiers().get(i).seconds()); }
            breakTiming = behavior.blockBreaking().timing(); breakPattern = behavior.blockBreaking().pattern();
            TreeClearingSpec trees = behavior.blockBreaking().trees(); clearTrees = trees.enabled(); treeTiming = trees.timing(); treePattern = trees.pattern(); treeSeconds = Double.toString(trees.seconds()); treeDrops = trees.dropBlocks(); treeSwing = trees.swing();
            for (int i = 0; i < 6; i++) { breakPassageEnabled[i] = behavior.blockBreaking().passages().get(i).enabled(); breakPassageSeconds[i] = Double.toString(behavior.blockBreaking().passages().get(i).seconds()); }
            mobAutomatic = behavior.mobSeat().automatic(); mobX = Double.toString(behavior.mobSeat().x()); mobY = Double.toString(behavior.mobSeat().y()); mobZ = Double.toString(behavior.mobSeat().z());
            tameMode = behavior.tameMode(); tameOwner = behavior.tameOwner();
            enchantments.putAll(spec.enchantments());
        }
        /**
         * Parses every text field into an EntitySpec; the first bad number throws
         * NumberFormatException, which callers catch as RuntimeException.
         */
        EntitySpec build() {
            LinkedHashMap<String, Double> values = new LinkedHashMap<>();
            attributes.forEach((key, value) -> {
                // Override values are parsed in insertion order; an unparsable value throws before
                // anything is built.
                double number = Double.parseDouble(value);
                // -1 on an optional combat attribute means "no override"
                if (!optionalCombatAttribute(key) || number != -1.0) values.put(key, number);
            });
            // Nested specs are built in one expression, so any parse failure leaves nothing
            // half-built.
            var behavior = new EntityBehavior(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age,
                    mountedReachBonus, Double.parseDouble(mountedReachMultiplier),
                    playerAutomatic ? SeatSpec.AUTO : SeatSpec.manual(Double.parseDouble(playerX), Double.parseDouble(playerY), Double.parseDouble(playerZ)),
                    dropLoot,
                    showBossBar, allowCombatMovement, allowJockeys, maintainWaterDepth,
                    unpushable, hideArmor, alwaysTargetNearest, bossMusic, spawnMedium, Double.parseDouble(followStartDistance), Double.parseDouble(followTeleportDistance), movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport, tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope,
                    new BlockBreakingSpec(breakMode,
                            IntStream.range(0, 5).mapToObj(i -> new BlockBreakingSpec.Tier(
                                    breakEnabled[i], Double.parseDouble(breakSeconds[i]))).toList(), breakSwing, breakRetaliate, breakDrops, breakAutomatic, false,
                            IntStream.range(0, 6).mapToObj(i -> new BlockBreakingSpec.Tier(
                                    breakPassageEnabled[i], Double.parseDouble(breakPassageSeconds[i]))).toList(), breakTiming, breakPattern,
                            new TreeClearingSpec(clearTrees, treeTiming, treePattern,
                                    Double.parseDouble(treeSeconds), treeDrops, treeSwing)),
                    mobAutomatic ? SeatSpec.AUTO : SeatSpec.manual(Double.parseDouble(mobX), Double.parseDouble(mobY), Double.parseDouble(mobZ)), floatOnWater, seeThroughWalls, openFenceGates,
                    new TransportSpec(Integer.parseInt(transportCapacity), transportSeats.stream().map(SeatDraft::build).toList()), openTrapdoors, combatMovementSpeed, preventHomeTeleport, proximityFade, mountedJump, interactionMenu, safeFallPathfinding, Integer.parseInt(maxPathDrop), fallDamage, supplyDependent, unsafePathFallback,
                    new BehaviorExtensions(preventRandomTeleport, normalMobRelations, openIronDoors, openIronTrapdoors, siegeScaledUnload, Double.parseDouble(siegeUnloadScaleExponent), hideSiegePassengers, rangedRetreat, useShield, arrowVolley, betterCombat, humanlikeAnimations, shieldSlowdown, Double.parseDouble(shieldSpeedMultiplier), shieldKnockbackResistance, Double.parseDouble(volleyRangeMultiplier), hostileAttacksMonsters, summonedUnitsDespawn, Double.parseDouble(volleySpread), enableFlight, enableSwimming, rangedPositioning, Double.parseDouble(rangedStopDistance), automaticAirUnload, convertedVictimsJoinArmy, Double.parseDouble(swimmingSpeedMultiplier), Double.parseDouble(retreatStartDistance), faceTargetWhileRetreating, spawnStrategy, normalAttacks, swimmingSpeedMultiplierEnabled, spawnAutonomousCavalry, Double.parseDouble(nearbyTargetIntervalSeconds), Double.parseDouble(retreatSpeedMultiplier), spawnNativeCompanions, blockNativeSummons, blockNativeDeathSpawns, bowPoseMode, allowIdleHealing, keepAwake, tridentPoseMode, combatPreset, tridentPoseStyle, attackSound, bowGrip, walkRunEnabled, summonsFollowSummoner, useHywTargetBlacklist, customRunEnabled, Double.parseDouble(customRunMultiplier)));
            // values holds only the surviving overrides, and equipment, enchantments and effects
            // are passed as the draft's own collections.
            return new EntitySpec(type, defaultEquipment, equipment, values, Double.parseDouble(scale), equipmentTier, aiOverride,
                    Double.parseDouble(projectileDamage), behavior, enchantments, unbreakableEquipment, effects, projectileAmmo, mage, abilities, skills, features, randomSpawn, loadouts, skin, progression, sounds);
        }
    }
    /**
     * The variant row appears only for a mob whose NaturalVariants choices are not empty.
     */
    private void variantRow(EntityDraft entity, String label) {
        Mob mob = probe(entity); if (mob == null) return; List<NaturalVariants.Choice> choices = NaturalVariants.choices(mob); if (choices.isEmpty()) return;
        // Shows Random variants when weighted variants are on, otherwise the chosen variant's
        // label, or Mob default when the stored id matches no choice.
        String selected = entity.randomSpawn.chosenVariant(); String value = entity.randomSpawn.variantsEnabled() ? "Random variants" : choices.stream().filter(c -> c.id().equals(selected)).map(NaturalVariants.Choice::label).findFirst().orElse("Mob default");
        action(label, value, () -> f_96541_.m_91152_(new VariantScreen(this, label, entity.randomSpawn, choices, v -> { entity.randomSpawn = v; previewDirty = true; })),
                "Choose a fixed or weighted natural variant. Only supported public variants are listed; HYW paid appearances are not used.");
    }
    /**
     * The label shows On or Off with Configure; the screen's result replaces the progression spec.
     */
    private void progressionRow(EntityDraft entity, String label) {
        action(label, entity.progression.enabled() ? "On / Configure" : "Off / Configure", () -> f_96541_.m_91152_(new LevelProgressionScreen(this, entity.progression,
                v -> { entity.progression = v; previewDirty = true; })),
                "Off by default. Earn XP from enemy kills. Configure per-level attribute additions or multipliers independently for unit and mount. Original HYW soldiers retain their native level system.");
    }
    private void soundRow(EntityDraft entity) {
        // Native HYW entities and unknown types get no sound row.
        Mob mob = probe(entity); if (mob == null || NativeHywEntities.contains(mob)) return;
        action("Mob Sounds", "Edit sounds (" + entity.sounds.replacements().size() + ")", () -> f_96541_.m_91152_(new SoundOverridesScreen(this, "Mob Sounds", entity.sounds, SoundCatalog.mob(mob),
                v -> { entity.sounds = v; previewDirty = true; })), "Replace native sounds for this unit only. HYW units retain their own sounds.");
    }
    private void skinRow(EntityDraft entity, String label) {
        // No skin row for drafts with a native source or for mobs that CustomSkinTextures does not
        // support.
        Mob mob = probe(entity); if (draft.source != null || !CustomSkinTextures.supported(mob)) return;
        action(label, entity.skin.custom() ? entity.skin.name() : "Original skin", () -> f_96541_.m_91152_(new CustomSkinScreen(this, mob, entity.skin,
                skin -> { entity.skin = skin; previewDirty = true; }, null)), "Import a PNG from any folder. Use a texture matching this mob's model layout; model and animations are unchanged. HYW units are excluded.");
    }
    /**
     * True only when the probe's renderer is a LivingEntityRenderer whose model from m_7200_ is a
     * HumanoidModel or IllagerModel.
     */
    private boolean supportsBowStance(EntityDraft entity) {
        Mob mob = probe(entity); if (mob == null) return false;
        EntityRenderer<? super Mob> renderer = f_96541_.m_91290_().m_114382_(mob);
        return renderer instanceof LivingEntityRenderer<?, ?> living
                && (living.m_7200_() instanceof HumanoidModel || living.m_7200_() instanceof IllagerModel);
    }
    /**
     * One cost item: a fixed id and an editable count parsed at build.
     */
    private static final class ItemDraft { final String id; String count; ItemDraft(String id, String count) { this.id = id; this.count = count; } }
    private static final class CostDraft { String name; final List<ItemDraft> items = new ArrayList<>(); CostDraft(String name) { this.name = name; }
        /**
         * The saved name key is translated, so a loaded cost keeps its displayed text as its name.
         */
        CostDraft(CostOption cost) { this(I18n.m_118938_(cost.name())); cost.items().forEach(item -> items.add(new ItemDraft(item.itemId(), Integer.toString(item.count())))); }
        /**
         * Counts are parsed with Integer.parseInt and throw on bad text.
         */
        CostOption build() { return new CostOption(name, items.stream().map(item -> new CostOption.ItemCost(item.id, Integer.parseInt(item.count))).toList()); } }

    /**
     * Editable form of a whole UnitTemplate, holding the rider, an optional mount, costs and
     * template-wide settings.
     */
    private static final class Draft {
        String id = newId(), name = "New unit", faction = "mercenary", xp = "0", seconds = "0";
        String x = "0", y = "1", z = "0";
        /**
         * Field initializers run in textual order, so familyId receives the id generated just
         * above and a new draft is its own family.
         */
        String familyId = id, level = "1";
        String scrollAppearance = "";
        UnitTemplate.BirthHealth birthHealth = UnitTemplate.BirthHealth.FULL;
        /**
         * New drafts are marked for faction use only; SavePurposeScreen replaces this set on save.
         */
        final EnumSet<TemplatePurpose> purposes = EnumSet.of(TemplatePurpose.FACTION);
        UnitCategory category = UnitCategory.MELEE_INFANTRY;
        UnitRank rank = UnitRank.NORMAL;
        /**
         * The rider defaults to a zombie; mount stays null until a mount is added.
         */
        EntityDraft unit = new EntityDraft("minecraft:zombie");
        EntityDraft mount;
        boolean automatic = true, rideable, siegeOperator;
        NativeSource source;
        /**
         * A new draft has one empty Standard cost option.
         */
        final List<CostDraft> costs = new ArrayList<>(List.of(new CostDraft("Standard")));

        Draft() {}
        Draft(UnitTemplate template) {
            birthHealth = template.birthHealth(); scrollAppearance = template.scrollAppearance(); purposes.clear(); purposes.addAll(template.purposes());
            // The name is passed through I18n, so a translation key is replaced by its translated
            // text for editing.
            id = template.id(); name = I18n.m_118938_(template.name()); faction = template.faction(); category = template.category(); rank = template.rank(); source = template.source();
            familyId = template.familyId(); level = Integer.toString(template.level()); rideable = template.rideable(); siegeOperator = template.siegeOperator(); unit = new EntityDraft(template.unit());
            mount = template.mount() == null ? null : new EntityDraft(template.mount());
            // The mounted seat is copied as text even when it is automatic, so switching to manual
            // starts from the saved numbers.
            automatic = template.seat().automatic(); x = Double.toString(template.seat().x()); y = Double.toString(template.seat().y()); z = Double.toString(template.seat().z());
            xp = Integer.toString(template.xpCost()); seconds = Integer.toString(template.timeSeconds()); costs.clear();
            template.costs().forEach(cost -> costs.add(new CostDraft(cost)));
        }
        /**
         * Builds the full template for saving and validation, including purposes, scroll
         * appearance and birth health.
         */
        UnitTemplate build() {
            return new UnitTemplate(id, name, category, faction, unit.build(), mount == null ? null : mount.build(),
                    automatic ? SeatSpec.AUTO
                            : SeatSpec.manual(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z)),
                    costs.stream().map(CostDraft::build).toList(), Integer.parseInt(xp), Integer.parseInt(seconds),
                    rank, source, rideable, siegeOperator, familyId, Integer.parseInt(level), purposes, scrollAppearance, birthHealth);
        }
        /**
         * A lighter template for previews with fixed name, one empty cost, zero XP and time, level
         * 1 and no source. Costs, XP, seconds and level text are not parsed, so bad values there
         * do not block the preview.
         */
        UnitTemplate previewTemplate() {
            return new UnitTemplate(id, "Preview", category, faction, unit.build(), mount == null ? null : mount.build(),
                    automatic ? SeatSpec.AUTO
                            : SeatSpec.manual(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z)),
                    List.of(new CostOption("Preview", List.of())), 0, 0, rank, null, rideable, siegeOperator, familyId, 1);
        }
    }
}
