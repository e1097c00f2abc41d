// Stand-in for Minecraft's CommandBuildContext: what argument types may look up while commands are built; the stand-in's argument types need nothing from it
package net.minecraft.commands;

public interface CommandBuildContext {
}
