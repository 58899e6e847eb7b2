/*
 * Mixin accessor that returns the orders list held by the upstream RecruitmentOrderManager, with
 * its element type left as a wildcard.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentOrderManager;

@Mixin(value = RecruitmentOrderManager.class, remap = false)
public interface ManagedRecruitmentOrdersAccess {
	@Accessor("orders")
	List<?> hyrm$orders();
}
