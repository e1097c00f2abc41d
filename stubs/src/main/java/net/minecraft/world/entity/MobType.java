// Stand-in for Minecraft's creature types: one shared instance per type (undefined, undead, arthropod, illager, water).
package net.minecraft.world.entity;

public class MobType {
    public static final MobType f_21640_ = new MobType();
    public static final MobType f_21641_ = new MobType();
    public static final MobType f_21642_ = new MobType();
    public static final MobType f_21643_ = new MobType();
    public static final MobType f_21644_ = new MobType();
}
