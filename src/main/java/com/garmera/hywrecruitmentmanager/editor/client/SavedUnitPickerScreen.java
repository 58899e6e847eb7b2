/*
 * Shows saved unit templates as a filterable list of buttons; clicking a row hands that template's
 * id to the consumer and returns to the parent screen. Purpose tabs, the search box and the
 * faction and category cycles all feed filtered(), which rows, checkboxes, the scroll bar and the
 * hover preview re-read on use; offset is the list index shown in the first row. When the parent
 * is a UnitEditorScreen and the snapshot allows editing, it adds either checkboxes with batch
 * delete or, under the "Edit HYW unit level" title, a restore action. Both send the snapshot
 * revision and set pending until feedback() arrives.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class SavedUnitPickerScreen extends Screen {
    private final Screen parent; private List<UnitTemplate> templates; private final Consumer<String> selected;
    private TemplatePurpose purpose; private final LibraryFilters filters = new LibraryFilters();
    private final LibraryHoverPreview preview = new LibraryHoverPreview(); private final List<Button> rows = new ArrayList<>();
    /**
     * checked holds ticked template ids in tick order; as a field it survives widget rebuilds and
     * is only pruned by catalogUpdated or the Clear button.
     */
    private final List<Button> checks = new ArrayList<>(); private final Set<String> checked = new LinkedHashSet<>();
    private int offset; private int listWidth; private int top; private Button faction, category, deleteSelected;
    /**
     * pending disables the delete, restore and checkbox controls from the moment a request is sent
     * until feedback() clears it.
     */
    private boolean pending; private String status = "";
    /**
     * A null purpose selects the "All" tab, so every template passes the purpose filter at first.
     */
    public SavedUnitPickerScreen(Screen parent, List<UnitTemplate> templates, Consumer<String> selected) { this(parent, "Saved Units", templates, null, selected); }
    public SavedUnitPickerScreen(Screen parent, String title, List<UnitTemplate> templates, TemplatePurpose initialPurpose, Consumer<String> selected) {
        super(Component.m_237113_(title)); this.parent=parent; this.templates=List.copyOf(templates); this.selected=selected; this.purpose=initialPurpose;
    }
    /**
     * Re-evaluated on every rebuild, so a permission change in the snapshot takes effect on the
     * next rebuild.
     */
    private boolean manage() { return parent instanceof UnitEditorScreen && ClientEditor.snapshot().mayEdit(); }
    /**
     * Mode is chosen by exact title text, so only the five-argument constructor can enter it; in
     * this mode catalogUpdated loads imports instead of templates.
     */
    private boolean nativeLibrary() { return f_96539_.getString().equals("Edit HYW unit level"); }

    /**
     * Collects translated names of live and trashed templates with a source, deduplicated in
     * insertion order; for example 10 names list the first 8 plus " and more", and none gives the
     * placeholder wording.
     */
    private String restoreSummary() {
        ClientEditor.Snapshot snap = ClientEditor.snapshot();
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        snap.templates().stream().filter(t -> t.source() != null).forEach(t -> names.add(I18n.m_118938_(t.name(), new Object[0])));
        snap.trash().stream().filter(t -> t.source() != null).forEach(t -> names.add(I18n.m_118938_(t.name(), new Object[0])));
        return "Restore ALL deleted HYW levels and reset modified HYW definitions. Known affected entries: "
            + (names.isEmpty() ? "hidden/deleted originals" : String.join(", ", names.stream().limit(8).toList())
            + (names.size() > 8 ? " and more" : ""))
            + ". Modified copies stay in Trash; custom units and living troops remain.";
    }

    /**
     * Rebuilt from scratch on each call; the purpose check runs before the shared search, faction
     * and category filters.
     */
    private List<UnitTemplate> filtered() { return templates.stream().filter(t -> purpose == null || t.usedFor(purpose)).filter(filters::matches).toList(); }
    /**
     * Drops checked ids that no longer exist so the delete count matches the catalog, forwards the
     * snapshot to an editor parent, then rebuilds.
     */
    public void catalogUpdated(ClientEditor.Snapshot snapshot) { templates=List.copyOf(nativeLibrary() ? snapshot.imports() : snapshot.templates()); checked.retainAll(templates.stream().map(UnitTemplate::id).toList()); if(parent instanceof UnitEditorScreen editor) editor.catalogUpdated(snapshot); m_232761_(); }
    /**
     * Clearing pending and rebuilding re-enables the restore button; status is drawn above the
     * Back button.
     */
    public void feedback(boolean success, String text) { pending=false; status=text; m_232761_(); }
    /**
     * Width is raised to at least 20 so buttons stay clickable on narrow screens.
     */
    private Button button(String text,int x,int y,int w,Runnable r){return m_142416_(Button.m_253074_(Component.m_237113_(text),b->r.run()).m_252987_(x,y,Math.max(20,w),20).m_253136_());}

    @Override protected void m_7856_() {
        // A rebuild re-runs this method, so the lists are emptied first; a null deleteSelected
        // makes refresh skip it outside delete mode.
        rows.clear(); checks.clear(); deleteSelected=null;
        // The list takes three fifths of the width, at least 150; for width 428, listWidth is 248
        // and each of the four tabs is 100 wide.
        listWidth=Math.max(150,f_96543_*3/5-8); int w=(f_96543_-28)/4;
        // Tab 0 maps to null (All) and tabs 1 to 3 to the first three purposes; the active tab is
        // disabled, and switching resets the offset and preview.
        for(int i=0; i<4; i++){ TemplatePurpose p=i==0?null:TemplatePurpose.values()[i-1]; Button b=button(p==null?"All":p.label,12+i*(w+1),30,w,()->{purpose=p;offset=0;preview.clear();m_232761_();}); b.f_93623_=purpose!=p; }
        EditBox search=m_142416_(new EditBox(f_96547_,12,56,listWidth-12,20,Component.m_237113_("Search saved units")));
        // Putting the stored query back keeps the search text across rebuilds.
        search.m_94199_(160); search.m_257771_(Component.m_237113_("Search name or mob ID")); search.m_94144_(filters.query());
        search.m_94151_(v->{filters.query(v);offset=0;refresh();});
        int half=(listWidth-14)/2;
        // Cycles through the factions of every template, not only the ones that pass the current
        // filters.
        faction=button("",12,81,half,()->{filters.cycleFaction(templates.stream().map(UnitTemplate::faction).toList());offset=0;refresh();});
        category=button("",14+half,81,half,()->{filters.cycleCategory();offset=0;refresh();});
        // Manage mode lowers the list to leave room for the action row at y 106.
        top=manage()?132:108;
        if(manage()) {
            if(!nativeLibrary()) {
                // Adds the ids of every filtered match across all pages; the set ignores ids
                // already ticked.
                button("Select all",12,106,74,()->{checked.addAll(filtered().stream().map(UnitTemplate::id).toList());refresh();}).m_257544_(Tooltip.m_257550_(Component.m_237113_("Select all units matching the current filters, including other pages.")));
                button("Clear",88,106,46,()->{checked.clear();refresh();});
                // After the dialog this screen is shown again; the request is sent only on confirm
                // with a non-empty selection and carries a copy of the ids.
                deleteSelected=button("Delete selected",136,106,listWidth-148,()->f_96541_.m_91152_(new ConfirmScreen(ok->{f_96541_.m_91152_(this);if(ok&&!checked.isEmpty()){EditorNetwork.deleteMany(ClientEditor.snapshot().revision(),List.copyOf(checked));pending=true;refresh();}},Component.m_237113_("Delete "+checked.size()+" saved units?"),Component.m_237113_("Move selected definitions to Trash. Living troops and paid orders remain."))));
            } else {
                Button restore=button("Restore HYW originals",12,106,listWidth-24,()->f_96541_.m_91152_(new ConfirmScreen(ok->{f_96541_.m_91152_(this);if(ok){EditorNetwork.restoreOriginals(ClientEditor.snapshot().revision());pending=true;m_232761_();}},Component.m_237113_("Restore original HYW units?"),Component.m_237113_(restoreSummary()))));
                restore.f_93623_=!pending;
            }
        }
        // For height 300 and top 132, (300-132-44)/24 gives 5 rows; at least one row is always
        // built.
        int count=Math.max(1,(f_96544_-top-44)/24);
        // Each slot resolves offset+slot against a fresh filtered list when clicked; a checkbox
        // removes its id, or adds it if remove found nothing.
        for(int i=0; i<count; i++){int slot=i; boolean boxes=manage()&&!nativeLibrary(); if(boxes)checks.add(button("",12,top+i*24,20,()->{List<UnitTemplate>l=filtered(); if(offset+slot<l.size()){String id=l.get(offset+slot).id(); if(!checked.remove(id))checked.add(id); refresh();}})); rows.add(button("",boxes?36:12,top+i*24,listWidth-(boxes?48:24),()->{List<UnitTemplate>l=filtered(); if(offset+slot<l.size()){selected.accept(l.get(offset+slot).id()); m_7379_();}}));}
        // The scroll bar reads the total and page size lazily and writes offset back through
        // refresh, which clamps it.
        m_142416_(new DragScrollBar(listWidth-7,top,count*24,()->filtered().size(),rows::size,()->offset,v->{offset=v;refresh();}));
        button("Back",f_96543_/2-40,f_96544_-28,80,this::m_7379_); refresh();
    }
    /**
     * Clamps offset to between 0 and size minus rows, so 12 matches in 5 rows allow offsets 0 to
     * 7; rows past the end are hidden with their checkboxes, and labels are trimmed to the button
     * width minus 12.
     */
    private void refresh(){List<UnitTemplate>list=filtered();offset=Math.max(0,Math.min(offset,Math.max(0,list.size()-rows.size())));if(faction!=null)faction.m_93666_(Component.m_237113_(filters.factionLabel()));if(category!=null)category.m_93666_(Component.m_237113_(filters.categoryLabel()));if(deleteSelected!=null){deleteSelected.f_93623_=!pending&&!checked.isEmpty();deleteSelected.m_93666_(Component.m_237113_("Delete ("+checked.size()+")"));}for(int i=0;i<rows.size();i++){Button b=rows.get(i);b.f_93624_=offset+i<list.size();if(i<checks.size()){Button c=checks.get(i);c.f_93624_=b.f_93624_;c.f_93623_=!pending;if(b.f_93624_)c.m_93666_(Component.m_237113_(checked.contains(list.get(offset+i).id())?"[x]":"[ ]"));}if(b.f_93624_){UnitTemplate t=list.get(offset+i);b.m_93666_(Component.m_237113_(f_96547_.m_92834_(I18n.m_118938_(t.name(), new Object[0])+" - "+LibraryFilters.categoryLabel(t.category())+" - Level "+t.level(),b.m_5711_()-12)));}}}
    /**
     * Inside the list area each wheel step moves one row, upward for a positive delta; refresh
     * keeps the result in range.
     */
    @Override public boolean m_6050_(double x,double y,double s){if(x<listWidth&&y>=top&&y<f_96544_-30){offset+=s>0?-1:1;refresh();return true;}return super.m_6050_(x,y,s);}
    @Override public void m_86600_(){for(var w:m_6702_())if(w instanceof EditBox b)b.m_94120_();}
    @Override public void m_7861_(){preview.clear();}
    /**
     * Closing returns to the parent instead of leaving the screen.
     */
    @Override public void m_7379_(){f_96541_.m_91152_(parent);}
    @Override public boolean m_7043_(){return false;}
    /**
     * The preview shows the first visible row under the cursor, or none when no row is hovered.
     */
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){m_280273_(g);g.m_280653_(f_96547_,f_96539_,f_96543_/2,11,0xFFE5BC);super.m_88315_(g,mx,my,partial);List<UnitTemplate>l=filtered();UnitTemplate hovered=null;for(int i=0;i<rows.size();i++)if(rows.get(i).f_93624_&&rows.get(i).m_5953_(mx,my)&&offset+i<l.size()){hovered=l.get(offset+i);break;}preview.render(g,hovered,listWidth+7,56,f_96543_-listWidth-19,Math.max(90,f_96544_-92),mx,my);if(l.isEmpty())g.m_280056_(f_96547_,"No units match these filters",12,top+4,0xB6C9D5,false);if(!status.isEmpty())g.m_280056_(f_96547_,f_96547_.m_92834_(status,f_96543_-24),12,f_96544_-40,0xB6C9D5,false);}
}
