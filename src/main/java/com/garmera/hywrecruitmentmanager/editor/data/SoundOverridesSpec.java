/*
 * Maps an original sound id to a replacement pool, with at most 64 entries, keys checked by
 * EntitySpec.resource and values parsed by SoundChoices.entries. Unmapped sounds pass through
 * replace unchanged.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Map;

/** Replacement sound pools keyed by the original sound id. */
public record SoundOverridesSpec(Map<String,String> replacements) {
    public static final SoundOverridesSpec DEFAULT=new SoundOverridesSpec(Map.of());
    public SoundOverridesSpec { replacements=replacements==null?Map.of():Map.copyOf(replacements);
        if(replacements.size()>64) throw new IllegalArgumentException("Select at most 64 sound replacements");
        replacements.forEach((from,to)->{EntitySpec.resource(from); SoundChoices.entries(to);});
    }
    public String replace(String original){return replacements.getOrDefault(original,original);}
    public boolean custom(){return !replacements.isEmpty();}
}
