// Stand-in for Forge's mod description: the mod's version (as text).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getVersion();
}
