/*
 * Lists either the filesystem roots or one folder's subfolders and PNG files, matched by
 * case-insensitive extension. A listing holds at most LIMIT entries, sorted with folders first and
 * then by name, and search filters an existing listing by a substring instead of reading the disk
 * again.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Local read-only browser for selecting skin PNG files. */
public final class SkinFileBrowser {
    public static final int LIMIT = 8_192;
    public record Entry(Path path, String name, boolean directory) {}
    public record Listing(Path directory, List<Entry> entries, boolean truncated) {
        public Listing { entries = List.copyOf(entries); }
    }
    private SkinFileBrowser() {}
    /**
     * Roots carry no parent directory and are never truncated.
     */
    public static Listing computer() {
        var entries = new ArrayList<Entry>();
        FileSystems.getDefault().getRootDirectories().forEach(p -> entries.add(new Entry(p, p.toString(), true)));
        return new Listing(null, entries, false);
    }
    public static Listing list(Path directory) throws IOException {
        var folder = directory.toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) throw new IOException("Enter an existing folder path");
        var entries = new ArrayList<Entry>(); boolean truncated = false;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (var path : stream) {
                boolean dir = Files.isDirectory(path);
                var name = path.getFileName().toString();
                // Non-PNG files are skipped before the limit check, so only kept entries count
                // toward LIMIT.
                if (!dir && !name.toLowerCase(Locale.ROOT).endsWith(".png")) continue;
                // Truncation is flagged only when a further kept entry appears after 8,192 have
                // been collected.
                if (entries.size() >= LIMIT) { truncated = true; break; }
                entries.add(new Entry(path, name, dir));
            }
        }
        // Reversing the boolean order puts directories first. Names then sort case-insensitively,
        // with a case-sensitive tie-break so that "A.png" and "a.png" keep a fixed order.
        entries.sort(Comparator.comparing(Entry::directory).reversed()
                .thenComparing(e -> e.name().toLowerCase(Locale.ROOT)).thenComparing(Entry::name));
        return new Listing(folder, entries, truncated);
    }
    /**
     * The match is case-insensitive, and an empty query returns every entry.
     */
    public static List<Entry> search(Listing listing, String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        return listing.entries().stream().filter(e -> e.name().toLowerCase(Locale.ROOT).contains(needle)).toList();
    }
}
