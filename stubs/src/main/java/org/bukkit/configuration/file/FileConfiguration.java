// Stand-in for Paper's API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.*;

public abstract class FileConfiguration extends MemorySection {
    private MemorySection defaults;
    @Override protected MemorySection defaults() { return defaults; }
    public void setDefaults(FileConfiguration d) { defaults = d; }
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
