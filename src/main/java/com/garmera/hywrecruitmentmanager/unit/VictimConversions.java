/*
 * Records a managed spawn origin on an unmanaged victim as a tag that expires after a set number
 * of ticks. A replacement mob in the same level can later claim that origin, or one passed in
 * directly. The replacement inherits the managed spawn context only when the origin's behavior
 * lets converted victims join the army.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

/** Carries a managed spawn origin from a converted victim over to its replacement. */
public final class VictimConversions {
	private static final String KEY = "hyw_recruitment_manager:victim_conversion_source";
	/** Ticks a remembered conversion source stays claimable. */
	private static final long TTL = 200L;

	private VictimConversions() {}

	public static void remember(Mob victim, SpawnDescendants.Origin origin) {
		// Skips null origins, client-side levels and victims that already carry a managed
		// identity; a new record overwrites any earlier one.
		if (origin == null || victim.m_9236_().f_46443_
			|| UnitService.readIdentity(victim).isPresent()) return;
		CompoundTag saved = new CompoundTag();
		saved.m_128362_("source", origin.source());
		saved.m_128365_("identity", UnitIdentityCodec.encode(origin.identity()));
		// Copy the whole behavior snapshot.
		saved.m_128365_("policy", origin.policy().m_6426_());
		// Expiry is an absolute game time: remembered at time 1000, the source stays claimable
		// through time 1200.
		saved.m_128356_("until", victim.m_9236_().m_46467_() + TTL);
		victim.getPersistentData().m_128365_(KEY, saved);
	}

	public static void claim(Mob victim, Mob replacement, SpawnDescendants.Origin origin) {
		if (victim.m_9236_().f_46443_ || replacement.m_9236_() != victim.m_9236_()
			|| UnitService.readIdentity(victim).isPresent()
			|| UnitService.readIdentity(replacement).isPresent()) return;
		if (origin == null) {
			CompoundTag saved = victim.getPersistentData().m_128469_(KEY);
			// A victim with no record reads as an empty compound, so it fails the source check and
			// the claim is dropped.
			if (!saved.m_128403_("source") || victim.m_9236_().m_46467_() > saved.m_128454_("until")) return;
			// A malformed stored identity or policy cancels the claim quietly instead of failing
			// the conversion.
			try {
				origin = new SpawnDescendants.Origin(saved.m_128342_("source"),
					UnitIdentityCodec.decode(saved.m_128469_("identity")),
					saved.m_128469_("policy"));
			} catch (RuntimeException invalid) { return; }
		}
		EntityBehavior behavior;
		try { behavior = TemplateCodec.GSON.fromJson(origin.policy().m_128461_("behavior"), EntityBehavior.class); }
		catch (RuntimeException invalid) { return; }
		// Recruitment is opt-in.
		if (behavior == null || !behavior.extensions().convertedVictimsJoinArmy()) return;
		ManagedSpawnContext.inherit(origin, replacement);
	}
}
