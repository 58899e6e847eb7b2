/*
 * Turns a sound pool string into one registered SoundEvent chosen at random. Parsed pools are
 * cached in an access-ordered map capped at 256 entries that evicts the least recently used one,
 * and access is synchronized on the map.
 */
package com.garmera.hywrecruitmentmanager.audio;

import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

public final class SoundPools {
    private static final Map<String,List<ResourceLocation>> CACHE=new LinkedHashMap<>(256,.75f,true){
        @Override protected boolean removeEldestEntry(Map.Entry<String,List<ResourceLocation>> entry){return size()>256;}
    };
    private SoundPools() {}

    public static SoundEvent choose(String spec, RandomSource random) {
        if(spec==null||spec.isEmpty())return null;
        List<ResourceLocation> names;
        synchronized(CACHE){names=CACHE.computeIfAbsent(spec,value->SoundChoices.entries(value).stream().map(ResourceLocation::new).toList());}
        SoundEvent result=null;
        int count=0;
        // uniform pick among the registered sounds of the pool
        for(ResourceLocation name:names){
            SoundEvent event=ForgeRegistries.SOUND_EVENTS.getValue(name);
            // This is reservoir sampling. The k-th registered sound replaces the current pick with
            // probability 1/k. With three registered sounds, the first is taken, the second
            // replaces it with chance 1/2 and the third with chance 1/3, so each ends at 1/3.
            // Unregistered names are skipped without counting, and null is returned when none are
            // registered.
            if(event!=null&&++count==1||event!=null&&random.m_188503_(count)==0)result=event;
        }
        return result;
    }
}
