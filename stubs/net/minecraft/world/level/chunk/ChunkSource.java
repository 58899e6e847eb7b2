// Stand-in for Minecraft's ChunkSource (not the real class): which chunks of a level are loaded; a stand-in level has them all.
package net.minecraft.world.level.chunk;

public class ChunkSource {
    public boolean m_5563_(int chunkX, int chunkZ) {
        return true;
    }
}
