/*
 * Keeps the client's copy of the editor catalog and adds the unit editor button to the recruitment
 * screens. The server streams a snapshot as numbered frames. A begin frame resets the buffers and
 * records the revision and edit flag, item frames of the same revision fill the buffers, and the
 * end frame publishes an immutable Snapshot and notifies the matching open screen. Message and
 * scroll-save frames skip this buffering and go straight to the current screen or chat. All state
 * is static, so logout drops both the snapshot and any partial transfer.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.network.EditorNetwork;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.client.screen.RecruitmentCartScreen;
import ydmsama.hundred_years_war.client.screen.RecruitmentRaceSelectionScreen;
import ydmsama.hundred_years_war.client.screen.RecruitmentScreen;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientEditor {
    /**
     * Immutable result of one complete transfer; the five-argument constructor sets trash to an
     * empty list.
     */
    public record Snapshot(long revision, boolean mayEdit, List<UnitTemplate> templates,
                           List<UnitTemplate> imports, List<FactionDefinition> factions,
                           List<TrashedUnit> trash) {
        public Snapshot(long revision, boolean mayEdit, List<UnitTemplate> templates,
                        List<UnitTemplate> imports, List<FactionDefinition> factions) {
            this(revision, mayEdit, templates, imports, factions, List.of());
        }
    }
    /**
     * Starts empty at revision 0 with editing denied, and is replaced only by an end frame or
     * logout.
     */
    private static Snapshot snapshot = new Snapshot(0L, false, List.of(), List.of(), List.of());
    /**
     * Buffers for the transfer in progress; a null incoming means no transfer is open, so item and
     * end frames are ignored.
     */
    private static List<UnitTemplate> incoming, imports;
    private static List<FactionDefinition> factions;
    private static List<TrashedUnit> trash;
    private static long revision;
    private static boolean mayEdit;
    private ClientEditor() {}

    public static Snapshot snapshot() { return snapshot; }
    /**
     * Requires both the template id and its category id to match; returns the first hit, or null
     * when nothing matches.
     */
    public static UnitTemplate find(String category, String id) {
        return snapshot.templates.stream().filter(template -> template.id().equals(id)
                && template.category().id().equals(category)).findFirst().orElse(null);
    }
    public static UnitTemplate find(String category, String familyId, int level) {
        return NativeTemplateCatalog.find(snapshot.templates, category, familyId, level).orElse(null);
    }

    public static String factionName(String id) {
        return snapshot.factions.stream().filter(faction -> faction.id().equals(id))
                .map(FactionDefinition::name).findFirst().orElse(null);
    }

    public static void accept(EditorNetwork.Frame frame) {
        Minecraft mc = Minecraft.m_91087_();
        // Frames that arrive without a loaded world or local player are dropped, begin and end
        // frames included.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Frame kinds: 0 begin, 1 faction, 2 template, 3 native import, 4 end, 5 message, 6 trash, 7 scroll save
        if (frame.kind() == 7) {
            // A scroll-save frame opens its screen at once with the parsed template and the
            // frame's revision, whatever the transfer state.
            mc.m_91152_(new ScrollSaveScreen(TemplateCodec.parse(frame.json()), frame.revision()));
            return;
        }
        if (frame.kind() == 5) {
            // The first matching open screen receives the flag and text; when none is open, the
            // text goes to chat.
            if (mc.f_91080_ instanceof ScrollSaveScreen save) save.feedback(frame.flag(), frame.json());
            else if (mc.f_91080_ instanceof SavedUnitPickerScreen picker) picker.feedback(frame.flag(), frame.json());
            else if (mc.f_91080_ instanceof UnitEditorScreen editor) editor.feedback(frame.flag(), frame.json());
            else if (mc.f_91080_ instanceof FactionEditorScreen editor) editor.feedback(frame.flag(), frame.json());
            else if (mc.f_91080_ instanceof TrashScreen editor) editor.feedback(frame.flag(), frame.json());
            else mc.f_91074_.m_5661_(Component.m_237113_(frame.json()), false);
            return;
        }
        if (frame.kind() == 0) {
            // A new begin discards any half-built transfer, because every buffer is replaced.
            revision = frame.revision(); mayEdit = frame.flag();
            incoming = new ArrayList<>(); factions = new ArrayList<>(); imports = new ArrayList<>();
            trash = new ArrayList<>();
            return;
        }
        // Frames with a different revision, or with no begin seen, are ignored, so a stale stream
        // cannot mix into a newer one.
        if (incoming == null || frame.revision() != revision) return;
        switch (frame.kind()) {
            case 2 -> {
                // Each buffer has a cap that is checked before adding, and going past it throws
                // out of accept; with 256 factions buffered, the 257th faction frame throws.
                if (incoming.size() >= TemplateStore.MAX_TEMPLATES) throw new IllegalArgumentException("Template snapshot too large");
                incoming.add(TemplateCodec.parse(frame.json()));
            }
            case 1 -> {
                if (factions.size() >= 256) throw new IllegalArgumentException("Faction snapshot too large");
                factions.add(TemplateCodec.GSON.fromJson(frame.json(), FactionDefinition.class));
            }
            case 3 -> {
                if (imports.size() >= 4096) throw new IllegalArgumentException("Native snapshot too large");
                imports.add(TemplateCodec.parse(frame.json()));
            }
            case 6 -> {
                if (trash.size() >= 2048) throw new IllegalArgumentException("Recycle-bin snapshot too large");
                trash.add(TemplateCodec.GSON.fromJson(frame.json(), TrashedUnit.class));
            }
            case 4 -> {
                // List.copyOf freezes the buffers, and nulling incoming means any further frames
                // need a new begin.
                snapshot = new Snapshot(revision, mayEdit, List.copyOf(incoming), List.copyOf(imports),
                        List.copyOf(factions), List.copyOf(trash));
                incoming = null;
                // A set flag opens a new editor on the snapshot; otherwise only the first matching
                // open screen is told.
                if (frame.flag()) mc.m_91152_(new UnitEditorScreen(snapshot));
                else if (mc.f_91080_ instanceof UnitEditorScreen editor) editor.catalogUpdated(snapshot);
                else if (mc.f_91080_ instanceof FactionEditorScreen editor) editor.catalogUpdated(snapshot);
                else if (mc.f_91080_ instanceof TrashScreen editor) editor.catalogUpdated(snapshot);
                else if (mc.f_91080_ instanceof SavedUnitPickerScreen picker) picker.catalogUpdated(snapshot);
                // An open recruitment screen asks for fresh recruitment data after every published
                // snapshot.
                if (mc.f_91080_ instanceof RecruitmentCartScreen || mc.f_91080_ instanceof RecruitmentScreen
                        || mc.f_91080_ instanceof RecruitmentRaceSelectionScreen) {
                    ClientPacketHandler.requestRecruitmentData(null);
                }
            }
            default -> {
            }
        }
    }

    @SubscribeEvent public static void screen(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof RecruitmentCartScreen
                || event.getScreen() instanceof RecruitmentScreen
                || event.getScreen() instanceof RecruitmentRaceSelectionScreen) {
            // The permission is checked again on click, and only then is the server asked to open
            // the editor.
            Button button = Button.m_253074_(Component.m_237113_("Unit editor"), ignored -> {
                if (mayOpenEditor()) EditorNetwork.requestOpen();
            }).m_252987_(6, 6, 116, 20).m_253136_();
            // Visibility and activity both follow mayOpenEditor, which passes 2 to m_20310_ on the
            // local player.
            button.f_93624_ = button.f_93623_ = mayOpenEditor();
            event.addListener(button);
        }
    }

    private static boolean mayOpenEditor() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20310_(2);
    }

    /**
     * At the end of each client tick the permission is re-applied to the button, found by its
     * "Unit editor" label, so a change after the screen opened shows or hides it.
     */
    @SubscribeEvent public static void permissions(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen instanceof RecruitmentCartScreen || screen instanceof RecruitmentScreen
                || screen instanceof RecruitmentRaceSelectionScreen) {
            for (GuiEventListener child : screen.m_6702_()) {
                if (child instanceof Button button && button.m_6035_().getString().equals("Unit editor")) {
                    button.f_93624_ = button.f_93623_ = mayOpenEditor();
                }
            }
        }
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets to the empty revision-0 snapshot and closes any open transfer; the other buffers
        // are replaced by the next begin frame.
        snapshot = new Snapshot(0L, false, List.of(), List.of(), List.of());
        incoming = null;
    }
}
