/*
 * Starts the shared test host on its sample configs and checks that the compatibility report
 * counts two factions and three units. It then checks that the first line printed by /hyrm compat
 * begins with the expected HYW build label and repeats those counts.
 */
package com.garmera.hywrecruitmentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startLoadsTheSampleConfigsAndCompatAnswers() {
        ExampleHost host = TestHost.get();
        HywCompatibility.Report report = HywCompatibility.capture(host.server);
        assertEquals(2, report.recruitment().factions().size());
        assertEquals(3, report.recruitment().unitCount());

        List<String> out = host.run("/hyrm compat");
        assertTrue(out.get(0).startsWith("HYW 0.7.1r-fix1-1.20.1-forge"), out.toString());
        assertTrue(out.get(0).contains("2 factions, 3 units"), out.toString());
    }
}
