package com.garmera.hywrecruitmentmanager.mage.client;

import com.garmera.hywrecruitmentmanager.mage.MageBridge;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Drives Iron's Spells casting visuals for preview actors.
 *
 * Every call into Iron's is reflective, so a missing or changed Iron's class
 * or method degrades the preview to "no effect" instead of a crash. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class PreviewSpellVisuals
{
	/**
	 * Static helpers only, never instantiated.
	 */
	private PreviewSpellVisuals()
	{
	}

	/**
	 * Lookups are repeated on every call. It throws if Iron's is absent, and both callers catch
	 * that.
	 */
	private static Object synced(LivingEntity actor) throws ReflectiveOperationException
	{
		Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
		Object magicData = magicDataClass.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, actor);
		return magicDataClass.getMethod("getSyncedData").invoke(magicData);
	}

	/** The ambient casts: the burning dash and client-side casting loops. */
	public static void tick(LivingEntity actor)
	{
		// This check runs before any reflection, so other entities pay no lookup cost.
		if (!MageBridge.available() || !MagePreviewService.preview(actor))
			return; // Only preview actors, and only with Iron's present.
		try
		{
			Object syncedData = synced(actor);
			Class<?> syncedDataClass = syncedData.getClass();

			/* Burning Dash: while spin-attacking or under the burning_dash
			 * effect with a fire spin attack, draw its ambient particles. */
			if (actor.m_21209_()
				|| actor.m_21220_().stream().anyMatch(e -> new ResourceLocation("irons_spellbooks", "burning_dash")
				.equals(ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_()))))
				if (Class.forName("io.redspace.ironsspellbooks.player.SpinAttackType")
					.getField("FIRE").get(null).equals(syncedDataClass.getMethod("getSpinAttackType").invoke(syncedData)))
					Class.forName("io.redspace.ironsspellbooks.spells.fire.BurningDashSpell")
						.getMethod("ambientParticles", ClientLevel.class, LivingEntity.class)
						.invoke(null, actor.m_9236_(), actor);

			// A null or non-Boolean result throws here and is swallowed, so the frame shows no
			// effect.
			if (!(Boolean) syncedDataClass.getMethod("isCasting").invoke(syncedData))
				return;
			String spell = (String) syncedDataClass.getMethod("getCastingSpellId").invoke(syncedData);
			if (spell.equals("irons_spellbooks:ray_of_siphoning"))
				siphoning(actor);
			// Ray of Siphoning maps to null and draws nothing more here; its particles come from
			// siphoning above.
			String type = switch (spell) // Spells with ambient particles; other spells draw nothing here.
			{
				case "irons_spellbooks:recall" -> "ender.RecallSpell";
				case "irons_spellbooks:raise_hell" -> "fire.RaiseHellSpell";
				default -> null;
			};
			if (type != null)
				Class.forName("io.redspace.ironsspellbooks.spells." + type)
					.getMethod("ambientParticles", LivingEntity.class, syncedDataClass)
					.invoke(null, actor, syncedData);
		}
		catch (ReflectiveOperationException | LinkageError | RuntimeException ignored)
		{
			// Drifted method/class: this frame simply shows no effect.
		}
	}

	/** Ray of Siphoning: siphon particles around the point the ray hits, using
	 * the spell's range at level 0. */
	private static void siphoning(LivingEntity actor) throws ReflectiveOperationException
	{
		Class<?> utils = Class.forName("io.redspace.ironsspellbooks.api.util.Utils");
		float range = ((Number) Class.forName("io.redspace.ironsspellbooks.spells.blood.RayOfSiphoningSpell")
			.getMethod("getRange", int.class).invoke(null, 0)).floatValue();
		// The hit point comes from Iron's raycast over that range; a null result throws and is
		// swallowed by the caller.
		HitResult hit = (HitResult) utils.getMethod("raycastForEntity", Level.class,
			Entity.class, float.class, boolean.class)
			.invoke(null, actor.m_9236_(), actor, range, true);
		// The particles centre 0.25 above the hit point.
		Vec3 impact = hit.m_82450_().m_82520_(0.0D, 0.25D, 0.0D);
		ParticleOptions blood = (ParticleOptions) Class.forName("io.redspace.ironsspellbooks.util.ParticleHelper")
			.getField("SIPHON").get(null);
		for (int i = 0; i < 8; i++)
		{
			// Each of the 8 particles uses the same random offset, within ±0.2 per axis, as both
			// its position offset and its velocity.
			double vx = (actor.m_217043_().m_188500_() - 0.5D) * 0.4D;
			double vy = (actor.m_217043_().m_188500_() - 0.5D) * 0.4D;
			double vz = (actor.m_217043_().m_188500_() - 0.5D) * 0.4D;
			actor.m_9236_().m_7106_(blood, impact.f_82479_ + vx, impact.f_82480_ + vy, impact.f_82481_ + vz, vx, vy, vz);
		}
	}

	/** Casting visuals that are rendered rather than particles, drawn after the
	 * actor render through Iron's spell rendering helper. */
	@SubscribeEvent
	public static void render(RenderLivingEvent.Post<?, ?> event)
	{
		LivingEntity actor = event.getEntity();
		if (!MageBridge.available() || !MagePreviewService.preview(actor))
			return; // Only preview actors, and only with Iron's present.

		try
		{
			if (Class.forName("io.redspace.ironsspellbooks.api.entity.IMagicEntity").isInstance(actor))
				return; // Iron's own magic entities are skipped.
			Object syncedData = synced(actor);
			// Nothing is rendered unless the actor is casting.
			if (!(Boolean) syncedData.getClass().getMethod("isCasting").invoke(syncedData))
				return;
			// This draws with the event's pose stack and buffers, so the visual follows the
			// actor's render transform.
			Class.forName("io.redspace.ironsspellbooks.render.SpellRenderingHelper")
				.getMethod("renderSpellHelper", syncedData.getClass(), LivingEntity.class,
					PoseStack.class, MultiBufferSource.class, float.class)
				.invoke(null, syncedData, actor, event.getPoseStack(), event.getMultiBufferSource(), event.getPartialTick());
		}
		catch (ReflectiveOperationException | LinkageError | RuntimeException ignored)
		{
			// Drifted method/class: this frame simply shows no effect.
		}
	}
}
