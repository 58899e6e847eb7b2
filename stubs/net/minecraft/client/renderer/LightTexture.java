// Stand-in for Minecraft's LightTexture (not the real class): the light map switch; it draws nothing.
package net.minecraft.client.renderer;

public class LightTexture {
    public void m_109896_() {
    }

    public void m_109891_() {
    }
}
