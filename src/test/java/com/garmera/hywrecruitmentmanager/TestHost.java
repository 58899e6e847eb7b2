package com.garmera.hywrecruitmentmanager;

import com.garmera.hywrecruitmentmanager.example.ExampleHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The mod started once per test JVM, as the example starts it, on the example's sample recruitment configs. */
public final class TestHost {
    private static ExampleHost host;

    private TestHost() {
    }

    public static synchronized ExampleHost get() {
        if (host == null) {
            try {
                host = ExampleHost.start(Path.of("example/recruitment"), Files.createTempDirectory("hyrm-test"));
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
        }
        return host;
    }
}
