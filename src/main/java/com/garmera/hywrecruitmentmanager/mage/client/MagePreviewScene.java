package com.garmera.hywrecruitmentmanager.mage.client;

import com.garmera.hywrecruitmentmanager.mage.MagePreviewNetwork;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewStage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.registries.ForgeRegistries;

/** The client level a preview renders into. It answers block queries from the
 * preview stage plus sent terrain, sends its particles to the preview particle
 * list and replays its sounds through {@link MagePreviewClient}. */
public final class MagePreviewScene extends ClientLevel
{
	// The scene currently running work on this thread.
	private static final ThreadLocal<MagePreviewScene> ACTIVE = new ThreadLocal<>();

	private BlockPos origin = BlockPos.f_121853_;

	public void origin(BlockPos origin)
	{
		// The origin is stored once here and applied at read time, so moving it shifts the whole
		// stage without touching the stage-local terrain map.
		this.origin = origin.m_7949_();
	}

	public BlockPos origin()
	{
		return origin;
	}

	// Sent terrain in stage-local coordinates. It is consulted before the static
	// stage, so it wins where both have a block.
	private final Map<BlockPos, BlockState> terrain = new HashMap<>();

	/**
	 * Terrain is only ever added or overwritten, never removed. A later change at the same
	 * position replaces the earlier one.
	 */
	public void terrain(CompoundTag changes)
	{
		ListTag entries = changes.m_128437_("changes", 10);
		// The 512 cap counts entries read, not entries kept, so out-of-bounds entries still use up
		// part of it.
		for (int i = 0; i < Math.min(512, entries.size()); i++)
		{
			CompoundTag change = entries.m_128728_(i);
			BlockPos local = new BlockPos(change.m_128451_("x"), change.m_128451_("y"), change.m_128451_("z"));
			// The bounds are inclusive: x in -36..36, z in -8..8, y in -1..6. For example, (36, 6,
			// -8) is kept and (37, 0, 0) is dropped.
			if (Math.abs(local.m_123341_()) > 36
				|| Math.abs(local.m_123343_()) > 8
				|| local.m_123342_() < -1
				|| local.m_123342_() > 6)
				continue; // Only changes inside the stage bounds are kept.
			terrain.put(local, Block.m_49803_(change.m_128451_("state")));
		}
	}

	public Map<BlockPos, BlockState> blocks()
	{
		// The stage blocks with sent terrain on top, moved by the scene origin.
		Map<BlockPos, BlockState> blocks = new LinkedHashMap<>(MagePreviewStage.blocks());
		// Terrain is put after the stage copy, so it replaces stage blocks at the same position.
		// New positions are appended after the stage order.
		blocks.putAll(terrain);
		Map<BlockPos, BlockState> out = new LinkedHashMap<>();
		// Each local position is offset by the origin, e.g. local (3, 0, -2) with origin (100, 64,
		// -20) gives (103, 64, -22).
		blocks.forEach((p, state) -> out.put(p.m_121955_(origin), state));
		return out;
	}

	public MagePreviewScene(Minecraft minecraft)
	{
		// This reads registries from Minecraft's current level, so a real level must already be
		// loaded when a scene is built.
		super(minecraft.m_91403_(),
			new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
			MagePreviewService.DIMENSION,
			minecraft.f_91073_.m_9598_().m_175515_(Registries.f_256787_)
				.m_246971_(MagePreviewService.DIMENSION_TYPE),
			// Small fixed chunk and simulation radius.
			2, 2,
			() -> minecraft.m_91307_(), minecraft.f_91060_, false, 0L);
	}

	/** The scene this thread is currently executing inside, or null. */
	public static MagePreviewScene active()
	{
		return ACTIVE.get();
	}

	/** The actor with this uuid among the scene's own entities, or null. */
	public Entity actor(UUID uuid)
	{
		return this.m_142646_().m_142694_(uuid);
	}

	/** Runs work while this scene is Minecraft's level and the active scene,
	 * then puts the real level and the previous active scene back. */
	public void inside(Runnable work)
	{
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel real = minecraft.f_91073_;
		// The previous level and active scene are captured before the swap, so nested inside calls
		// unwind to the right outer scene.
		MagePreviewScene outer = ACTIVE.get();
		minecraft.f_91073_ = this;
		ACTIVE.set(this);
		try
		{
			work.run();
		}
		finally
		{
			// This runs in finally, so the real level comes back even if the work throws.
			minecraft.f_91073_ = real;
			// Removing the entry, rather than setting null, leaves no thread-local value behind
			// after the outermost call.
			if (outer == null)
				ACTIVE.remove();
			else
				ACTIVE.set(outer);
		}
	}

