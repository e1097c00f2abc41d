// Stand-in for Minecraft's entity type: its factory, category, size, fire immunity and id; m_20615_ builds the entity for real.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    // Vanilla types the mod names. Mobs without a class of their own here are plain monsters or animals of that type.
    public static final EntityType<ArmorStand> f_20529_ = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<SmallFireball> f_20527_ = vanilla("small_fireball", SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<Player> f_20532_ = new Builder<Player>(null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(32).m_20717_(2).m_20712_("minecraft:player");
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Monster> f_20524_ = monster("skeleton", 0.6F, 1.99F);
    public static final EntityType<Monster> f_20458_ = monster("husk", 0.6F, 1.95F);
    public static final EntityType<Monster> f_20481_ = monster("stray", 0.6F, 1.99F);
    public static final EntityType<Monster> f_20497_ = monster("wither_skeleton", 0.7F, 2.4F);
    public static final EntityType<Slime> f_20526_ = vanilla("slime", Slime::new, MobCategory.MONSTER, 2.04F, 2.04F);
    public static final EntityType<Monster> f_20566_ = monster("enderman", 0.6F, 2.9F);
    public static final EntityType<Monster> f_20567_ = monster("endermite", 0.4F, 0.3F);
    public static final EntityType<Monster> f_20550_ = monster("blaze", 0.6F, 1.8F);
    public static final EntityType<Monster> f_20504_ = monster("silverfish", 0.4F, 0.3F);
    public static final EntityType<Monster> f_20489_ = monster("magma_cube", 2.04F, 2.04F);
    public static final EntityType<Monster> f_20468_ = monster("ghast", 4.0F, 4.0F);
    public static final EntityType<Animal> f_20556_ = animal("cod", MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    public static final EntityType<Animal> f_217013_ = animal("tadpole", MobCategory.CREATURE, 0.4F, 0.3F);
    public static final EntityType<Animal> f_20553_ = animal("cat", MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Animal> f_147039_ = animal("axolotl", MobCategory.AXOLOTLS, 0.75F, 0.42F);
    public static final EntityType<Animal> f_20549_ = animal("bat", MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<Animal> f_20507_ = animal("panda", MobCategory.CREATURE, 1.3F, 1.25F);
    public static final EntityType<Animal> f_20480_ = animal("squid", MobCategory.WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<Animal> f_20517_ = animal("rabbit", MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<Animal> f_20482_ = animal("strider", MobCategory.CREATURE, 0.9F, 1.7F);
    public static final EntityType<Animal> f_243976_ = animal("camel", MobCategory.CREATURE, 1.7F, 2.375F);

    // Vanilla types the mod looks up by name only (planet wildlife's species, a wish's creeper): in the registry, with no field.
    static {
        vanilla("sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
        vanilla("fox", Fox::new, MobCategory.CREATURE, 0.6F, 0.7F);
        vanilla("turtle", Turtle::new, MobCategory.CREATURE, 1.2F, 0.4F);
        // All nine get 0.9 by 1.4 here, while most differ in the game, such as the pig at 0.9 by
        // 0.9 and the chicken at 0.4 by 0.7.
        for (String name : new String[]{"cow", "pig", "chicken", "horse", "llama", "goat", "polar_bear", "mooshroom", "frog"}) {
            animal(name, MobCategory.CREATURE, 0.9F, 1.4F);
        }
        // In the game salmon is 0.7 by 0.4, and glow squid is 0.8 by 0.8 in the underground water
        // creature category.
        for (String name : new String[]{"salmon", "tropical_fish", "glow_squid"}) animal(name, MobCategory.WATER_AMBIENT, 0.5F, 0.4F);
        monster("creeper", 0.6F, 1.7F);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    final String id;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id.contains(":") ? id : "minecraft:" + id;
        this.descriptionId = "entity." + this.id.replace(':', '.');
    }

    /** A vanilla type, held in the built-in entity type registry under its id as the game holds it. */
    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float width, float height) {
        // Nothing here calls m_20719_, so m_20672_ is false even for the blaze, ghast, magma cube,
        // strider and wither skeleton, which the game makes fire immune; each type also keeps the
        // builder's tracking range of 5 and update interval of 3, where the game gives dropped
        // items 6 and 20.
        return Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation(name),
                Builder.m_20704_(factory, category).m_20699_(width, height).m_20712_("minecraft:" + name));
    }

    private static EntityType<Monster> monster(String name, float width, float height) {
        return vanilla(name, (type, level) -> new Monster(type, level) {
        }, MobCategory.MONSTER, width, height);
    }

    private static EntityType<Animal> animal(String name, MobCategory category, float width, float height) {
        return vanilla(name, (type, level) -> new Animal(type, level) {
        }, category, width, height);
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public float m_20678_() {
        return dimensions.f_20377_;
    }

    public float m_20679_() {
        return dimensions.f_20378_;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    /** clientTrackingRange, in chunks */
    public int m_20681_() {
        return clientTrackingRange;
    }

    public int m_20682_() {
        return updateInterval;
    }

    /** Made from the type's registry name once it is registered, as the game does. */
    public String m_20675_() {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(this);
        return key == null ? descriptionId : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    public Component getDescription() {
        return m_20676_();
    }

    // Entity type tags hold no members in the stand-in host.
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        // The game answers from the type's built-in registry holder instead.
        return false;
    }

    @Override
    public String toString() {
        return id;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, clientTrackingRange, updateInterval, id);
        }
    }
}
