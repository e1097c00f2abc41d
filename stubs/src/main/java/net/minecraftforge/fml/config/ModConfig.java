// Stand-in for Forge's mod config: a spec with its type, owner and file name.
package net.minecraftforge.fml.config;

public class ModConfig {
    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
