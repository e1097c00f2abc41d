/*
 * A three-tab list screen over one of UniverseSenseClient's OBJECTIVES, MASTERS or SIGNALS maps,
 * paged into slots 42 pixels tall. rebuild copies the chosen map into rows, clamps the page and
 * recreates all buttons. It runs on every tab, page or setting action and on every tenth m_86600_
 * call, so the list follows changes in the client maps. The drawing code reuses rows and the same
 * page arithmetic, so text lines up with the buttons rebuild placed.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.sense.SenseConfig;
import com.dramenix.noeabosses.sense.SenseNetwork;
import com.dramenix.noeabosses.sense.SensePolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class UniverseSenseScreen extends Screen {
    /**
     * objectives outranks masters; with both false the Signatures tab is shown.
     */
    private boolean masters = true, objectives;
    private int page, refresh, lastSize = -1;
    private List<CompoundTag> rows = List.of();

    public UniverseSenseScreen() {
        super(Component.m_237113_("Scan / Track"));
    }

    @Override
    protected void m_7856_() {
        rebuild();
    }

    private Button button(String label, int x, int y, int w, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label), b -> action.run())
                .m_252987_(x, y, w, 20).m_253136_());
    }

    private int perPage() {
        // (height − 155) / 42 clamped to 1..5: a height of 300 gives 3, 480 gives 5, and anything
        // under 197 gives 1.
        return Math.max(1, Math.min(5, (f_96544_ - 155) / 42));
    }

    private void rebuild() {
        m_169413_();
        int left = f_96543_ / 2 - 175;
        rows = new ArrayList<>((objectives ? UniverseSenseClient.OBJECTIVES
                : masters ? UniverseSenseClient.MASTERS : UniverseSenseClient.SIGNALS).values());
        // false sorts before true, so negating Pinned puts pinned masters first, each group
        // ordered by Name.
        if (masters) rows.sort(Comparator.comparing((CompoundTag t) -> !t.m_128471_("Pinned"))
                .thenComparing(t -> t.m_128461_("Name")));
        lastSize = rows.size();
        // Pulls page back to the last one that exists: 11 rows at 5 per page caps it at 2, and an
        // empty list gives 0. This also bounds the unchecked increment of the ">" button.
        page = Math.min(page, Math.max(0, (rows.size() - 1) / perPage()));

        button("Known Masters", left, 38, 112, () -> {
            masters = true; objectives = false; page = 0; rebuild();
        });
        button("Signatures", left + 118, 38, 112, () -> {
            masters = false; objectives = false; page = 0; rebuild();
        });
        button("Objectives", left + 236, 38, 114, () -> {
            masters = false; objectives = true; page = 0; rebuild();
        });

        int end = Math.min(rows.size(), (page + 1) * perPage());
        for (int i = page * perPage(); i < end; i++) {
            CompoundTag row = rows.get(i);
            UUID id = row.m_128342_("Id");
            // Button slots start at 68 while the text in m_88315_ starts at 69, one pixel lower in
            // the same slot.
            int y = 68 + (i - page * perPage()) * 42;
            Button track = button("Track", left + 234, y, 54,
                    () -> { UniverseSenseClient.track(id); m_7379_(); });
            // The Track button's f_93623_ follows UniverseSenseClient.eligible, which rebuild
            // re-reads on every call.
            track.f_93623_ = UniverseSenseClient.eligible;
            // The Pin/Unpin label reflects the Pinned value at build time; a changed value shows
            // up on a later rebuild.
            if (masters) button(row.m_128471_("Pinned") ? "Unpin" : "Pin", left + 292, y, 58,
                    () -> SenseNetwork.request(SenseNetwork.PIN, id, 0));
        }

        int y = f_96544_ - 74;
        button("<", left, y, 28, () -> { page = Math.max(0, page - 1); rebuild(); });
        // page may briefly pass the last page; the clamp in the nested rebuild pulls it back.
        button(">", left + 32, y, 28, () -> { page++; rebuild(); });
        button("Clear tracking", left + 68, y, 122,
                () -> SenseNetwork.request(SenseNetwork.CLEAR, null, 0));
        button("Ki Detection: " + (UniverseSenseClient.detection ? "On" : "Off"), left + 196, y, 154,
                () -> SenseNetwork.request(SenseNetwork.DETECTION, null, UniverseSenseClient.detection ? 0 : 1));

        // Each settings button saves the client config right away and rebuilds so its own label
        // shows the new value.
        button("Sound " + percent(SenseConfig.SOUND.get()), left, f_96544_ - 48, 82, () -> {
            SenseConfig.SOUND.set(next(SenseConfig.SOUND.get()));
            SenseConfig.CLIENT.save(); rebuild();
        });
        button("Flash " + percent(SenseConfig.FLASH.get()), left + 86, f_96544_ - 48, 82, () -> {
            SenseConfig.FLASH.set(next(SenseConfig.FLASH.get()));
            SenseConfig.CLIENT.save(); rebuild();
        });
        button("Reduced motion: " + (SenseConfig.REDUCED_MOTION.get() ? "On" : "Off"),
                left + 172, f_96544_ - 48, 178, () -> {
            SenseConfig.REDUCED_MOTION.set(!SenseConfig.REDUCED_MOTION.get());
            SenseConfig.CLIENT.save(); rebuild();
        });
    }

    private static double next(double v) {
        // Cycles 0 → .5 → 1 → 0. Any value from .49 up to .99, such as .7, jumps to 1.
        return v >= .99 ? 0 : v < .49 ? .5 : 1;
    }

    private static String percent(double v) {
        // 0.5 prints as "50%".
        return Math.round(v * 100) + "%";
    }

    @Override
    public void m_86600_() {
        // Every tenth call rebuilds the screen, which also clamps the page if rows has shrunk.
        if (++refresh % 10 == 0) rebuild();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        int left = f_96543_ / 2 - 175;
        g.m_280509_(left - 10, 12, left + 360, f_96544_ - 19, 0xD914202B);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 22, 0xD9F0F3);

        int end = Math.min(rows.size(), (page + 1) * perPage());
        for (int i = page * perPage(); i < end; i++) {
            CompoundTag row = rows.get(i);
            int y = 69 + (i - page * perPage()) * 42;
            String name = row.m_128461_("Name");
            g.m_280056_(f_96547_, f_96547_.m_92834_(name, 224), left, y, 0xE3ECEF, false);
            String detail = UniverseSenseClient.description(row, masters || objectives);
            g.m_280056_(f_96547_, f_96547_.m_92834_(detail, 224), left, y + 12, 0x90B7C2, false);
            if (objectives) g.m_280056_(f_96547_, f_96547_.m_92834_(row.m_128461_("Objective"), 224),
                    left, y + 24, 0xB6CDD2, false);
            else if (!masters) {
                // %.3g keeps three significant digits with a fixed decimal point: 512 prints as
                // "512", 12345 as "1.23e+04".
                String power = row.m_128441_("Power") ? " • " + String.format(Locale.ROOT, "%.3g BP",
                        row.m_128459_("Power")) : " • estimate";
                g.m_280056_(f_96547_, SensePolicy.label(row.m_128451_("Tier")) + power,
                        left, y + 24, 0xB6CDD2, false);
            }
        }
        // The empty-list hint depends on the open tab.
        if (rows.isEmpty()) {
            g.m_280137_(f_96547_, masters ? "Interact with a Master to remember their location."
                    : objectives ? "Discover an encounter in a joined planet mission."
                    : "No authorized signatures in range.", f_96543_ / 2, 81, 0x99ADB6);
        }
        if (!UniverseSenseClient.eligible) g.m_280137_(f_96547_, "Learn Ki Sense or equip a scouter to track.",
                f_96543_ / 2, f_96544_ - 91, 0xE3BC7D);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
