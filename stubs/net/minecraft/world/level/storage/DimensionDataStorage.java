// Stand-in for Minecraft's DimensionDataStorage (not the real class): saved data by name, read from and saved to <folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File dataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T loaded = m_164858_(loader, name);
        if (loaded != null) return loaded;
        T created = factory.get();
        m_164855_(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = read(loader, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    // The stored data, or null when there is no readable file.
    private <T extends SavedData> T read(Function<CompoundTag, T> loader, String name) {
        File file = dataFile(name);
        if (!file.exists()) return null;
        // Only gzip files are read and DataVersion is not checked; Minecraft also reads
        // uncompressed files and upgrades older data through its data fixer.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file.toPath())))) {
            CompoundTag root = NbtIo.m_128934_(in);
            return root == null ? null : loader.apply(root.m_128469_("data"));
        } catch (IOException e) {
            // Read errors give null silently here; Minecraft logs them.
            return null;
        }
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data != null) data.m_77757_(dataFile(name));
        });
    }
}
