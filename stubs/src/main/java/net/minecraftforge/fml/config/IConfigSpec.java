// Stand-in for Forge's config spec type: a spec that can be loaded and saved.
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Marks the spec loaded; the stand-in keeps its values in memory, no file is read. */
    void acceptConfig();

    /** Writes what was set; the stand-in keeps the values in memory. */
    void save();
}