	@Override
	public BlockState m_8055_(BlockPos pos)
	{
		// This undoes the origin shift that blocks() applies, e.g. world (103, 64, -22) with
		// origin (100, 64, -20) is local (3, 0, -2).
		BlockPos local = pos.m_121996_(origin);
		return terrain.getOrDefault(local, MagePreviewStage.block(local));
	}

	@Override
	public FluidState m_6425_(BlockPos pos)
	{
		// Fluids follow the block state, so sent terrain changes fluids too.
		return m_8055_(pos).m_60819_();
	}

	/** Every particle added to the scene goes to the preview particle list; the
	 * other particle overloads funnel into this one. */
	@Override
	public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz)
	{
		MagePreviewParticles.add(this, options, x, y, z, dx, dy, dz);
	}

	public void m_6493_(ParticleOptions options, boolean force, double x, double y, double z, double dx, double dy, double dz)
	{
		m_7106_(options, x, y, z, dx, dy, dz);
	}

	public void m_7107_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz)
	{
		m_7106_(options, x, y, z, dx, dy, dz);
	}

	public void m_6485_(ParticleOptions options, boolean force, double x, double y, double z, double dx, double dy, double dz)
	{
		m_7106_(options, x, y, z, dx, dy, dz);
	}

	/** Only the splash potion events (2002 and 2007) are drawn; every other
	 * level event is ignored. */
	@Override
	public void m_46796_(int type, BlockPos pos, int data)
	{
		if (type != 2002 && type != 2007)
			return;
		double x = pos.m_123341_() + 0.5D;
		double y = pos.m_123342_() + 0.5D;
		double z = pos.m_123343_() + 0.5D;
		ItemParticleOption burst = new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42736_)); // Item bits of the bottle.
		// The bottle bits move at most 0.125 per axis horizontally and 0 to 0.25 upward.
		for (int i = 0; i < 16; i++)
			m_7106_(burst, x, y, z,
				(this.f_46441_.m_188500_() - 0.5D) * 0.25D,
				this.f_46441_.m_188500_() * 0.25D,
				(this.f_46441_.m_188500_() - 0.5D) * 0.25D);
		// The data value holds 0xRRGGBB, e.g. 0xFF8000 gives r 1.0, g about 0.502, b 0.0.
		float r = ((data >> 16) & 0xFF) / 255.0F; // The potion color comes in data.
		float g = ((data >> 8) & 0xFF) / 255.0F;
		float b = (data & 0xFF) / 255.0F;
		for (int i = 0; i < 100; i++)
		{
			double angle = this.f_46441_.m_188500_() * Math.PI * 2.0D;
			// The radius lies in 0..4. Particles start within 0.4 blocks of the center but move
			// outward at the full radius.
			double radius = this.f_46441_.m_188500_() * 4.0D;
			SimpleParticleType dust = type == 2007 ? ParticleTypes.f_123751_ : ParticleTypes.f_123806_; // 2007 is the instant splash.
			MagePreviewParticles.colored(this, dust,
				x + Math.cos(angle) * radius * 0.1D, y + 0.3D, z + Math.sin(angle) * radius * 0.1D,
				Math.cos(angle) * radius, this.f_46441_.m_188500_() * 0.5D + 0.01D, Math.sin(angle) * radius,
				r, g, b, radius);
		}
		// This goes through the scene's own replay, like every other sound here.
		m_7785_(x, y, z, SoundEvents.f_12436_, SoundSource.NEUTRAL, 1.0F, 1.0F, false);
	}

	/** Replays a sound by its registry name through {@link MagePreviewClient}. */
	public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distDelay)
	{
		ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(sound);
		if (id == null)
			return; // Unregistered sound events cannot be replayed by name.
		// Only the name, source, volume and pitch are sent on. Position and distDelay are not
		// passed.
		MagePreviewClient.sound(new MagePreviewNetwork.Sound(id.toString(), source, volume, pitch));
	}

	/** The holder-based sound overloads funnel into the same m_7785_ replay. */
	public void m_262808_(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed)
	{
		m_7785_(x, y, z, sound.m_203334_(), source, volume, pitch, false);
	}

	public void m_213890_(Player except, Entity at, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed)
	{
		// The entity's position is read here but is dropped by the replay.
		m_7785_(at.m_20185_(), at.m_20186_(), at.m_20189_(), sound.m_203334_(), source, volume, pitch, false);
	}
}
