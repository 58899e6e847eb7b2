/*
 * Records particle packets from an allow-listed set of Iron's Spellbooks packet classes by
 * serialising them into a tag through their own toBytes method. Later it decodes those bytes by
 * hand and calls the matching static handler on the client cast helper. capture and replay share
 * the supported check and the 1024-byte cap. replay accepts a payload only when it holds exactly
 * the expected fields with no trailing bytes. Any reflection, decode or range failure drops the
 * particle silently.
 */
package com.garmera.hywrecruitmentmanager.mage;

import io.netty.buffer.Unpooled;

import java.util.Map;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Captures supported Iron's Spellbooks particle packets as NBT and replays them through the
 * client's native particle handlers. Unknown or malformed payloads are discarded.
 */
public final class PreviewIronsParticles
{
	private PreviewIronsParticles() {}

	private static final String PREFIX = "io.redspace.ironsspellbooks.network.particles.";
	/**
	 * Packets whose payload is one position (three doubles, 24 bytes), mapped to their client
	 * handler method names.
	 */
	private static final Map<String, String> SINGLE_POSITION_HANDLERS = Map.of(
			"HealParticlesPacket", "handleClientsideHealParticles",
			"AbsorptionParticlesPacket", "handleClientsideAbsorptionParticles",
			"OakskinParticlesPacket", "handleClientboundOakskinParticles",
			"RegenCloudParticlesPacket", "handleClientsideRegenCloudParticles",
			"FortifyAreaParticlesPacket", "handleClientsideFortifyAreaParticles");
	/**
	 * Packets with two positions (48 bytes); the first position read is passed as the first
	 * handler argument.
	 */
	private static final Map<String, String> TWO_POSITION_HANDLERS = Map.of(
			"BloodSiphonParticlesPacket", "handleClientboundBloodSiphonParticles",
			"TeleportParticlesPacket", "handleClientboundTeleport",
			"FrostStepParticlesPacket", "handleClientboundFrostStep");

	public static boolean supported(String simpleName)
	{
		return SINGLE_POSITION_HANDLERS.containsKey(simpleName) || TWO_POSITION_HANDLERS.containsKey(simpleName)
				|| simpleName.equals("FieryExplosionParticlesPacket")
				|| simpleName.equals("ShockwaveParticlesPacket");
	}

	public static CompoundTag capture(Object packet)
	{
		if (packet == null) return null;
		String type = packet.getClass().getName();
		if (!type.startsWith(PREFIX)) return null;
		// Only classes directly in the particles package qualify; a nested class keeps its $ part
		// in the simple name and fails the supported check.
		String simple = type.substring(PREFIX.length());
		if (!supported(simple)) return null;
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		try
		{
			packet.getClass().getMethod("toBytes", FriendlyByteBuf.class).invoke(packet, buf);
			// Payloads over 1024 bytes are rejected here and again in replay.
			if (buf.readableBytes() > 1024)
				return null;
			byte[] bytes = new byte[buf.readableBytes()];
			buf.readBytes(bytes);
			CompoundTag data = new CompoundTag();
			data.m_128359_("nativeParticle", simple);
			data.m_128382_("nativeParticleData", bytes);
			return data;
		}
		catch (ReflectiveOperationException | LinkageError | RuntimeException ignored)
		{
			return null;
		}
		finally
		{
			buf.release();
		}
	}

	/** Replays a captured particle packet only if its payload decodes fully and finitely. */
	public static void replay(CompoundTag data)
	{
		String simple = data.m_128461_("nativeParticle");
		byte[] bytes = data.m_128463_("nativeParticleData");
		if (!supported(simple) || bytes.length > 1024
				|| !MageBridge.available())
			return;
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
		try
		{
			Class<?> helper = Class.forName("io.redspace.ironsspellbooks.player.ClientSpellCastHelper");
			// Every supported layout starts with one position; a non-finite component or too few
			// bytes throws and ends in the catch.
			Vec3 center = vector(buf);
			if (SINGLE_POSITION_HANDLERS.containsKey(simple))
			{
				// Leftover bytes mean the layout did not match, so nothing is shown.
				if (buf.isReadable()) return;
				helper.getMethod(SINGLE_POSITION_HANDLERS.get(simple), Vec3.class).invoke(null, center);
			}
			else if (TWO_POSITION_HANDLERS.containsKey(simple))
			{
				Vec3 origin = vector(buf);
				if (buf.isReadable()) return;
				helper.getMethod(TWO_POSITION_HANDLERS.get(simple), Vec3.class, Vec3.class).invoke(null, center, origin);
			}
			else
			{
				// The two remaining kinds carry a float after the position, accepted only when
				// finite and from 0 to 64 inclusive; FieryExplosion must end there at 28 bytes,
				// while Shockwave continues with a particle type id.
				float value = buf.readFloat();
				if (!Float.isFinite(value) || value < 0F || value > 64F) return;
				if (simple.equals("FieryExplosionParticlesPacket"))
				{
					if (buf.isReadable()) return;
					helper.getMethod("handleClientboundFieryExplosion", Vec3.class, float.class)
							.invoke(null, center, value);
					return;
				}
				// A null id or leftover bytes ends the replay; an id with no registered particle
				// type is skipped without error.
				ResourceLocation id = ResourceLocation.m_135820_(buf.m_130136_(256));
				if (id == null || buf.isReadable()) return;
				ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(id);
				if (type != null)
				{
					helper.getMethod("handleClientboundShockwaveParticle",
							Vec3.class, float.class, ParticleType.class).invoke(null, center, value, type);
				}
			}
		}
		catch (ReflectiveOperationException | LinkageError | RuntimeException ignored)
		{
			// Unavailable handlers or malformed data are skipped.
		}
		finally
		{
			buf.release();
		}
	}

	/**
	 * Reads three doubles in x, y, z order and throws on NaN or infinite values, which the
	 * caller's catch turns into a skipped replay.
	 */
	private static Vec3 vector(FriendlyByteBuf buf)
	{
		double x = buf.readDouble();
		double y = buf.readDouble();
		double z = buf.readDouble();
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			throw new IllegalArgumentException("Invalid native particle position");
		return new Vec3(x, y, z);
	}
}
