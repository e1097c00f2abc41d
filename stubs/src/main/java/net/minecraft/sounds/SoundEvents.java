// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays (SRG field names; the stand-in plays no audio, so each id is named after its field)
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11705_ = register("f_11705_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_11852_ = register("f_11852_");
    public static final SoundEvent f_11860_ = register("f_11860_");
    public static final SoundEvent f_11862_ = register("f_11862_");
    public static final SoundEvent f_11874_ = register("f_11874_");
    public static final SoundEvent f_11886_ = register("f_11886_");
    public static final SoundEvent f_11891_ = register("f_11891_");
    public static final SoundEvent f_11892_ = register("f_11892_");
    public static final SoundEvent f_11894_ = register("f_11894_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11932_ = register("f_11932_");
    public static final SoundEvent f_12019_ = register("f_12019_");
    public static final SoundEvent f_12089_ = register("f_12089_");
    public static final SoundEvent f_12090_ = register("f_12090_");
    public static final Holder.Reference<SoundEvent> f_12215_ = holder("f_12215_");
    public static final SoundEvent f_12228_ = register("f_12228_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12317_ = register("f_12317_");
    public static final SoundEvent f_12346_ = register("f_12346_");
    public static final Holder.Reference<SoundEvent> f_12377_ = holder("f_12377_");
    public static final SoundEvent f_12388_ = register("f_12388_");
    public static final SoundEvent f_12442_ = register("f_12442_");
    public static final SoundEvent f_12513_ = register("f_12513_");
    public static final SoundEvent f_12555_ = register("f_12555_");
    public static final SoundEvent f_12556_ = register("f_12556_");
    public static final SoundEvent f_12642_ = register("f_12642_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_215762_ = register("f_215762_");
    public static final SoundEvent f_215766_ = register("f_215766_");
    public static final SoundEvent f_215769_ = register("f_215769_");
    public static final SoundEvent f_215771_ = register("f_215771_");
    public static final SoundEvent f_215772_ = register("f_215772_");
    public static final SoundEvent SNOWBALL_THROW = register("entity.snowball.throw");

    private SoundEvents() {
    }

    /**
     * Builds a bare event and registers nothing, whereas Minecraft enters each vanilla sound into
     * its built-in sound event registry.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.m_262824_(new ResourceLocation(name));
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        ResourceLocation location = new ResourceLocation(name);
        // This holder is bound to no registry, unlike Minecraft's, which come from the built-in
        // sound registry.
        return new Holder.Reference<>(ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("sound_event")),
                location), SoundEvent.m_262824_(location));
    }
}
