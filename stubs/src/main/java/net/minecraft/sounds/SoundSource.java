// Stand-in for Minecraft's SoundSource: the volume categories of the sounds the mod plays
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    BLOCKS,
    HOSTILE,
    PLAYERS,
    AMBIENT
}
