/*
 * Parses and builds sound pools written as ids separated by '|', where null or empty means silent.
 * A pool is limited to 16,384 characters and 64 ids, each passed through EntitySpec.resource, with
 * no duplicates. encode checks its own output by parsing it back.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Human-readable sound-pool helpers. Empty remains an intentional silent choice. */
public final class SoundChoices {
    private SoundChoices() {}
    public static List<String> entries(String value){
        if(value==null || value.isEmpty()) return List.of();
        if(value.length()>16_384) throw new IllegalArgumentException("Sound pool is too large");
        // The −1 limit keeps trailing empty ids, so "a|" yields "a" and "" and the empty id still
        // gets checked.
        List<String> result=Arrays.asList(value.split("\\|", -1));
        if(result.size()>64) throw new IllegalArgumentException("Select at most 64 sounds per pool");
        for(String id : result) EntitySpec.resource(id);
        if(new HashSet<>(result).size()!=result.size()) throw new IllegalArgumentException("Sound pool contains duplicates");
        return List.copyOf(result);
    }
    public static String encode(List<String> values){String result=String.join("|",values); entries(result); return result;}
    public static String label(String value){
        if(value==null || value.isEmpty()) return "Silent";
        int count=1; for(int i=0;i<value.length();i++) if(value.charAt(i)=='|') count++;
        // Counts separators instead of parsing: "a|b|c" gives "Random pool (3 sounds)".
        return count==1 ? value : "Random pool ("+count+" sounds)";
    }
}
