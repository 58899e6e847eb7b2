/*
 * Three template purposes, each carrying its display label.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public enum TemplatePurpose { FACTION("Faction"), NATURAL_SPAWN("Natural Spawn"),
    SUMMON("Summon");
    public final String label; TemplatePurpose(String label){this.label=label;} }
