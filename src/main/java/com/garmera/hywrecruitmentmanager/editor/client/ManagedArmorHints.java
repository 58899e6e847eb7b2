/*
 * Picks the mob under the local player's crosshair for two client hints. The first applies when
 * the player's held stack checks as empty and ManagedArmorToggle finds armor on the mob. The
 * second applies when ManagedEquipment maps the held stack to a slot. Both return null without a
 * player or an entity hit, or when the player's own check fails. Both also skip BaseCombatEntity
 * mobs, mobs that EntityInteractionTargets.riding reports for the player, and mobs ClientSelection
 * rejects.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.EntityInteractionTargets;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedArmorToggle;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedEquipment;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.EntityHitResult;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class ManagedArmorHints {
  private ManagedArmorHints() { }

  public static Mob target(final Minecraft minecraft) {
    if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_()
        || !minecraft.f_91074_.m_21205_().m_41619_()
        || !(minecraft.f_91077_ instanceof EntityHitResult hit)) {
      return null;
    }
    final Mob mob = EntityInteractionTargets.mob(hit.m_82443_());
    if (mob == null || mob instanceof BaseCombatEntity
        || EntityInteractionTargets.riding(minecraft.f_91074_, mob) || !ClientSelection.isEligible(mob)) {
      return null;
    }
    // Unlike equipmentTarget, a mob without armor gives null here.
    return ManagedArmorToggle.hasArmor(mob) ? mob : null;
  }

  public static Mob equipmentTarget(final Minecraft minecraft) {
    if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_()
        || ManagedEquipment.slot(minecraft.f_91074_.m_21205_()) == null
        || !(minecraft.f_91077_ instanceof EntityHitResult hit)) {
      return null;
    }
    final Mob mob = EntityInteractionTargets.mob(hit.m_82443_());
    return mob == null || mob instanceof BaseCombatEntity
        || EntityInteractionTargets.riding(minecraft.f_91074_, mob) || !ClientSelection.isEligible(mob)
        ? null : mob;
  }
}
