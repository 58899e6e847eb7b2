/*
 * Shows an editor where the player picks a PNG skin for a mob and sees it rendered live on a
 * separate copy of that mob. The constructor clones the original from its saved tag data, and
 * every skin change is pushed onto that copy through CustomSkinRuntime.set, so the preview updates
 * at once. Undo history covers only the skin field and is observed each time the widgets are
 * rebuilt. Apply either passes the skin straight to the save callback or, for a live unit, sends
 * it over the network and waits in a busy state until accept receives the matching reply.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.network.CustomSkinNetwork;
import com.garmera.hywrecruitmentmanager.editor.runtime.CustomSkinRuntime;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.client.utils.RenderingEntityTracker;

/** Appearance editor that previews a custom PNG skin on a copy of the mob. */
public final class CustomSkinScreen extends Screen {
    private final Screen parent;
    private final Mob preview;
    private final Consumer<SkinSpec> save;
    /**
     * Null when editing a draft. When it is set, Apply goes through the network, and accept only
     * answers replies for this unit.
     */
    private final UUID liveUnit;
    private SkinSpec skin;
    private String message = "Choose a PNG matching this mob's texture layout.";
    /**
     * True while a network apply is outstanding. Rebuilt widgets are then disabled, and the pick
     * button reads as waiting.
     */
    private boolean busy;
    /**
     * Tracks only the skin field, so changes to the message or busy state never create undo steps.
     */
    private final DraftUndo undo = new DraftUndo("skin");

    public CustomSkinScreen(Screen parent, Mob original, SkinSpec skin, Consumer<SkinSpec> save, UUID liveUnit) {
        super(Component.m_237113_("Customize Appearance"));
        this.parent = parent; this.skin = skin; this.save = save; this.liveUnit = liveUnit;
        if (!CustomSkinTextures.supported(original)) throw new IllegalArgumentException("Custom skins are unavailable for this model or HYW unit");
        preview = (Mob) original.m_6095_().m_20615_(original.m_9236_());
        if (preview == null) throw new IllegalArgumentException("Cannot preview this mob");
        CompoundTag state = new CompoundTag();
        // Copies the original's saved state onto the clone, then gives it a random UUID so the
        // copy has its own identity.
        original.m_20240_(state); preview.m_20258_(state);
        preview.m_20234_(-1); preview.m_20084_(UUID.randomUUID()); preview.m_21557_(true);
        CustomSkinRuntime.set(preview, skin);
    }

