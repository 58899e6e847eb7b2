package com.garmera.hywrecruitmentmanager.editor.runtime;

import net.minecraft.world.entity.ItemBasedSteering;

/** Exposes a mob's item-based saddle steering. */
public interface SaddleSteeringAccess {
    /**
     * The hyrm$ prefix keeps this name apart from the implementing class's own methods.
     */
    ItemBasedSteering hyrm$steering();
}
