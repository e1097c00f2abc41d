/*
 * Provides an immobile, invulnerable wish-granting entity bound to one owner player. On the server
 * the tick checks once per loaded instance whether a shared ledger already marks this entity's
 * wish as spent. It opens the owner's wish menu once after 14 ticks unless departure has begun,
 * and discards the entity when its configured lifetime or its 20-tick departure runs out. Granting
 * sets a synced flag and starts departure, whose start tick is synced so clients can read
 * getDepartureAge. An optional reserved token ties wish spending to a tagged summon item, and a
 * chunk ticket keyed by the entity's UUID holds its chunk while it is in a world.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.BodySwapLedger;
import com.dramenix.noeabosses.DeepSpaceItems;
import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.V1Config;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class SuperShenronEntity extends Entity {
    public static final float ARRIVAL_TICKS = 12F;
    public static final float DEPARTURE_TICKS = 20F;
    private static final int MENU_OPEN_TICK = 14;
    /**
     * The config value is multiplied by 20, so a setting of 60 removes the entity once its age
     * passes 1200 ticks.
     */
    private static int maxLifetime() { return 20 * V1Config.value(V1Config.SUPER_WISH_TIMEOUT); }
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(SuperShenronEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> GRANTED =
            SynchedEntityData.m_135353_(SuperShenronEntity.class, EntityDataSerializers.f_135035_);
    /**
     * -1 means not departing; any other value is the tickCount at which departure began.
     */
    private static final EntityDataAccessor<Integer> DEPARTURE_TICK =
            SynchedEntityData.m_135353_(SuperShenronEntity.class, EntityDataSerializers.f_135028_);
    private static final TicketType<java.util.UUID> WISH_TICKET = TicketType.m_9462_("noea_super_wish", java.util.UUID::compareTo);
    /**
     * Adds a level-2 region ticket at the entity's chunk keyed by its UUID; the removal below must
     * use the same chunk, level and key, which holds because motion is zeroed each tick.
     */
    @Override public void onAddedToWorld() { super.onAddedToWorld(); if (m_9236_() instanceof ServerLevel s) s.m_7726_().m_8387_(WISH_TICKET, m_146902_(), 2, m_20148_()); }
    @Override public void onRemovedFromWorld() { if (m_9236_() instanceof ServerLevel s) s.m_7726_().m_8438_(WISH_TICKET, m_146902_(), 2, m_20148_()); super.onRemovedFromWorld(); }
    /**
     * An empty string means no reservation; reserveToken maps null to empty.
     */
    private String reservedToken = "";
    private boolean menuOpened, checkedBodyWish;

    public String reservedToken() { return reservedToken; }
    public void reserveToken(String token) { reservedToken = token == null ? "" : token; }
    /**
     * Without a token a wish can be spent; with one, a token the ledger lists as spent blocks it,
     * and otherwise a matching summon item must still be in the inventory.
     */
    public boolean canSpendWish(ServerPlayer player) {
        if (reservedToken.isEmpty()) return true;
        if (BodySwapLedger.spentToken(player.f_8924_, reservedToken)) return false;
        return reservedStack(player) != null;
    }
    private ItemStack reservedStack(ServerPlayer player) {
        // Returns the first summon stack in any slot whose NoeaWishToken tag equals the reserved
        // token, or null.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(DeepSpaceItems.SUPER_SHENRON_SUMMON.get()) && stack.m_41782_()
                    && reservedToken.equals(stack.m_41783_().m_128461_("NoeaWishToken"))) return stack;
        }
        return null;
    }
    public void consumeReservedToken(ServerPlayer player) {
        if (reservedToken.isEmpty()) return;
        ItemStack stack = reservedStack(player);
        // Takes one matching item and resyncs inventory and open menu; does nothing when no
        // matching stack is left.
        if (stack != null) { stack.m_41774_(1); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); }
    }

    public SuperShenronEntity(EntityType<? extends SuperShenronEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
        m_20331_(true);
    }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(GRANTED, false);
        f_19804_.m_135372_(DEPARTURE_TICK, -1);
    }

    public void configureOwner(UUID owner) { f_19804_.m_135381_(OWNER, Optional.ofNullable(owner)); }

    public boolean isOwner(UUID player) {
        return player != null && f_19804_.m_135370_(OWNER).filter(player::equals).isPresent();
    }

    public boolean hasGrantedWish() { return f_19804_.m_135370_(GRANTED); }

    public void markWishGranted() {
        f_19804_.m_135381_(GRANTED, true);
        beginDeparture();
    }

    public void beginDeparture() {
        // Only the first call records a start tick, so repeated grants keep the original departure
        // timing.
        if (f_19804_.m_135370_(DEPARTURE_TICK) < 0) {
        f_19804_.m_135381_(DEPARTURE_TICK, f_19797_);
    }

    }

    /**
     * Returns -1 before departure, else ticks since it began, e.g. start 100 at tick 105 gives 5;
     * the floor of 0 covers a start above the current count.
     */
    public int getDepartureAge() {
        int departure = f_19804_.m_135370_(DEPARTURE_TICK);
        return departure < 0 ? -1 : Math.max(0, f_19797_ - departure);
    }

    public boolean isDeparting() { return f_19804_.m_135370_(DEPARTURE_TICK) >= 0; }

    @Override public void m_8119_() {
        super.m_8119_();
        m_20334_(0, 0, 0);
        if (m_9236_().f_46443_) return;
        // checkedBodyWish isn't saved, so after a reload the ledger is consulted again for this
        // entity's UUID.
        if (!checkedBodyWish) {
            checkedBodyWish = true;
            if (BodySwapLedger.spent(m_9236_().m_7654_(), m_20148_())) markWishGranted();
        }
        // menuOpened is set even when the owner isn't in this level, so the menu is tried at most
        // once; being saved, it isn't reopened after a reload.
        if (!menuOpened && f_19797_ >= MENU_OPEN_TICK && f_19804_.m_135370_(DEPARTURE_TICK) < 0) {
            f_19804_.m_135370_(OWNER).flatMap(owner ->
                            java.util.Optional.ofNullable(m_9236_().m_46003_(owner)))
                    .ifPresent(player -> DeepSpaceNetwork.openSuperShenronWishes((ServerPlayer) player, m_19879_()));
            menuOpened = true;
        }
        int exitAge = f_19804_.m_135370_(DEPARTURE_TICK);
        // && binds tighter than ||: removal comes past the lifetime, or 20 ticks after departure
        // began, e.g. start 100 removes at tick 120.
        if (f_19797_ > maxLifetime() || exitAge >= 0 && f_19797_ - exitAge >= DEPARTURE_TICKS) m_146870_();
    }

    @Override protected void m_7378_(CompoundTag tag) {
        reservedToken = tag.m_128461_("ReservedToken");
        if (tag.m_128403_("Owner")) configureOwner(tag.m_128342_("Owner"));
        f_19804_.m_135381_(GRANTED, tag.m_128471_("Granted"));
        // Restoring the age keeps the lifetime limit and departure timing consistent after a
        // reload, since both compare against tickCount.
        f_19797_ = tag.m_128451_("LifetimeAge");
        menuOpened = tag.m_128471_("MenuOpened");
        // DepartureTick is read first, then GrantedAt, and -1 when neither key exists.
        int departure = tag.m_128441_("DepartureTick")
                ? tag.m_128451_("DepartureTick")
                : tag.m_128441_("GrantedAt")
                ? tag.m_128451_("GrantedAt")
                : -1;
        f_19804_.m_135381_(DEPARTURE_TICK, departure);
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("ReservedToken", reservedToken);
        f_19804_.m_135370_(OWNER).ifPresent(owner -> tag.m_128362_("Owner", owner));
        tag.m_128379_("Granted", hasGrantedWish());
        // Written even when -1, so a reload restores the not-departing state directly.
        tag.m_128405_("DepartureTick", f_19804_.m_135370_(DEPARTURE_TICK));
        tag.m_128405_("LifetimeAge", f_19797_);
        tag.m_128379_("MenuOpened", menuOpened);
    }

    @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(1, 1); }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_5825_() { return true; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
