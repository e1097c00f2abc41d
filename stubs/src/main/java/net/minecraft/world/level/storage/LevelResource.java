// Stand-in for Minecraft's level resource: a named path inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    public static final LevelResource ROOT = f_78182_;

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String m_78187_() {
        return id;
    }
}
