package com.garmera.hywrecruitmentmanager.mage;

import net.minecraft.world.entity.Entity;

/** Game time for preview actors with paused preview ticks taken out. */
public final class PreviewClock
{
	public static final String OFFSET = "HYRMPreviewPausedTicks";
	private PreviewClock() {}

	/** Level game time, minus the stored paused ticks for server-side preview actors. */
	public static long now(Entity actor)
	{
		// Client levels and non-preview actors use raw game time. Server-side preview actors
		// subtract the stored offset, which reads as 0 when absent.
		return actor.m_9236_().m_46467_() - (actor.m_9236_().f_46443_ || !MagePreviewService.preview(actor)
				? 0L : actor.getPersistentData().m_128454_(OFFSET));
	}
}
