package com.garmera.hywrecruitmentmanager.editor.recruitment;

import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;

import java.util.UUID;

/** Holds the unit template and owner assigned to a queued recruitment. */
public interface QueuedTemplate {
    UnitTemplate hyrm$template();
    UUID hyrm$owner();
    /**
     * Template and owner are set together in one call.
     */
    void hyrm$assign(UnitTemplate template, UUID owner);
}
