/*
 * Shows one particle in the shared MagePreviewClient scene. m_7856_ starts the visual preview and
 * adds a Back button. Each m_86600_ call may emit the particle, and rendering draws the preview
 * area under the widgets. Both Back and m_7861_ stop the shared preview, so no emission continues
 * after the screen goes away. Mouse input is split between the widgets and the preview camera.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.mage.client.MagePreviewClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;

/** Full-screen preview that emits the chosen particle every few ticks. */
final class ParticlePreviewScreen extends Screen {
    private final Screen parent;
    private final ParticleOptions particle;
    private int time;

    ParticlePreviewScreen(Screen parent, ParticleOptions particle) {
        super(Component.m_237113_("Particle Preview"));
        this.parent = parent;
        this.particle = particle;
    }

    protected void m_7856_() {
        MagePreviewClient.startVisual();
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(f_96543_ - 82, f_96544_ - 28, 70, 20).m_253136_());
    }

    public void m_86600_() {
        // The post-increment makes the first call emit at once, then every tenth call after it:
        // calls 0, 10, 20 and so on.
        if (time++ % 10 == 0) MagePreviewClient.particle(particle);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        MagePreviewClient.stop();
        f_96541_.m_91152_(parent);
    }

    public void m_7861_() { MagePreviewClient.stop(); }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFE5BC);
        MagePreviewClient.draw(g, 8, 34, f_96543_ - 16, f_96544_ - 74, pt);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_6375_(double x, double y, int b) {
        // Widgets get clicks first so the preview does not swallow the Back button. Release, drag
        // and scroll below go to the preview first instead.
        return super.m_6375_(x, y, b) || MagePreviewClient.mouseClicked(x, y, b);
    }
    @Override
    public boolean m_6348_(double x, double y, int b) {
        return MagePreviewClient.mouseReleased(b) || super.m_6348_(x, y, b);
    }
    @Override
    public boolean m_7979_(double x, double y, int b, double dx, double dy) {
        return MagePreviewClient.mouseDragged(b, dx, dy)
                || super.m_7979_(x, y, b, dx, dy);
    }
    @Override
    public boolean m_6050_(double x, double y, double d) {
        return MagePreviewClient.mouseScrolled(x, y, d) || super.m_6050_(x, y, d);
    }
}
