/*
 * Wraps the upstream createOrder in a TemplateQueue context. TemplateQueue.begin runs at HEAD with
 * the player and entries. Each getArmyLevelConfig call inside createOrder first reports its
 * category, id and level to TemplateQueue.select, then delegates unchanged. TemplateQueue.end runs
 * at RETURN, so the calls follow a begin, select, end order.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.recruitment.TemplateQueue;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentOrderManager;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

@Mixin(value = RecruitmentOrderManager.class, remap = false)
public abstract class ManagedRecruitmentQueueMixin {
	@Inject(method = "createOrder", at = @At("HEAD"), cancellable = true)
	private void hyrm$admit(ServerPlayer player, List<RecruitmentOrderPacket.RecruitmentEntry> entries, CallbackInfoReturnable<RecruitmentOrderManager.CreationResult> callback) {
		try { TemplateQueue.begin(player, entries); }
		catch (RuntimeException rejected) {
			// Cancelling at HEAD skips the RETURN hook, so the context is ended here instead.
			TemplateQueue.end();
			// The rejection's message becomes the failed result's text, and the upstream body does
			// not run.
			callback.setReturnValue(RecruitmentOrderManager.CreationResult.fail(Component.m_237113_(rejected.getMessage())));
		}
	}

	@Redirect(method = "createOrder", at = @At(value = "INVOKE", target = "Lydmsama/hundred_years_war/main/recruitment/RecruitmentConfigManager;getArmyLevelConfig(Ljava/lang/String;Ljava/lang/String;I)Lydmsama/hundred_years_war/main/recruitment/data/RecruitmentConfig$ArmyLevelConfig;"))
	private RecruitmentConfig.ArmyLevelConfig hyrm$context(String category, String id, int level) {
		TemplateQueue.select(category, id, level);
		return RecruitmentConfigManager.getArmyLevelConfig(category, id, level);
	}

	@Inject(method = "createOrder", at = @At("RETURN"))
	private void hyrm$clear(CallbackInfoReturnable<RecruitmentOrderManager.CreationResult> callback) { TemplateQueue.end(); }
}
