// Stand-in for Minecraft's damage type keys: the vanilla types the mod and the stand-ins name.
package net.minecraft.world.damagesource;

import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268724_ = key("fell_out_of_world");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");
    ResourceKey<DamageType> f_268565_ = key("generic");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    ResourceKey<DamageType> f_268671_ = key("fall");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }

    // Hands each vanilla damage type to a registry being filled.
    static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        // Each with its death message id, as Minecraft registers them.
        register.accept(f_268464_, new DamageType("player"));
        register.accept(f_268566_, new DamageType("mob"));
        register.accept(f_268511_, new DamageType("mob"));
        register.accept(f_268724_, new DamageType("outOfWorld"));
        register.accept(f_286979_, new DamageType("genericKill"));
        register.accept(f_268565_, new DamageType("generic"));
        register.accept(f_268515_, new DamageType("magic"));
        register.accept(f_268468_, new DamageType("onFire"));
        register.accept(f_268671_, new DamageType("fall"));
    }
}
