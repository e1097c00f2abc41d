// Stand-in for Minecraft's damage type: its message id and the exhaustion it causes.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268540_) {
    public DamageType(String msgId) {
        this(msgId, 0.1F);
    }
}
