/*
 * Gives each queued recruitment unit a template snapshot and an owner id through the
 * QueuedTemplate interface. Each new unit is passed to TemplateQueue.attach after construction,
 * and hyrm$assign fills both fields. While a template is present the unit counts as valid whatever
 * the native check would say. Both fields are written to the save tag and restored by the static
 * load hook on the unit it returns.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.QueuedTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.TemplateQueue;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stores a unit template snapshot and its owner with each queued unit. */
@Mixin(targets = "ydmsama.hundred_years_war.main.recruitment.RecruitmentOrderManager$QueuedUnit", remap = false)
public abstract class ManagedQueuedTemplateMixin implements QueuedTemplate {
    /**
     * Null marks a unit without a snapshot; the validity and save hooks act only when it is set.
     */
    @Unique
    private UnitTemplate hyrm$definition;
    @Unique
    private UUID hyrm$ownerId;

    @Override
    public UnitTemplate hyrm$template() {
        return hyrm$definition;
    }

    @Override
    public UUID hyrm$owner() {
        return hyrm$ownerId;
    }

    @Override
    public void hyrm$assign(UnitTemplate template, UUID owner) {
        hyrm$definition = template;
        hyrm$ownerId = owner;
    }

    @Inject(method = "isValid", at = @At("HEAD"), cancellable = true)
    private void hyrm$keepPaidSnapshot(CallbackInfoReturnable<Boolean> callback) {
        // With a snapshot the native validity test is skipped entirely and the unit stays valid.
        if (hyrm$definition != null) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void hyrm$attach(String type, int tier, CallbackInfo callback) {
        TemplateQueue.attach(this);
    }

    @Inject(method = "save", at = @At("RETURN"))
    private void hyrm$save(CallbackInfoReturnable<CompoundTag> callback) {
        if (hyrm$definition != null) {
            // The owner is saved only alongside the template, and load treats a template without
            // an owner entry as an error.
            callback.getReturnValue().m_128365_("HYRMTemplate",
                    TemplateCodec.encode(hyrm$definition));
            callback.getReturnValue().m_128362_("HYRMOwner", hyrm$ownerId);
        }
    }

    @Inject(method = "load", at = @At("RETURN"))
    private static void hyrm$load(CompoundTag tag, CallbackInfoReturnable<Object> callback) {
        if (tag.m_128441_("HYRMTemplate")) {
            // If the owner entry check fails, loading throws IllegalArgumentException rather than
            // restoring a template with no owner.
            if (!tag.m_128403_("HYRMOwner")) {
                throw new IllegalArgumentException("Missing managed queue owner");
            }
            ((QueuedTemplate) callback.getReturnValue()).hyrm$assign(
                    TemplateCodec.decode(tag.m_128469_("HYRMTemplate")),
                    tag.m_128342_("HYRMOwner"));
        }
    }
}
