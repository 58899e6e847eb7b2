// Stand-in for cpw's SecureJar (not the real class): a jar file or class folder whose contents are read as paths.
package cpw.mods.jarhandling;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public interface SecureJar {
    Path getPrimaryPath();

    Path getRootPath();

    static SecureJar from(Path path) {
        Path root;
        if (Files.isDirectory(path)) {
            root = path;
        } else {
            try {
                root = FileSystems.newFileSystem(path).getPath("/");
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
        }
        return new SecureJar() {
            @Override
            public Path getPrimaryPath() {
                return path;
            }

            @Override
            public Path getRootPath() {
                return root;
            }
        };
    }
}
