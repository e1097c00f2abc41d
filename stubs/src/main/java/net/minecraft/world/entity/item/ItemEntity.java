// Stand-in for Minecraft's dropped item entity: keeps its stack, thrower, pickup delay and age; a player touching it picks it up.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraft.world.level.Level;

/**
 * Imitates a dropped item that counts its pickup delay down and its age up each tick, leaves at
 * 6000 ticks on the server, and gives a touching player what fits in the player's inventory.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_LIFETIME = -32768;
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_146922_(level == null ? 0.0F : level.f_46441_.m_188501_() * 360.0F);
        m_32045_(stack);
    }

    @Override
    protected void m_8097_() {
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    public void m_32061_() {
        this.pickupDelay = 0;
    }

    public void m_149678_() {
        this.age = INFINITE_LIFETIME;
    }

    public void m_32052_(UUID thrower) {
        this.thrower = thrower;
    }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (m_9236_() != null && !m_9236_().f_46443_ && age >= LIFETIME) m_146870_();
    }

    @Override
    public void m_6123_(Player player) {
        // Unlike Minecraft, only the pickup delay is checked, with no owner check, and the player
        // is neither shown taking the item nor awarded the pickup stat.
        if (m_9236_() == null || m_9236_().f_46443_ || pickupDelay != 0) return;
        ItemStack stack = m_32055_();
        int count = stack.m_41613_();
        ItemStack taken = stack.m_41777_();
        if (player.m_150109_().m_36054_(stack) || stack.m_41613_() < count) {
            taken.m_41764_(count - stack.m_41613_());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, taken));
            if (stack.m_41619_()) m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) m_146870_();
    }
}
