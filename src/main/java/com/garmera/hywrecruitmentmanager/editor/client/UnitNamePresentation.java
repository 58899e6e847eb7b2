package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedUnitNames;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;

/** Hides name tags of managed units unless their names are marked visible. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "hyw_recruitment_manager") public final class
        UnitNamePresentation {
    /** Denies the name tag of scaled or known managed mobs whose names are not visible; recruitment flags are left alone. */
    @SubscribeEvent
    public static void name(RenderNameTagEvent event) { if (event.getEntity() instanceof RecruitmentFlagEntity)
        return; if (event.getEntity() instanceof Mob mob && (mob.getPersistentData().m_128441_(
                "hyw_recruitment_manager:scale") || ClientSelection.isKnownManaged(mob))
                && !ManagedUnitNames.visible(mob)) event.setResult(Event.Result.DENY); }
}
