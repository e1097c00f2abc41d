package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SuperShenronEntity;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The journal of Super Shenron body wishes, kept in the world folder. A wish is written here
 * before any body changes, so a crash can neither spend a dragon twice nor lose a committed
 * swap: each player's last entry (Transaction, Body, MindRace) is applied again on login until
 * their body carries that transaction, and the dragons and summoning tokens it spent stay spent.
 */
public final class BodySwapLedger {
    private static final String FILE = "noeabosses_body_swaps.dat";
    private static MinecraftServer loadedFor;
    private static CompoundTag loaded;

    private BodySwapLedger() {}

    /**
     * Journals the wish, then gives the caster the new body and, for an exchange, the target the
     * caster's body, and spends the dragon. Nothing is spent when the journal cannot be written.
     */
    public static void commit(ServerPlayer caster, ServerPlayer target, SuperShenronEntity dragon, CompoundTag body)
            throws IOException {
        MinecraftServer server = caster.f_8924_;
        CompoundTag root = load(server).m_6426_();
        String transaction = UUID.randomUUID().toString();
        CompoundTag pending = root.m_128469_("Pending");
        pending.m_128365_(caster.m_20148_().toString(), entry(transaction, body,
                BodySwapService.stats(caster).getCharacter().getRaceName()));
        if (target != null) pending.m_128365_(target.m_20148_().toString(), entry(transaction,
                BodySwapService.body(BodySwapService.stats(caster).getCharacter()),
                BodySwapService.stats(target).getCharacter().getRaceName()));
        root.m_128365_("Pending", pending);
        CompoundTag dragons = root.m_128469_("SpentDragons");
        dragons.m_128379_(dragon.m_20148_().toString(), true);
        root.m_128365_("SpentDragons", dragons);
        if (!dragon.reservedToken().isEmpty()) {
            CompoundTag tokens = root.m_128469_("SpentTokens");
            tokens.m_128379_(dragon.reservedToken(), true);
            root.m_128365_("SpentTokens", tokens);
        }
        save(server, root);

        recover(caster);
        if (target != null) recover(target);
        WishCooldowns.begin(caster, WishCooldowns.Dragon.SUPER_SHENRON);
        DeepSpaceSavedData.get(caster.m_284548_()).startSuperDragonBallRespawn(caster.m_284548_().m_46467_());
        dragon.consumeReservedToken(caster);
        dragon.markWishGranted();
    }

    /** At server start: finishes an interrupted journal write and applies the journal to anyone online. */
    public static void recoverWorld(MinecraftServer server) throws IOException {
        Path file = file(server), temporary = temporary(server);
        if (!Files.exists(file) && Files.exists(temporary))
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        loadedFor = null;
        load(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) recover(player);
    }

    /** Applies the player's journaled body when it has not been applied yet. */
    public static void recover(ServerPlayer player) {
        try {
            CompoundTag pending = load(player.f_8924_).m_128469_("Pending");
            String key = player.m_20148_().toString();
            if (pending.m_128441_(key)) BodySwapService.apply(player, pending.m_128469_(key));
        } catch (IOException exception) {
            LogUtils.getLogger().error("Could not read the body wish journal for {}", player.m_20148_(), exception);
        }
    }

    /** True when this dragon already granted a journaled body wish. */
    public static boolean spent(MinecraftServer server, UUID dragon) {
        return dragon != null && journal(server).m_128469_("SpentDragons").m_128471_(dragon.toString());
    }

    /** True when the summoning item with this token already paid for a journaled body wish. */
    public static boolean spentToken(MinecraftServer server, String token) {
        return token != null && !token.isEmpty() && journal(server).m_128469_("SpentTokens").m_128471_(token);
    }

    private static CompoundTag entry(String transaction, CompoundTag body, String mindRace) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Transaction", transaction);
        entry.m_128365_("Body", body.m_6426_());
        entry.m_128359_("MindRace", mindRace == null ? "" : mindRace);
        return entry;
    }

    private static CompoundTag journal(MinecraftServer server) {
        try {
            return load(server);
        } catch (IOException exception) {
            LogUtils.getLogger().error("Could not read the body wish journal", exception);
            return new CompoundTag();
        }
    }

    private static synchronized CompoundTag load(MinecraftServer server) throws IOException {
        if (loadedFor == server && loaded != null) return loaded;
        Path file = file(server);
        CompoundTag root;
        if (Files.exists(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                root = NbtIo.m_128939_(input);
            }
        } else root = new CompoundTag();
        loadedFor = server;
        loaded = root;
        return root;
    }

    private static synchronized void save(MinecraftServer server, CompoundTag root) throws IOException {
        Path file = file(server), temporary = temporary(server);
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(temporary)) {
            NbtIo.m_128947_(root, output);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        loadedFor = server;
        loaded = root;
    }

    private static Path file(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(FILE);
    }

    private static Path temporary(MinecraftServer server) {
        return file(server).resolveSibling(FILE + ".tmp");
    }
}
