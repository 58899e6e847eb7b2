/*
 * Pairs a faction id with a name, both normalised through UnitTemplate helpers when the record is
 * constructed.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public record FactionDefinition(String id,String name) {
    public FactionDefinition {id=UnitTemplate.factionId(id);name=UnitTemplate.text(name,96);}
}
