// Stand-in for Minecraft's MinecraftServer (not the real class): levels by dimension, players, commands, tick count, world folder and the tick loop.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer extends ReentrantBlockableEventLoop<TickTask> implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final int OPERATOR_LEVEL = 4;

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final Thread serverThread;
    private Path worldFolder;
    private int tickCount;

    /** A server whose thread is the one that creates it, saving under the given world folder. */
    public MinecraftServer(Path worldFolder) {
        super("Server");
        this.worldFolder = worldFolder;
        this.serverThread = Thread.currentThread();
    }

    public void setWorldFolder(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    /** Creates the level of a dimension and keeps it under its key. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        return level;
    }

    /** The overworld; a server without one answers with the first level added. */
    public ServerLevel m_129783_() {
        ServerLevel overworld = levels.get(Level.f_46428_);
        return overworld != null || levels.isEmpty() ? overworld : levels.values().iterator().next();
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Set<ResourceKey<Level>> m_129784_() {
        return levels.keySet();
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** The registries of the server, shared with its levels. */
    public RegistryAccess m_206579_() {
        ServerLevel overworld = m_129783_();
        if (overworld == null) throw new IllegalStateException("The server has no level yet");
        return overworld.m_9598_();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public Commands m_129892_() {
        return commands;
    }

    public int m_129921_() {
        return tickCount;
    }

    /** A path in the world folder: the folder itself for LevelResource.ROOT. */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.m_78187_()).normalize();
    }

    public int m_129944_(GameProfile profile) {
        return playerList.isOp(profile) ? playerList.opLevel(profile) : 0;
    }

    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, new Vec3(0.0D, 0.0D, 0.0D), 0.0F, 0.0F, overworld, OPERATOR_LEVEL, this, null);
    }

    /** One server tick: queued tasks, then every level, between the start and end tick events. */
    public void m_5705_(BooleanSupplier haveTime) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        m_18699_();
        for (ServerLevel level : levels.values()) level.m_8793_(haveTime);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    }

    /** Stops the server: every player is logged out and every level's saved data is written. */
    public void m_7041_() {
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
    }

    @Override
    protected TickTask m_6681_(Runnable runnable) {
        return new TickTask(tickCount, runnable);
    }

    @Override
    protected boolean m_6362_(TickTask task) {
        return true;
    }

    @Override
    protected Thread m_6304_() {
        return serverThread;
    }

    @Override
    public void m_213846_(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return false;
    }
}
