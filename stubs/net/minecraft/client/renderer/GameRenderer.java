// Stand-in for Minecraft's GameRenderer (not the real class): owns the main camera; a frame renders the HUD event and the open screen with draw calls that do nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer {
    private static final ShaderInstance PARTICLE_SHADER = new ShaderInstance("particle");

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance m_172829_() {
        return PARTICLE_SHADER;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** One frame: the camera follows the player, Forge's HUD event runs, then the open screen renders at the pointer. */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (renderLevel && minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            mainCamera.m_90575_(minecraft.f_91073_, minecraft.f_91074_, false, false, partialTick);
            if (!minecraft.f_91066_.f_92062_) {
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.m_91268_(), graphics, partialTick));
            }
        }
        if (minecraft.f_91080_ != null) {
            int mouseX = (int) (minecraft.f_91067_.m_91589_() * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_());
            int mouseY = (int) (minecraft.f_91067_.m_91594_() * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_());
            minecraft.f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        graphics.m_280262_();
    }
}
