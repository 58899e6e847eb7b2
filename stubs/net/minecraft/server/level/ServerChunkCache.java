// Stand-in for Minecraft's ServerChunkCache (not the real class): the chunk source of a server level (every chunk in memory).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
}
