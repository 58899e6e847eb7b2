/*
 * Edits a mage configuration on the client: a left pane lists the spell catalog filtered by a
 * search box, a middle pane edits the selected spell's enabled flag, level, cooldown and ordered
 * usage rules, and a right column holds spell sounds and two global toggles. All draft state lives
 * in this screen's fields and the spells map, and each change lays the widgets out again through
 * m_7856_. Before any action that could lose typed text, commit() folds the level and cooldown
 * boxes back into the map. RuleScreen edits one rule of one spell in place in the parent's map and
 * can run a live preview of that rule. Nothing reaches the caller until Save passes a new MageSpec
 * to the save consumer.
 */
package com.garmera.hywrecruitmentmanager.mage.client;

import com.garmera.hywrecruitmentmanager.editor.client.DraftUndo;
import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;
import com.garmera.hywrecruitmentmanager.editor.client.PreviewDistanceControls;
import com.garmera.hywrecruitmentmanager.editor.client.PreviewGuide;
import com.garmera.hywrecruitmentmanager.editor.client.PreviewSceneSettingsScreen;
import com.garmera.hywrecruitmentmanager.editor.client.SoundOverridesScreen;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.mage.MageBridge;
import com.garmera.hywrecruitmentmanager.mage.PreviewSceneOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

/** Full-screen mage editor: labeled spell search, icons, levels and ordered tactical rules. */
public final class MageEditorScreen extends Screen {
    /**
     * parent is shown again when the screen closes, entity is read each time a preview starts, and
     * save receives the finished MageSpec only from the Save button.
     */
    private final Screen parent; private final Supplier<EntitySpec> entity; private final Consumer<MageSpec> save;
    /**
     * Draft spells keyed by id; the insertion order is kept, so the saved list follows the order
     * in which spells were added.
     */
    private final LinkedHashMap<String, MageSpec.Spell> spells = new LinkedHashMap<>();
    /**
     * catalog is read once per screen instance; filtered is the subset shown in the left list and
     * is recomputed by refresh().
     */
    private final List<MageBridge.Info> catalog = MageBridge.catalog(); private List<MageBridge.Info> filtered = List.of();
    /**
     * rows are a fixed set of list buttons that refresh() relabels; selected is the catalog id
     * picked in the list and is empty when none is picked; error is the single status line drawn
     * above the bottom bar.
     */
    private final List<Button> rows = new ArrayList<>(); private String query = "", selected = ""; private String error = "";
    /**
     * offset and ruleOffset are the scroll positions of the spell list and the rule list; level
     * and cooldown are null whenever no spell editor is shown, which commit() treats as nothing to
     * commit.
     */
    private boolean selectedOnly, allowNormal, summonsFollow; private int offset, ruleOffset; private EditBox level, cooldown;
    /**
     * The names given match this screen's own draft fields.
     */
    private final DraftUndo undo = new DraftUndo("spells", "allowNormal", "summonsFollow");

    public MageEditorScreen(Screen parent, Supplier<EntitySpec> entity, MageSpec initial, Consumer<MageSpec> save) {
        super(Component.m_237113_("Mage Casting")); this.parent = parent; this.entity = entity; this.save = save;
        // If the initial list repeats an id, the later spell replaces the earlier one but keeps
        // the earlier one's position.
        initial.spells().forEach(spell -> spells.put(spell.id(), spell));
        allowNormal = initial.allowNormalAttacks();
        summonsFollow = initial.summonsFollowCaster();
    }
    /**
     * Every button except one labeled exactly "Undo" runs its action through undo.edit, so
     * pressing Undo is not itself recorded as an edit.
     */
    private Button button(String text, int x, int y, int w, Runnable action) { return m_142416_(Button.m_253074_(Component.m_237113_(text), b -> { if (text.equals("Undo")) { action.run(); } else { undo.edit(this, action); } }).m_252987_(x, y, w, 20).m_253136_()); }
    /**
     * Width of one of three columns, e.g. a width of 480 gives 160.
     */
    private int pane() { return f_96543_ / 3; }

