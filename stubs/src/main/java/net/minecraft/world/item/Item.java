// Stand-in for Minecraft's item: its properties (stack size, durability, rarity, fire resistance), its name and the use hooks items override.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final Item craftingRemainingItem;
    private final FoodProperties foodProperties;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.isFireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.foodProperties = properties.foodProperties;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** use: food is eaten over its use duration when the player can eat it; other items do nothing of their own. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_41472_()) return InteractionResultHolder.m_19098_(stack);
        if (!player.m_36391_(foodProperties.m_38747_())) return InteractionResultHolder.m_19100_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** getUseDuration: how many ticks a use lasts; food lasts 32, fast food 16, anything else has no lasting use. */
    public int m_8105_(ItemStack stack) {
        if (!m_41472_()) return 0;
        return foodProperties.m_38746_() ? 16 : 32;
    }

    /** finishUsingItem: food is eaten; what the hand holds after the use is returned. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        return m_41472_() ? entity.m_5584_(level, stack) : stack;
    }

    public FoodProperties m_41473_() {
        return foodProperties;
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    public String m_5524_() {
        // The id is rebuilt on each call here; Minecraft works it out once and keeps it.
        if (descriptionId == null) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
            return key == null ? "item.unregistered" : "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    protected void setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    public boolean m_41472_() {
        return foodProperties != null;
    }

    public int m_41459_() {
        return maxStackSize;
    }

    public int m_41462_() {
        return maxDamage;
    }

    /**
     * Enchanted stacks keep the base rarity here; Minecraft raises common and uncommon to rare and
     * rare to epic for them.
     */
    public Rarity m_41460_(ItemStack stack) {
        return rarity;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Override
    public String toString() {
        // Gives the full namespaced id; Minecraft's item prints only the id's path.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
        return key == null ? super.toString() : key.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean isFireResistant;
        Item craftingRemainingItem;
        FoodProperties foodProperties;

        public Properties m_41489_(FoodProperties foodProperties) {
            this.foodProperties = foodProperties;
            return this;
        }

        public Properties m_41487_(int maxStackSize) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() {
            this.isFireResistant = true;
            return this;
        }

    }
}
