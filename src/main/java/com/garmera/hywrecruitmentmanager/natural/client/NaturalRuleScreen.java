/*
 * Edits one natural spawn rule on the client as a JSON draft, split over five tabs (Spawn, Group,
 * Relations, Recruitment, Loot). Buttons and pickers change the draft JsonObject directly. The
 * fields map keeps the raw text typed into edit boxes, keyed by draft property name or by
 * "member:<key>:<property>" for per-member numbers. m_7856_ clears and rebuilds the row list for
 * the active tab and gives widgets only to the rows on the current page. Save calls build(), which
 * merges fields into a copy of the draft and parses it with NaturalSpawnStore.parse, then sends
 * the rule with the snapshot revision; pending blocks Save and Delete until feedback() is called.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.client.CostEditorScreen;
import com.garmera.hywrecruitmentmanager.editor.client.DraftUndo;
import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;
import com.garmera.hywrecruitmentmanager.editor.client.ListPickerScreen;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.natural.NaturalNetwork;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnRule;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.registries.ForgeRegistries;

public final class NaturalRuleScreen extends Screen {
    /**
     * parent is where m_7379_ returns. snapshot supplies the revision sent with save and delete,
     * the existing rules, the metadata lists and the template choices.
     */
    private final Screen parent; private final ClientNaturalSpawns.Snapshot snapshot;
    /**
     * fields is applied over the draft only in build(), so text that does not parse is reported on
     * Save rather than while typing.
     */
    private final JsonObject draft; private final Map<String,String> fields = new HashMap<>();
    /**
     * tab picks which row builder runs and page is the zero-based page within its rows. visible is
     * the number of rows per page, computed in m_7856_. member is the selected group member,
     * shared by the Group, Recruitment and Loot tabs. pending is set while a save or delete awaits
     * feedback().
     */
    private final List<Row> rows = new ArrayList<>(); private int tab, page, visible, member; private boolean pending;
    private String message = "New rules are disabled until you enable and save them.";
    /**
     * Every edit made through undo.edit is recorded here so the Undo button can restore an earlier
     * state; the two names passed match the draft and fields members.
     */
    private final DraftUndo undo = new DraftUndo("draft", "fields");
    public NaturalRuleScreen(Screen parent, ClientNaturalSpawns.Snapshot snapshot, NaturalSpawnRule rule) {
        super(Component.m_237113_("Natural Spawn Rule"));
        this.parent = parent; this.snapshot = snapshot;
        this.draft = TemplateCodec.GSON.toJsonTree(rule).getAsJsonObject();
        // The chance is shown as a percentage, so a stored chance of 0.25 appears as "25.0" and
        // build() divides by 100 again. Only this key is seeded; other boxes fall back to draft
        // values until typed into.
        fields.put("chancePercent", Double.toString(rule.chance() * 100));
    }
    /**
     * Called with reply text; clearing pending re-enables Save and Delete, and m_232761_ makes the
     * new message and button states appear.
     */
    public void feedback(String text) { message = text; pending = false; m_232761_(); }
    /**
     * The widget column starts at two fifths of f_96543_ but never left of 128, and stops 26
     * pixels from the right edge, clear of the scroll bar at f_96543_-20. With f_96543_ 400, x()
     * is 160 and w() is 214.
     */
    private int x() { return Math.max(128, f_96543_ * 2 / 5); } private int w() { return f_96543_ - x() - 26; }
    /**
     * The caption is fixed when the row is built. run goes through undo.edit, so a run that
     * changes the shown value must call m_232761_ itself for the caption to follow.
     */
    private void action(String label, String value, Runnable run, String help) {
        rows.add(new Row(label, y -> { var b = Button.m_253074_(Component.m_237113_(value), v -> undo.edit(this, run))
                .m_252987_(x(), y, w(), 20).m_253136_(); m_142416_(b); if (help != null) b.m_257544_(Tooltip.m_257550_(Component.m_237113_(help))); }));
    }
    /**
     * Flips a boolean draft property. The key must already hold a boolean, or getAsBoolean throws
     * while the row is built.
     */
    private void toggle(String label, String key, String help) {
        action(label, draft.get(key).getAsBoolean() ? "On" : "Off", () -> { draft.addProperty(key, !draft.get(key).getAsBoolean()); m_232761_(); }, help);
    }
    /**
     * The box text comes from fields when the key has been typed into or seeded, otherwise from
     * value. Each change stores the raw string through undo.edit without parsing. The name box
     * accepts 64 characters, every other box 12.
     */
    private void field(String label, String key, String value, String help) {
        rows.add(new Row(label, y -> { EditBox box = m_142416_(new EditBox(f_96547_, x(), y, w(), 20, Component.m_237113_(label)));
            box.m_94199_(key.equals("name") ? 64 : 12); box.m_94144_(fields.getOrDefault(key, value)); box.m_94151_(v -> undo.edit(this, () -> fields.put(key,v)));
            if (help != null) box.m_257544_(Tooltip.m_257550_(Component.m_237113_(help))); }));
    }
    /**
     * The text is later read with Integer.parseInt in build(), so only integer draft properties
     * belong here.
     */
    private void number(String label, String key, String help) { field(label, key, draft.get(key).getAsString(), help); }
    /**
     * Moves to the next option and wraps at the end. A stored value missing from options gives
     * indexOf -1, so the first option is chosen; with BOTH, DAY, NIGHT, NIGHT moves to BOTH.
     */
    private void cycle(String label, String key, List<String> options) {
        action(label, draft.get(key).getAsString(), () -> {
            int index = options.indexOf(draft.get(key).getAsString()); draft.addProperty(key, options.get((index + 1) % options.size())); m_232761_();
        }, null);
    }
    /**
     * Runs on every rebuild: it clears rows, then adds tab buttons, the active tab's rows, paging
     * controls and the bottom buttons in one pass.
     */
    @Override protected void m_7856_() {
        undo.observe(this);
        // Tab buttons split the width minus 24 equally; with f_96543_ 424 each slot is 80 wide and
        // each button 78. Choosing a tab resets page to 0, and the current tab's button is
        // disabled.
        rows.clear(); String[] tabs = {"Spawn","Group","Relations","Recruitment","Loot"}; int tw = (f_96543_ - 24) / tabs.length;
        for (int i = 0; i < tabs.length; i++) { int t = i; m_142416_(Button.m_253074_(Component.m_237113_(tabs[i]), b -> { tab = t; page = 0; m_232761_(); })
                .m_252987_(12 + i * tw, 30, tw - 2, 20).m_253136_()).f_93623_ = tab != i; }
        switch (tab) { case 0 -> spawnRows(); case 1 -> groupRows(); case 2 -> relationRows(); case 3 -> costRows(); case 4 -> lootRows(); default -> {} }
        // visible is how many 24-pixel rows fit between the tabs and the bottom buttons, at least
        // 1, and pages rounds up. With f_96544_ 300, visible is 7, and 16 rows give 3 pages. page
        // is clamped because a tab change or resize can leave fewer pages.
        visible = Math.max(1,(f_96544_ - 126) / 24); int pages = Math.max(1,(rows.size()+visible-1)/visible); page = Math.min(page,pages-1);
        // Rows sit 24 pixels apart from y 62. m_88315_ uses the same index arithmetic to draw
        // their labels 6 pixels lower.
        for (int i = page*visible; i < Math.min(rows.size(),(page+1)*visible); i++) rows.get(i).widget().accept(62+(i-page*visible)*24);
        // The scroll bar reads the page count and current page through suppliers; picking a page
        // stores it and rebuilds.
        m_142416_(new DragScrollBar(f_96543_-20, 62, visible*24, ()->pages, ()->1, ()->page, v -> { page=v; m_232761_(); }));
        // Restoring defaults asks for confirmation first. The callback returns to this screen
        // before resetSettings runs, whether or not the user agreed.
        m_142416_(Button.m_253074_(Component.m_237113_("Defaults"), b -> f_96541_.m_91152_(new ConfirmScreen(ok -> {
                f_96541_.m_91152_(this); if(ok) resetSettings(); }, Component.m_237113_("Restore spawn settings?"),
                Component.m_237113_("Restore default spawning, relations and recruitment settings. Keep this rule name and group members."))))
                .m_252987_(142, f_96544_ - 28, 68, 20).m_253136_());
        // Undo is enabled only when undo.available() is true; a successful undo rebuilds so the
        // restored draft and fields are shown.
        m_142416_(Button.m_253074_(Component.m_237113_("Undo"), b -> { if (undo.undo(this)) { message = "Previous draft settings restored."; m_232761_(); } })
                .m_252987_(216, f_96544_ - 28, 60, 20).m_253136_()).f_93623_ = undo.available();
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_()).m_252987_(12, f_96544_ - 28, 58, 20).m_253136_());
        // Delete sends the draft id with the snapshot revision and sets pending. It is enabled
        // only when the snapshot already holds a rule with this id and nothing is pending, so a
        // rule that was never saved cannot be deleted.
        m_142416_(Button.m_253074_(Component.m_237113_("Delete"), b -> f_96541_.m_91152_(new ConfirmScreen(ok -> {
                f_96541_.m_91152_(this); if(ok) { pending = true; NaturalNetwork.delete(snapshot.revision(), draft.get("id").getAsString()); } },
                Component.m_237113_("Delete spawn rule?"), Component.m_237113_("Future spawns stop. Existing armies remain.")))).m_252987_(76, f_96544_ - 28, 60, 20).m_253136_())
                .f_93623_ = snapshot.rules().stream().anyMatch(r -> r.id().equals(draft.get("id").getAsString())) && !pending;
        // Shows the one-based page and wraps from the last page to the first.
        m_142416_(Button.m_253074_(Component.m_237113_((page+1)+"/"+pages+" >"),b->{page=(page+1)%pages;m_232761_();}).m_252987_(f_96543_-155, f_96544_-28, 62, 20).m_253136_());
        // build() runs before pending is set. A RuntimeException from it, including
        // NumberFormatException from typed text, is shown through feedback with its message, or
        // "Invalid value." when it has none, and the screen stays usable.
        m_142416_(Button.m_253074_(Component.m_237113_(pending ? "Waiting..." : "Save"), b -> {
            try { var rule = build(); pending = true; NaturalNetwork.save(snapshot.revision(), rule); m_232761_(); }
            catch (RuntimeException invalid) { feedback(Objects.toString(invalid.getMessage(), "Invalid value.")); }
        }).m_252987_(f_96543_ - 86, f_96544_ - 28, 74, 20).m_253136_()).f_93623_ = !pending;
    }
    private void resetSettings() {
        // Defaults come from the first member's template, so members must hold an entry; Remove
        // member never removes the last one.
        NaturalSpawnRule.Member first = TemplateCodec.GSON.fromJson(
                draft.getAsJsonArray("members").get(0), NaturalSpawnRule.Member.class);
        JsonObject defaults = TemplateCodec.GSON.toJsonTree(NaturalSpawnRule.defaults(first.template())).getAsJsonObject();
        // Every default property except id, name and members replaces the draft value, so the
        // rule's identity and group survive.
        for (var entry : defaults.entrySet())
            if (!Set.of("id", "name", "members").contains(entry.getKey())) draft.add(entry.getKey(), entry.getValue());
        // Typed text is discarded so it cannot override the restored values. chancePercent is set
        // to "100", so build() will write a chance of 1.0.
        fields.clear(); fields.put("chancePercent", "100");
        message = "Default rule settings restored in this draft. Save applies them."; m_232761_();
    }
    /**
     * Spawn tab rows in display order. The dimension and biome pickers write to the draft in their
     * callbacks, not through undo.edit.
     */
    private void spawnRows() {
        toggle("Affected by Peaceful", "affectedByPeaceful", "Off by default. On: do not spawn this encounter in Peaceful, and let its unclaimed mobs follow their normal Peaceful despawn rules. Passive mobs already present can remain. Recruited units keep army persistence. Changes apply to future spawns.");
        field("Name", "name", draft.get("name").getAsString(), "Display name of this rule or group. Used in the spawn-rule list, template picker and readable configuration filename; renaming preserves its ID and existing armies.");
        toggle("Enabled", "enabled", "On: this rule participates in natural spawning. Requires doMobSpawning. Only loaded chunks near players are considered.");
        // Dimension ids from the snapshot metadata serve as both the value and the label.
        action("Dimension", draft.get("dimension").getAsString(), () -> f_96541_.m_91152_(new ListPickerScreen(this, "Choose dimension", snapshot.metadata().dimensions().stream().map(v -> new ListPickerScreen.Choice(v,v)).toList(), v -> draft.addProperty("dimension", v))), null);
        // An empty biomes array is shown as "All biomes".
        int count = draft.getAsJsonArray("biomes").size();
        action("Biomes", count == 0 ? "All biomes" : count+" selected", () -> f_96541_.m_91152_(new NaturalSetPicker(this, "Allowed Biomes", snapshot.metadata().biomes(), draft.getAsJsonArray("biomes"), values -> draft.add("biomes", values))), "An empty selection allows every biome in the selected dimension.");
        // Chance is read from fields, which the constructor and resetSettings both seed.
        number("Weight", "weight", "Relative chance to select this rule among eligible rules (1–10000)."); field("Chance (%)", "chancePercent", fields.get("chancePercent"), "After this rule is selected, attempt a spawn with this chance, from 0 to 100 percent.");
        number("Attempt interval (s)", "intervalSeconds", "Seconds between attempts for this rule in this dimension, from 1 to 86400."); number("Population limit", "maxAlive", "Maximum unclaimed units from this rule in the world. Unloaded units also count. Recruited or dead units release their place.");
        number("Minimum Y", "minY", null); number("Maximum Y", "maxY", null); number("Minimum light", "minLight", "Combined sky/block light, 0–15."); number("Maximum light", "maxLight", "Combined sky/block light, 0–15.");
        cycle("Time", "time", List.of("BOTH", "DAY", "NIGHT")); number("Min player distance", "minPlayerDistance", "Minimum blocks from every nearby player, checked again after spawning.");
        number("Max player distance", "maxPlayerDistance", "Maximum distance from the closest player, up to 256. Chunks must already be loaded.");
        // Strategy options are the CombatStance constant names in declaration order.
        cycle("Action strategy", "strategy", Arrays.stream(CombatStance.values()).map(Enum::name).toList());
        toggle("Hold position", "hold", "Start holding the spawn position. Units may still attack according to their strategy; followers do not walk while held.");
    }
    private void groupRows() {
        // member is clamped in case the array has shrunk; index 3 with 2 members becomes 1. key
        // names this member in the per-member field keys, so typed counts stay with it when others
        // are removed.
        JsonArray members = draft.getAsJsonArray("members"); member = Math.min(member, members.size()-1); JsonObject selected = members.get(member).getAsJsonObject(); String key = selected.get("key").getAsString();
        UnitTemplate template = TemplateCodec.GSON.fromJson(selected.get("template"), UnitTemplate.class);
        // Cycling wraps: with 3 members, "3 / 3" goes back to "1 / 3".
        action("Member", (member+1)+" / "+members.size()+"  "+template.name(), () -> { member = (member+1) % members.size(); m_232761_(); }, "Every member row has independent minimum/maximum counts. Equal counts create a fixed-size group.");
        action("Unit template", template.name(), () -> pick(t -> selected.add("template", TemplateCodec.GSON.toJsonTree(t))), "Select a saved unit, a trashed unit or a unit from an existing spawn rule. Its full settings are copied into this rule.");
        // The template is rewritten through its JSON form so only the normalMobRelations extension
        // changes. Both the unit and the mount get the negation of the unit's current value, and a
        // missing or null mount is skipped.
        action("Normal mob relations", template.unit().behavior().normalMobRelations() ? "On" : "Off", () -> {
            JsonObject value = TemplateCodec.GSON.toJsonTree(template).getAsJsonObject();
            boolean normal = !template.unit().behavior().normalMobRelations();
            for (String part : List.of("unit", "mount")) if (value.has(part) && !value.get(part).isJsonNull())
                value.getAsJsonObject(part).getAsJsonObject("behavior").getAsJsonObject("extensions").addProperty("normalMobRelations", normal);
            selected.add("template", value); m_232761_();
        }, "On by default. With HOSTILE player alignment, this member and its mount are allied with wild monsters. Off: wild monsters are enemies too. Players and their armies remain hostile in either mode; explicit team relations take priority. Changes apply to future spawns.");
        // Keys of the form member:<key>:minimum and member:<key>:maximum let build() write the
        // counts back into the member with that key.
        field("Minimum count", "member:"+key+":minimum", selected.get("minimum").getAsString(), "1–64 per member type."); field("Maximum count", "member:"+key+":maximum", selected.get("maximum").getAsString(), "1–64 per member type; at most 128 units per complete group.");
        action("Add member", "Choose unit", () -> {
            // A 17th member type is refused with a message instead of opening the picker.
            if (members.size() >= 16) { feedback("A group can contain at most 16 member types."); return; }
            // A new member gets a random UUID key and counts of 1 and 1, and becomes the selected
            // member.
            pick(t -> { members.add(TemplateCodec.GSON.toJsonTree(new NaturalSpawnRule.Member(UUID.randomUUID().toString(), t, 1, 1))); member = members.size()-1; });
        }, null);
        // The last member cannot be removed. Removing the current leader type sets leaderMember to
        // "", shown as None, and selection returns to the first member.
        action("Remove member", members.size()==1 ? "At least one required" : "Remove selected", () -> { if (members.size()>1) { if (draft.get("leaderMember").getAsString().equals(key)) draft.addProperty("leaderMember", ""); members.remove(member); member=0; m_232761_(); } }, null);
        String leader = draft.get("leaderMember").getAsString(); String label = "None";
        // The label stays None unless a member's key matches leaderMember, in which case it takes
        // that member's template name.
        for (JsonElement entry : members) { JsonObject m = entry.getAsJsonObject(); if (m.get("key").getAsString().equals(leader)) label = TemplateCodec.GSON.fromJson(m.get("template"), UnitTemplate.class).name(); }
        action("Group leader", label, () -> {
            // The empty value stands for no leader; each other choice uses a member key as value
            // and its template name as label.
            ArrayList<ListPickerScreen.Choice> options = new ArrayList<>(); options.add(new ListPickerScreen.Choice("", "None"));
            for (JsonElement entry : members) { JsonObject m = entry.getAsJsonObject(); options.add(new ListPickerScreen.Choice(m.get("key").getAsString(), TemplateCodec.GSON.fromJson(m.get("template"), UnitTemplate.class).name())); }
            f_96541_.m_91152_(new ListPickerScreen(this, "Choose leader type", options, v -> draft.addProperty("leaderMember", v)));
        }, "One of the spawned units of this member type becomes leader. Other units follow it when they are not fighting or obeying an explicit order.");
    }
    /**
     * Opens the template picker on the snapshot's choices; once the callback has applied the
     * template, control returns to this screen.
     */
    private void pick(Consumer<UnitTemplate> selected) { f_96541_.m_91152_(new NaturalTemplatePicker(this, snapshot.choices(), t -> { selected.accept(t); f_96541_.m_91152_(this); })); }
    private void relationRows() {
        toggle("Allow friendly player attacks", "allowFriendlyPlayerAttacks", "Off by default. On: players can damage this unclaimed encounter even while friendly, including player-owned projectiles. Does not make it hostile or allow allied soldiers to hurt it. Recruited units keep normal army protection. Changes apply to future spawns.");
        cycle("Player alignment", "alignment", Arrays.stream(NaturalSpawnRule.Alignment.values()).map(Enum::name).toList());
        toggle("Friendly control", "controllable", "On: friendly players may command this world army without recruiting. Off: ownership is required; enable Allow recruitment in the Recruitment tab if players should be able to pay to join.");
        // The draft's own teamRelations object goes to NaturalTeamScreen, so edits there land in
        // the draft; its size is shown as the override count.
        JsonObject relations = draft.getAsJsonObject("teamRelations"); action("Team relationships", relations.size()+" overrides", () -> f_96541_.m_91152_(new NaturalTeamScreen(this, snapshot.metadata().teams(), relations)), "Choose FRIENDLY, HOSTILE or NEUTRAL for HYW and Minecraft teams. Unset teams inherit Player alignment. Hostile wins if a player belongs to conflicting teams.");
    }
    private void costRows() {
        toggle("Allow recruitment", "recruitmentEnabled", "On: friendly players can right-click with an empty hand and pay this member's encounter price to add it to their army. Off: no Join army offer or ownership transfer. Default Off, including older rules; saved prices remain available. Changes apply to future spawns.");
        // member is clamped the same way as on the Group tab, because the selection is shared.
        JsonArray members = draft.getAsJsonArray("members"); member = Math.min(member, members.size()-1); JsonObject selected = members.get(member).getAsJsonObject(); String key = selected.get("key").getAsString();
        UnitTemplate template = TemplateCodec.GSON.fromJson(selected.get("template"), UnitTemplate.class);
        action("Price member", (member+1)+" / "+members.size()+"  "+template.name(), () -> { member = (member+1) % members.size(); m_232761_(); },
                "Each member type has its own item payment options and XP price. Recruiting one unit includes its mount and summoned companions, not the entire group.");
        // A member without its own join costs or XP levels gets deep copies of the rule-wide
        // values, so editing one member's price leaves the others and the rule-wide value alone.
        // Viewing this tab is enough to fill them in.
        if (!selected.has("joinCosts") || selected.get("joinCosts").isJsonNull()) selected.add("joinCosts", draft.get("joinCosts").deepCopy());
        if (!selected.has("joinXpLevels") || selected.get("joinXpLevels").isJsonNull()) selected.add("joinXpLevels", draft.get("joinXpLevels").deepCopy());
        action("Join army costs", selected.getAsJsonArray("joinCosts").size()+" payment options", () -> {
            ArrayList<CostOption> costs = new ArrayList<>(); selected.getAsJsonArray("joinCosts").forEach(v -> costs.add(TemplateCodec.GSON.fromJson(v, CostOption.class)));
            // Item choices are every registered item except minecraft:air, with the registry id as
            // value and the item's display name as label.
            List<ListPickerScreen.Choice> items = ForgeRegistries.ITEMS.getEntries().stream().filter(e -> !e.getKey().m_135782_().toString().equals("minecraft:air"))
                    .map(e -> new ListPickerScreen.Choice(e.getKey().m_135782_().toString(), e.getValue().m_41466_().getString())).toList();
            f_96541_.m_91152_(new CostEditorScreen(this, items, costs, v -> selected.add("joinCosts", TemplateCodec.GSON.toJsonTree(v))));
        }, "Separate from the recruitment-manager price. Only this member type is edited. The player chooses one item option and pays its XP levels; Creative players join for free.");
        // build() parses this text as an integer into the member with this key.
        field("Join XP levels", "member:"+key+":joinXpLevels", selected.get("joinXpLevels").getAsString(), "Experience levels, not raw XP points. Charged once for this encountered unit and its mount or companions.");
    }

    private void lootRows() {
        JsonArray members = draft.getAsJsonArray("members");
        member = Math.min(member, members.size()-1);
        JsonObject selected = members.get(member).getAsJsonObject();
        // The member is decoded only to read its template name and loot; the editor's result is
        // written back into the selected JSON object.
        NaturalSpawnRule.Member memberDraft = TemplateCodec.GSON.fromJson(selected, NaturalSpawnRule.Member.class);
        action("Loot member", (member+1)+" / "+members.size()+"  "+memberDraft.template().name(),
                () -> { member = (member+1) % members.size(); m_232761_(); },
                "Every group member has its own death loot and equipped-item drops. These settings override the unit template's Drop loot behavior for units spawned by this rule.");
        action("Loot settings", "Edit loot", () -> f_96541_.m_91152_(new NaturalLootEditorScreen(this,
                        memberDraft.template().name(), memberDraft.loot(), value -> selected.add("loot", TemplateCodec.GSON.toJsonTree(value)))),
                "Choose normal mob loot or custom items, then separately configure drops from held items, armor, saddle and body equipment. Changes apply to future spawns.");
    }
    /**
     * Works on a deep copy, so a failed parse leaves draft and fields untouched. name is copied as
     * text, and chancePercent becomes chance divided by 100 ("25" gives 0.25). member:<key>:<prop>
     * is parsed as an integer into the matching member and skipped if none matches. Any other key
     * is parsed as an integer into the top level.
     */
    public NaturalSpawnRule build() {
        JsonObject value = draft.deepCopy();
        for (var entry : fields.entrySet()) { String key = entry.getKey();
            if (key.equals("name")) value.addProperty(key, entry.getValue());
            else if (key.equals("chancePercent")) value.addProperty("chance", Double.parseDouble(entry.getValue())/100.0);
            else if (key.startsWith("member:")) { String[] parts = key.split(":"); for (JsonElement m : value.getAsJsonArray("members")) if (m.getAsJsonObject().get("key").getAsString().equals(parts[1])) m.getAsJsonObject().addProperty(parts[2], Integer.parseInt(entry.getValue())); }
            else value.addProperty(key, Integer.parseInt(entry.getValue()));
        }
        // The merged JSON text becomes a rule through NaturalSpawnStore.parse; a RuntimeException
        // from it reaches the Save handler.
        return NaturalSpawnStore.parse(value.toString());
    }
    /**
     * Each wheel step moves one page, back for positive delta, and stops at the first or last page
     * instead of wrapping like the page button.
     */
    @Override public boolean m_6050_(double mouseX,double mouseY,double delta){int pages=Math.max(1,(rows.size()+visible-1)/visible);page=Math.max(0,Math.min(pages-1,page+(delta>0?-1:1)));m_232761_();return true;}
    /**
     * Closing returns to the parent screen, which is also where Back leads.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); } @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() { for (var w : m_6702_()) if (w instanceof EditBox box) box.m_94120_(); }
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics); graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFE5BC);
        // Labels are cut to end 20 pixels short of x() and drawn level with their row's widget.
        for (int i = page*visible; i < Math.min(rows.size(),(page+1)*visible); i++) graphics.m_280488_(f_96547_, f_96547_.m_92834_(rows.get(i).label(), x()-20), 12, 68+(i-page*visible)*24, 0xDDDDDD);
        // The status message sits above the bottom buttons, cut to the width minus 24.
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 24), 12, f_96544_ - 48, 0xDDDDDD);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    /**
     * Pairs a label with a callback that adds the row's widget at the y it is given.
     */
    private record Row(String label, IntConsumer widget) {}
}