    @Override protected void m_7856_() {
        // Runs on every rebuild. A skin chosen in the file picker is set while this screen is
        // hidden, and this observe records it as an undo step once the screen returns.
        undo.observe(this);
        // The side column starts 16 pixels right of center. Button width is half the screen minus
        // 28, clamped to 90..170; a 400-wide screen gives x = 216 and width 170, because 172 is
        // clamped.
        int x = f_96543_ / 2 + 16, buttonWidth = Math.max(90, Math.min(170, f_96543_ / 2 - 28));
        m_142416_(Button.m_253074_(Component.m_237113_(busy ? "Please wait..." : "Select PNG"), b -> select())
                .m_252987_(x, 54, buttonWidth, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("Browse any folder or drive. PNG: 16–256 pixels per side, up to 12 KB after import. Match this mob's texture layout.")))
                .m_253136_()).f_93623_ = !busy;
        // Wrapped in undo.edit so that the reset becomes its own undo step.
        m_142416_(Button.m_253074_(Component.m_237113_("Reset Skin"), b -> {undo.edit(this, () -> {skin=SkinSpec.DEFAULT; CustomSkinRuntime.set(preview, skin); message="Original skin selected.";}); m_232761_();})
                .m_252987_(x, 82, buttonWidth, 20).m_253136_()).f_93623_ = !busy;
        // Undo writes the skin field back by reflection, so the preview and message have to be
        // refreshed here by hand.
        m_142416_(Button.m_253074_(Component.m_237113_("Undo"), b -> {if (undo.undo(this)) {CustomSkinRuntime.set(preview, skin); message="Previous skin restored."; m_232761_();}})
                .m_252987_(x, 108, buttonWidth, 20).m_253136_()).f_93623_ = !busy && undo.available();
        m_142416_(Button.m_253074_(Component.m_237113_("Apply"), b -> {
            // Without a live unit, the skin is saved and the screen closes at once. Otherwise the
            // screen stays open and disabled until accept sees the reply.
            if (liveUnit == null) { save.accept(skin); f_96541_.m_91152_(parent); }
            else { busy = true; CustomSkinNetwork.send(liveUnit, skin); m_232761_(); }
        }).m_252987_(12, f_96544_ - 32, 80, 20).m_253136_()).f_93623_ = !busy;
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(f_96543_ - 92, f_96544_ - 32, 80, 20).m_253136_());
    }

    private void select() { f_96541_.m_91152_(new SkinFilePickerScreen(this, selected -> { skin = selected; CustomSkinRuntime.set(preview, skin); message = "Selected: " + skin.name(); })); }

    /**
     * Static, so a network reply can reach whichever screen is open. Replies for another unit, or
     * arriving when this screen is not shown, are dropped. Success saves the skin and returns to
     * the parent; failure re-enables the widgets and shows the reply's message.
     */
    public static void accept(CustomSkinNetwork.Reply reply) { var minecraft = Minecraft.m_91087_(); if (!(minecraft.f_91080_ instanceof CustomSkinScreen screen) || !reply.unit().equals(screen.liveUnit)) return; screen.busy = false; screen.message = reply.message(); if (reply.success()) { screen.save.accept(screen.skin); minecraft.m_91152_(screen.parent); } else screen.m_232761_(); }

    @Override public boolean m_7043_() { return liveUnit == null; }
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g); g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 16, 0xFFFFFF);
        int bottom = f_96544_ - 72, center = f_96543_ / 4;
        g.m_280509_(10, 42, f_96543_ / 2 - 8, bottom + 12, 0xFF181818);
        // Fits the model inside the left panel. The width is divided by 1.8 times the mob's width,
        // the height by the mob's height (at least 1.8), and the result is capped at 100. For a
        // 400x300 screen (bottom 228) and a 0.6 by 1.95 mob: min(160/1.08 = 148, 173/1.95 = 88.7)
        // gives 88.
        int scale = (int) Math.max(1, Math.min(100, Math.min((f_96543_ / 2 - 40) / Math.max(1, preview.m_20205_() * 1.8),
                (bottom - 55) / Math.max(1.8, preview.m_20206_()))));
        boolean over = mouseX >= 10 && mouseX < f_96543_ / 2 - 8 && mouseY >= 42 && mouseY < bottom + 12;
        // The gaze follows the mouse only while it is over the panel. It is clamped to ±25
        // horizontally and ±20 vertically.
        float lookX = over ? Mth.m_14045_(center - mouseX, -25, 25) : 0, lookY = over ? Mth.m_14045_(bottom - scale - mouseY, -20, 20) : 0;
        // Clips drawing to the panel. The finally block pops the clip even if the entity render
        // throws.
        g.m_280588_(10, 42, f_96543_ / 2 - 8, bottom + 12);
        try { RenderingEntityTracker.runWithPreviewRendering(() -> InventoryScreen.m_274545_(g, center, bottom, scale, lookX, lookY, preview)); }
        finally { g.m_280618_(); }
        int tx = f_96543_ / 2 + 16; boolean custom = skin.custom();
        g.m_280554_(f_96547_, Component.m_237113_(custom ? skin.name() : "Original skin"), tx, 138, f_96543_ / 2 - 28, 0xFFFFFF);
        g.m_280554_(f_96547_, Component.m_237113_("Use this mob's texture layout. Model and animations are preserved."), tx, 164, f_96543_ / 2 - 28, 0xAAAAAA);
        // A null message shows a fixed import error. The line is trimmed to the screen width minus
        // 24.
        g.m_280488_(f_96547_, f_96547_.m_92834_(message == null ? "Cannot import PNG" : message, f_96543_ - 24), 12, f_96544_ - 52, 0xFFFF99);
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