    /**
     * Builds the whole layout from the current draft state; actions call it again after each
     * change instead of updating single widgets.
     */
    @Override protected void m_7856_() {
        undo.observe(this);
        m_169413_(); rows.clear();
        // Reset first so that commit() sees no fields unless this pass builds a spell editor.
        level = null; cooldown = null;
        int pane = pane();
        // Typing resets the scroll to the top and refilters without a rebuild, so the search box
        // is not recreated on each keystroke.
        EditBox search = m_142416_(new EditBox(f_96547_, 9, 32, pane-20, 20, Component.m_237113_("Search spells"))); search.m_94199_(100); search.m_94144_(query); search.m_94151_(value -> { query = value; offset = 0; refresh(); });
        // The toggle commits first; if the fields do not parse, the mode is left unchanged and the
        // error is shown.
        button(selectedOnly ? "Selected only" : "All registered spells", 9, 55, pane-20, () -> { if (commit()) { selectedOnly = !selectedOnly; offset = 0; m_7856_(); } });
        // Row count comes from the screen height: a height of 300 gives (300-116)/23 = 8 rows, and
        // never fewer than one.
        int count = Math.max(1, (f_96544_ - 116) / 23);
        // Each row reads filtered at click time, so a button selects whatever spell is scrolled
        // into it; clicks past the end of the list do nothing, and a new selection resets the rule
        // scroll.
        for (int i = 0; i < count; i++) { int idx = i; rows.add(button("", 31, 80 + i * 23, pane-45, () -> { if (offset + idx < filtered.size() && commit()) { selected = filtered.get(offset + idx).id(); ruleOffset = 0; m_7856_(); } })); }
        // The scroll bar reads size, visible count and offset through suppliers, so it follows
        // refresh() without a rebuild.
        m_142416_(new DragScrollBar(pane-9,80,count*23,()->filtered.size(),()->count,()->offset,value->{offset=value;refresh();})); refresh();
        // When info is null, no middle-pane editor is built and only the list and global controls
        // appear.
        MageBridge.Info info = MageBridge.info(selected); MageSpec.Spell spell = spells.get(selected);
        int x = pane+6, w = pane-12;
        if (info != null) {
            // A spell not yet in the draft gets only an Add button, which is inactive when the
            // catalog marks the spell unusable, with the reason as its tooltip; the 64-spell cap
            // is checked before adding.
            if (spell == null) { Button add = button("Add spell", x, 57, w, () -> { if (spells.size() >= 64) { error = "Maximum 64 spells."; return; } spells.put(selected, MageSpec.Spell.defaults(selected)); m_7856_(); }); add.f_93623_ = info.usable(); add.m_257544_(Tooltip.m_257550_(Component.m_237113_(info.usable() ? "Add this spell and configure its usage rules." : info.reason()))); }
            else {
                // Commits typed fields first, so the toggled copy carries the current level and
                // cooldown.
                button("Enabled: " + (spell.enabled() ? "On" : "Off"), x, 57, w, () -> { if (commit()) { MageSpec.Spell s = spells.get(selected); spells.put(selected, new MageSpec.Spell(s.id(), !s.enabled(), s.level(), s.cooldownSeconds(), s.rules(), s.sounds())); m_7856_(); } });
                level = field("Spell level", Integer.toString(spell.level()), x, 96, w); level.m_257544_(Tooltip.m_257550_(Component.m_237113_("Normal max: " + info.maxLevel() + ". Levels 1–1000000 are accepted. Above-native levels may not work correctly for some spells.")));
                cooldown = field("Cooldown seconds", Double.toString(spell.cooldownSeconds()), x, 137, w); cooldown.m_257544_(Tooltip.m_257550_(Component.m_237113_("-1: native spell cooldown. Every usage rule shares this cooldown.")));
                // The sound screen's callback writes into whatever spell is selected at the moment
                // it runs.
                button("Spell sounds (" + spell.sounds().replacements().size() + ")", f_96543_-pane+7, 57, pane-14, () -> { if (commit()) { MageSpec.Spell s = spells.get(selected); f_96541_.m_91152_(new SoundOverridesScreen(this, "Spell Sounds", s.sounds(), MageBridge.sounds(selected), v -> { MageSpec.Spell n = spells.get(selected); spells.put(selected, n.withSounds(v)); })); } });
                // Rule rows that fit below y 168: a height of 300 gives max(1, 40/23) = 1; with 4
                // rules and 1 shown, ruleOffset is clamped to at most 3.
                int shown = Math.max(1, (f_96544_ - 260) / 23); ruleOffset = Math.min(ruleOffset, Math.max(0, spell.rules().size() - shown));
                // Labels are 1-based; idx is the absolute rule index captured per row, so
                // RuleScreen opens the right rule whatever the scroll position.
                for (int i = ruleOffset; i < Math.min(spell.rules().size(), ruleOffset + shown); i++) { int idx = i; MageSpec.Rule r = spell.rules().get(i); button((i+1) + ". " + label(r.role().name()), x, 168+(i-ruleOffset)*23, w-10, () -> { if (commit()) f_96541_.m_91152_(new RuleScreen(this, selected, idx)); }); }
                // Moving this scroll bar commits first, because it rebuilds the layout and would
                // otherwise drop typed text.
                m_142416_(new DragScrollBar(x+w-7,168,shown*23,()->spells.get(selected).rules().size(),()->shown,()->ruleOffset,value->{ if (commit()) { ruleOffset = value; m_7856_(); } }));
                // The cap is 16 rules, and a new rule uses the ENEMY defaults; the offset then
                // jumps to the last page so the new rule is visible, e.g. 5 rules with 1 shown
                // gives offset 4.
                button("Add Usage Rule", x, f_96544_-86, w, () -> { if (commit()) { MageSpec.Spell s=spells.get(selected); if (s.rules().size()>=16){error="Maximum 16 rules per spell.";return;} ArrayList<MageSpec.Rule> list=new ArrayList<>(s.rules()); list.add(MageSpec.Rule.defaults(MageSpec.Role.ENEMY)); spells.put(selected, new MageSpec.Spell(s.id(),s.enabled(),s.level(),s.cooldownSeconds(),list,s.sounds())); ruleOffset=Math.max(0,list.size()-Math.max(1,(f_96544_-260)/23)); m_7856_(); } });
                // Remove and Reset skip commit(), so any text in the level and cooldown boxes is
                // dropped along with the old values.
                button("Remove spell", x, f_96544_-63, w/2-2, () -> { spells.remove(selected); level=null; cooldown=null; m_7856_(); });
                button("Reset spell", x+w/2+2, f_96544_-63, w/2-2, () -> { spells.put(selected, MageSpec.Spell.defaults(selected)); level=null; cooldown=null; m_7856_(); });
            }
        }
        // The two global toggles belong to the whole spec, not to the selected spell.
        button("Normal attacks: " + (allowNormal ? "On" : "Off"), f_96543_-pane+7, f_96544_-86, pane-14, () -> { if (commit()) { allowNormal=!allowNormal; m_7856_(); } }).m_257544_(Tooltip.m_257550_(Component.m_237113_("Off by default: only selected spells attack. On: original attacks (or AI Override attacks) may run between spells. Normal attacks pause during casting.")));
        button("Summons follow caster: " + (summonsFollow ? "On" : "Off"), f_96543_-pane+7, f_96544_-63, pane-14, () -> { if (commit()) { summonsFollow=!summonsFollow; m_7856_(); } }).m_257544_(Tooltip.m_257550_(Component.m_237113_("On by default. Spell summons follow their caster until you give them an order. They may fight nearby enemies while following. Off keeps native summon movement.")));
        // Reset all clears without commit(), turns normal attacks off and summon following on, and
        // leaves a message because nothing is saved yet.
        button("Reset all", f_96543_/2-38, f_96544_-29, 76, () -> { spells.clear(); selected=""; allowNormal=false; summonsFollow=true; level=null; cooldown=null; error="Default empty spell settings restored. Save applies them."; m_7856_(); });
        // Active only when undo reports an available step; after a successful undo the fields are
        // dropped so the rebuild shows the restored values.
        button("Undo", 90, f_96544_-29, 60, () -> { if (undo.undo(this)) { level=null; cooldown=null; m_7856_(); } }).f_93623_=undo.available();
        // Commits first, then builds a MageSpec whose first flag is true only when at least one
        // spell is drafted; any RuntimeException from building or from the consumer is shown as
        // the error, and the screen stays open.
        button("Save", 9, f_96544_-29, 70, () -> { if (commit()) { try { save.accept(new MageSpec(!spells.isEmpty(), allowNormal, List.copyOf(spells.values()), summonsFollow)); m_7379_(); } catch (RuntimeException bad) { error = bad.getMessage(); } } });
        // Back skips saving, so the draft is discarded.
        button("Back", f_96543_-79, f_96544_-29, 70, this::m_7379_);
    }
    /**
     * Spell editor boxes accept at most 20 characters.
     */
    private EditBox field(String name, String value, int x, int y, int w) { EditBox box = m_142416_(new EditBox(f_96547_, x, y, w, 20, Component.m_237113_(name))); box.m_94199_(20); box.m_94144_(value); return box; }
    /**
     * Writes the level and cooldown text into the selected spell and clears the error; it returns
     * true without changes when no editor fields exist or the spell is not drafted. On any
     * RuntimeException, such as a level typed as "abc", the map is left unchanged, the error is
     * set and false tells the caller to abandon its action.
     */
    private boolean commit() { if (level==null||cooldown==null||!spells.containsKey(selected)) return true; try { MageSpec.Spell s=spells.get(selected); spells.put(selected, new MageSpec.Spell(s.id(), s.enabled(), Integer.parseInt(level.m_94155_()), Double.parseDouble(cooldown.m_94155_()), s.rules(), s.sounds())); error=""; return true; } catch (RuntimeException bad) { error="Enter a valid level and cooldown (-1 uses native)."; return false; } }
    private void refresh() { String q=query.trim().toLowerCase(Locale.ROOT); boolean mod=q.startsWith("@"); if(mod)q=q.substring(1); String term=q; filtered=catalog.stream().filter(s->!selectedOnly||spells.containsKey(s.id())).filter(s->term.isEmpty()||(mod?s.id().split(":")[0]+" "+ModList.get().getModContainerById(s.id().split(":")[0]).map(c->c.getModInfo().getDisplayName()).orElse(""):s.id()+" "+I18n.m_118938_(s.name())).toLowerCase(Locale.ROOT).contains(term)).toList(); offset=Math.max(0,Math.min(offset,Math.max(0,filtered.size()-rows.size()))); for(int i=0;i<rows.size();i++){Button row=rows.get(i);row.f_93624_=offset+i<filtered.size();if(row.f_93624_){MageBridge.Info info=filtered.get(offset+i);row.m_93666_(Component.m_237113_((spells.containsKey(info.id())?"✓ ":"")+I18n.m_118938_(info.name())));row.m_257544_(Tooltip.m_257550_(Component.m_237113_(info.id()+"\nNormal max level: "+info.maxLevel()+(info.usable()?"":"\n"+info.reason()))));}}}
    /**
     * Turns an enum name into title-cased words, e.g. "ALLY_HEAL" becomes "Ally Heal".
     */
    static String label(String value) { return Arrays.stream(value.toLowerCase(Locale.ROOT).split("_")).map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1)).collect(Collectors.joining(" ")); }
    /**
     * Field labels are drawn only when the selected spell is drafted, and the name and error are
     * clipped to fit; the 18-pixel row icons are drawn after the widgets so they sit on top,
     * beside each visible row.
     */
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) { m_280273_(g); g.m_280653_(f_96547_,f_96539_,f_96543_/2,10,0xFFE5BC); g.m_280488_(f_96547_,"Search / @mod",9,22,0xB8C7D8); MageBridge.Info info=MageBridge.info(selected); if(info!=null){g.m_280488_(f_96547_,f_96547_.m_92834_(I18n.m_118938_(info.name()),pane()-12),pane()+6,34,0xFFFFFF); if(spells.containsKey(selected)){g.m_280488_(f_96547_,"Level (native max "+info.maxLevel()+")",pane()+6,85,0xB8C7D8); g.m_280488_(f_96547_,"Cooldown seconds (-1 = native)",pane()+6,126,0xB8C7D8);} } g.m_280488_(f_96547_,f_96547_.m_92834_(error,f_96543_-18),9,f_96544_-42,0xFFB0A0); super.m_88315_(g,mx,my,partial); for(int i=0;i<rows.size()&&offset+i<filtered.size();i++){ ResourceLocation icon=filtered.get(offset+i).icon(); g.m_280163_(icon,10,81+i*23,0.0F,0.0F,18,18,18,18);} }
    /**
     * Wheel input inside the list area moves one row per notch, upward for positive delta;
     * refresh() clamps the result.
     */
    @Override public boolean m_6050_(double mx,double my,double delta){if(mx<pane()&&my>=80&&my<f_96544_-36){offset+=delta>0?-1:1;refresh();return true;}return super.m_6050_(mx,my,delta);}
    /**
     * Each EditBox child is forwarded m_94120_ on every m_86600_; closing and removal both stop
     * the preview, so it does not outlive the editor.
     */
    @Override public void m_86600_(){ for(var child:m_6702_()) if(child instanceof EditBox box) box.m_94120_(); } @Override public boolean m_7043_(){return false;} @Override public void m_7379_(){MagePreviewClient.stop();f_96541_.m_91152_(parent);} @Override public void m_7861_(){MagePreviewClient.stop();}

    /**
     * Edits a draft of one rule held in separate fields, with the numeric values kept as text
     * until build() parses them. Changes reach the parent's map only through Save rule or Remove
     * rule, each writing a new spell record. The screen also drives MagePreviewClient, including a
     * delayed restart after scene or distance changes.
     */
    private static final class RuleScreen extends Screen {
        /**
         * id and index locate the rule in the parent's map; health, range and distance hold the
         * raw edit box text.
         */
        private final MageEditorScreen parent; private final String id; private final int index; private MageSpec.Role role; private MageSpec.When when; private boolean position; private int priority; private String health,range,distance;
        /**
         * previewRestart counts ticks down to a delayed restart, with 0 meaning none is pending;
         * previewStarted records whether a preview was launched, so distance changes restart only
         * an active preview.
         */
        private String error = ""; private final PreviewDistanceControls previewDistance = new PreviewDistanceControls(); private int previewRestart; private boolean previewStarted; private PreviewSceneOptions sceneOptions; private PreviewGuide guide; private final DraftUndo undo = new DraftUndo("role","when","position","priority","health","range","distance");
        /**
         * Copies the rule out of the parent's map, turning numbers into text with Double.toString
         * so they parse back unchanged; the camera is reset each time the screen opens.
         */
        RuleScreen(MageEditorScreen parent,String id,int index){super(Component.m_237113_("Spell Usage Rule"));this.parent=parent;this.id=id;this.index=index;MageSpec.Rule r=parent.spells.get(id).rules().get(index);role=r.role();when=r.when();position=r.atPosition();priority=r.priority();health=Double.toString(r.healthPercent());range=Double.toString(r.range());distance=Double.toString(r.triggerDistance());MagePreviewClient.resetCamera();}
        /**
         * Every button from this helper goes through undo.edit and spans the left column.
         */
        private Button button(String text,int y,Runnable action){return m_142416_(Button.m_253074_(Component.m_237113_(text),b->undo.edit(this,action)).m_252987_(12,y,f_96543_/2-24,20).m_253136_());}
        @Override protected void m_7856_(){undo.observe(this);m_169413_();
            // Role cycles in declaration order and wraps to the first; guide is cleared so the
            // rebuild makes a new one with the new role's description, and the preview stops
            // because it shows the old rule.
            button("Role: "+label(role.name()),33,()->{stopPreview();role=MageSpec.Role.values()[(role.ordinal()+1)%MageSpec.Role.values().length];guide=null;m_7856_();}).m_257544_(Tooltip.m_257550_(Component.m_237113_(description(role))));
            button("Usage: "+label(when.name()),56,()->{stopPreview();when=MageSpec.When.values()[(when.ordinal()+1)%MageSpec.When.values().length];m_7856_();}).m_257544_(Tooltip.m_257550_(Component.m_237113_("Auto: whenever the rule is eligible. Combat: only with a valid enemy. Peace: only without a valid enemy.")));
            button("Cast at Position: "+(position?"On":"Off"),79,()->{stopPreview();position=!position;m_7856_();}).m_257544_(Tooltip.m_257550_(Component.m_237113_("Aim at the target's location when casting begins, rather than tracking its body. Area spells can act at that fixed location. Entity-only spells may have no effect there; check Preview Spell.")));
            // Priority cycles 1, 2, 3, 1 through priority%3+1; unlike the other toggles, it leaves
            // the preview running.
            button("Priority: "+priority,102,()->{priority=priority%3+1;m_7856_();}).m_257544_(Tooltip.m_257550_(Component.m_237113_("3: highest, 1: lowest. Eligible rules with equal priority are picked at random. Rules of the same spell share its cooldown.")));
            // Health appears only for the two healing roles and trigger distance only for
            // SELF_ESCAPE and ENEMY_CLOSE, at the same y; hidden values are still kept and parsed
            // by build().
            edit("Cast range (-1: default 32)",range,137,v->range=v); if(role==MageSpec.Role.SELF_HEAL||role==MageSpec.Role.ALLY_HEAL)edit("Health below %",health,177,v->health=v); if(role==MageSpec.Role.SELF_ESCAPE||role==MageSpec.Role.ENEMY_CLOSE)edit("Trigger distance",distance,177,v->distance=v);
            // Replaces the rule at index in a new list and a new spell record; a parse failure
            // keeps the screen open with the message.
            m_142416_(Button.m_253074_(Component.m_237113_("Save rule"),b->{try{MageSpec.Spell s=parent.spells.get(id);ArrayList<MageSpec.Rule> rules=new ArrayList<>(s.rules());rules.set(index,build());parent.spells.put(id,new MageSpec.Spell(s.id(),s.enabled(),s.level(),s.cooldownSeconds(),rules,s.sounds()));m_7379_();}catch(RuntimeException bad){error=bad.getMessage();}}).m_252987_(12,f_96544_-28,80,20).m_253136_());
            // Inactive while the spell has one rule, so this screen cannot leave a drafted spell
            // with no rules.
            Button remove=m_142416_(Button.m_253074_(Component.m_237113_("Remove rule"),b->{MageSpec.Spell s=parent.spells.get(id);ArrayList<MageSpec.Rule> rules=new ArrayList<>(s.rules());rules.remove(index);parent.spells.put(id,new MageSpec.Spell(s.id(),s.enabled(),s.level(),s.cooldownSeconds(),rules,s.sounds()));m_7379_();}).m_252987_(98,f_96544_-28,90,20).m_253136_());remove.f_93623_=parent.spells.get(id).rules().size()>1;
            // Keeps the current role and reloads every other value from that role's defaults.
            m_142416_(Button.m_253074_(Component.m_237113_("Reset"),b->undo.edit(this,()->{stopPreview();MageSpec.Rule r=MageSpec.Rule.defaults(role);when=r.when();position=r.atPosition();priority=r.priority();health=r.healthPercent()+"";range=r.range()+"";distance=r.triggerDistance()+"";error="Defaults restored in this rule draft.";m_7856_();})).m_252987_(194,f_96544_-28,60,20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Undo"),b->{if(undo.undo(this)){stopPreview();m_7856_();}}).m_252987_(260,f_96544_-28,60,20).m_253136_()).f_93623_=undo.available();
            m_142416_(Button.m_253074_(Component.m_237113_("Back"),b->m_7379_()).m_252987_(f_96543_-76,f_96544_-28,64,20).m_253136_());
            // Previews an enabled copy of the spell holding only the current draft rule, at the
            // chosen distance; saved scene options are applied after the start.
            m_142416_(Button.m_253074_(Component.m_237113_("Preview Spell / Replay"),b->{try{MageSpec.Spell s=parent.spells.get(id);MagePreviewClient.start(parent.entity.get(),new MageSpec.Spell(id,true,s.level(),s.cooldownSeconds(),List.of(build()),s.sounds()),previewDistance.distance());if(sceneOptions!=null)MagePreviewClient.options(sceneOptions);previewStarted=true;}catch(RuntimeException bad){error=bad.getMessage();}}).m_252987_(f_96543_/2+8,f_96544_-79,f_96543_/2-20,20).m_253136_());
            // The guide is created once and kept across rebuilds until a role change clears it.
            if(guide==null)guide=new PreviewGuide(description(role),"This scene casts the selected usage rule once. Only spells declaring native recasts repeat, with a one-second delay. Continuous spells retain their native pulse timing. Watch actual health, effects and projectiles.","Scene Settings controls initial health and opponent attacks / movement. Distance chooses Near, Medium, Far or a custom spacing. Changes here do not alter the saved unit.");
            // Applying scene settings schedules a restart 22 ticks later and marks the preview as
            // started.
            m_142416_(Button.m_253074_(Component.m_237113_("Scene Settings"),b->f_96541_.m_91152_(new PreviewSceneSettingsScreen(this,sceneOptions==null?PreviewSceneOptions.DEFAULT:sceneOptions,v->{sceneOptions=v;previewRestart=22;previewStarted=true;}))).m_252987_(f_96543_/2+8,57,f_96543_/2-20,20).m_253136_());
            guide.add(f_96543_/2+8,f_96544_-103,f_96543_/2-20,b->m_142416_(b));
            // A distance change schedules the same 22-tick restart, but only after a preview has
            // been started.
            previewDistance.add(f_96547_,f_96543_/2+8,33,f_96543_/2-20,widget->m_142416_(widget),()->{if(previewStarted)previewRestart=22;});
            // The two camera buttons split the column: a width of 480 gives (240-24)/2 = 108 each.
            int cameraButton = (f_96543_ / 2 - 24) / 2;
            m_142416_(Button.m_253074_(Component.m_237113_("Stop preview"), b -> stopPreview())
                    .m_252987_(f_96543_ / 2 + 8, f_96544_ - 55, cameraButton, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Reset view"), b -> MagePreviewClient.resetCamera())
                    .m_252987_(f_96543_ / 2 + 12 + cameraButton, f_96544_ - 55, cameraButton, 20)
                    .m_253136_())
                    .m_257544_(Tooltip.m_257550_(Component.m_237113_("Left drag rotates the private preview. Right or middle drag pans. Mouse wheel zooms. Replay keeps the current view.")));
        }
        /**
         * Clears the pending restart and the started flag before stopping, so the next tick does
         * not relaunch the preview.
         */
        private void stopPreview(){previewRestart=0;previewStarted=false;MagePreviewClient.stop();}
        private static String description(MageSpec.Role r){return switch(r){case SELF_HEAL->"Heal this unit when its health falls below the chosen percentage.";case SELF_BUFF->"Cast a beneficial spell on this unit.";case SELF_ESCAPE->"Cast away from an enemy inside the trigger distance. Choose a movement/escape spell.";case ALLY_HEAL->"Heal a visible ally with the lowest health percentage, including friendly players.";case ALLY_BUFF->"Buff a visible nearby ally. If none is available, buff this unit.";case ENEMY->"Cast at the current enemy, within the chosen cast range.";case TARGET_ENEMY->"Cast at the current enemy only when no friendly unit blocks the direct aim.";case ENEMY_CLOSE->"Cast at the current enemy only inside the trigger distance.";case SUMMON->"Summon helpers near the current enemy, or near this unit while at peace. Helpers inherit the caster's army.";case SUMMON_CONTROL->"Cast on a visible helper summoned by this unit. Choose a spell compatible with that helper.";case COUNTER->"Cast at an enemy actively casting an Iron's Spells spell.";};}
        private void edit(String name,String value,int y,Consumer<String> change){EditBox box=m_142416_(new EditBox(f_96547_,12,y,f_96543_/2-24,20,Component.m_237113_(name)));box.m_94199_(20);box.m_94144_(value);box.m_94151_(v->undo.edit(this,()->change.accept(v)));}
        private MageSpec.Rule build(){return new MageSpec.Rule(role,when,position,priority,Double.parseDouble(health),Double.parseDouble(range),Double.parseDouble(distance));}
        /**
         * The preview viewport is drawn before the widgets, and its last argument is false while
         * the guide is open; the guide is drawn after the widgets and starts lower, at 102, on
         * screens at least 300 tall.
         */
        @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){m_280273_(g);g.m_280653_(f_96547_,f_96539_,f_96543_/2,11,0xFFE5BC);g.m_280488_(f_96547_,"Cast range (-1 = default 32)",12,126,0xB8C7D8);if(role==MageSpec.Role.SELF_HEAL||role==MageSpec.Role.ALLY_HEAL)g.m_280488_(f_96547_,"Use when health is below %",12,166,0xB8C7D8);if(role==MageSpec.Role.SELF_ESCAPE||role==MageSpec.Role.ENEMY_CLOSE)g.m_280488_(f_96547_,"Enemy trigger distance",12,166,0xB8C7D8);MagePreviewClient.draw(g,f_96543_/2+8,81,f_96543_/2-20,f_96544_-191,partial,!guide.isOpen());super.m_88315_(g,mx,my,partial);int guideY=f_96544_>=300?102:81;guide.draw(g,f_96543_/2+8,guideY,f_96543_/2-20,f_96544_-111-guideY);g.m_280488_(f_96547_,f_96547_.m_92834_(error,f_96543_-24),12,f_96544_-40,0xFFB0A0);}
        /**
         * When the countdown reaches zero, the preview restarts with the current draft exactly as
         * the Preview button does, and any error goes to the status line.
         */
        @Override public void m_86600_(){previewDistance.tick();if(previewRestart>0&&--previewRestart==0){try{MageSpec.Spell s=parent.spells.get(id);MagePreviewClient.start(parent.entity.get(),new MageSpec.Spell(id,true,s.level(),s.cooldownSeconds(),List.of(build()),s.sounds()),previewDistance.distance());if(sceneOptions!=null)MagePreviewClient.options(sceneOptions);}catch(RuntimeException bad){error=bad.getMessage();}}for(var child:m_6702_())if(child instanceof EditBox box)box.m_94120_();}
        /**
         * The preview sees clicks first; when it consumes one, m_7522_ receives null so no widget
         * keeps focus.
         */
        @Override public boolean m_6375_(double x,double y,int button){if(MagePreviewClient.mouseClicked(x,y,button)){m_7522_(null);return true;}return super.m_6375_(x,y,button);}
        /**
         * Drags, releases and wheel input likewise reach the preview before the widgets.
         */
        @Override public boolean m_7979_(double x,double y,int button,double dx,double dy){return MagePreviewClient.mouseDragged(button,dx,dy)||super.m_7979_(x,y,button,dx,dy);}
        @Override public boolean m_6348_(double x,double y,int button){return MagePreviewClient.mouseReleased(button)||super.m_6348_(x,y,button);}
        @Override public boolean m_6050_(double x,double y,double delta){return MagePreviewClient.mouseScrolled(x,y,delta)||super.m_6050_(x,y,delta);}
        /**
         * Returning goes to the parent editor, whose draft already holds any saved rule change.
         */
        @Override public boolean m_7043_(){return false;}@Override public void m_7379_(){MagePreviewClient.stop();f_96541_.m_91152_(parent);}
        @Override public void m_7861_(){MagePreviewClient.stop();}
    }
}
