// Stand-in for Minecraft's Minecraft (not the real class): the single client: its player, level, screen, options and managers; ticks on demand.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft extends ReentrantBlockableEventLoop<Runnable> {
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font();
    public final MouseHandler f_91067_;
    public final KeyboardHandler f_91068_;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final ParticleEngine f_91061_;
    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    public Entity f_91076_;

    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ProfilerFiller profiler = InactiveProfiler.f_18554_;
    private final Thread thread = Thread.currentThread();

    /** Creates the client and makes it the instance that m_91087_ returns. */
    public Minecraft(File gameDirectory) {
        super("Client");
        instance = this;
        this.f_91069_ = gameDirectory;
        this.f_91066_ = new Options(this, gameDirectory);
        this.f_91067_ = new MouseHandler(this);
        this.f_91068_ = new KeyboardHandler(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
        this.f_91063_ = new GameRenderer(this);
        this.f_91060_ = new LevelRenderer(this);
        this.f_91061_ = new ParticleEngine();
    }

    /** The client; made on first use with the working directory as game directory. */
    public static Minecraft m_91087_() {
        if (instance == null) {
            new Minecraft(new File("."));
        }
        return instance;
    }

    /** Opens screen (null closes the open one): the replaced screen is removed, the new one initialised at the GUI size. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            KeyMapping.m_90847_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /**
     * One client tick: queued tasks, then Forge's client tick events around the open screen's tick.
     * Client entities are not ticked here (a stand-in client level may share the server's entities).
     */
    public void m_91398_() {
        m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Override
    protected Runnable m_6681_(Runnable runnable) {
        return runnable;
    }

    @Override
    protected boolean m_6362_(Runnable task) {
        return true;
    }

    @Override
    protected Thread m_6304_() {
        return thread;
    }

    public Window m_91268_() {
        return window;
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    /** The partial tick of the frame being drawn: frames are drawn on whole ticks here. */
    public float m_91296_() {
        return 0.0F;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public MobEffectTextureManager m_91306_() {
        return mobEffectTextures;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public ProfilerFiller m_91307_() {
        return profiler;
    }
}
