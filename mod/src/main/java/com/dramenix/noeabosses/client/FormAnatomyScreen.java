/*
 * Edits the appearance of a CustomFormDesign in a panel whose left three fifths hold buttons and
 * whose right two fifths show a FormForgePreview of the current design. A toggle switches between
 * a paged list of options.templates and controls that cycle hair style, head piece, antenna and
 * body preset. Each handler replaces design instead of mutating it, then calls m_232761_, because
 * labels, page bounds and enabled flags are only worked out in m_7856_. m_7379_, which Done also
 * reaches, hands the final design to accept and switches to parent.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormAppearance;
import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormOptions;
import com.dramenix.noeabosses.CustomFormPalettes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** Dedicated catalog/anatomy workspace with the live preview always visible. */
public final class FormAnatomyScreen extends Screen {
    private final FormCreatorScreen parent;
    private final CustomFormOptions options;
    private final int tier;
    private final Consumer<CustomFormDesign> accept;
    private CustomFormDesign design;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * page is kept across rebuilds and clamped in m_7856_, so scrolling or a shorter template list
     * never leaves it past the last page.
     */
    private int page;
    private int rows;
    private boolean templatesPage = true;

    public FormAnatomyScreen(final FormCreatorScreen parent, final CustomFormOptions options,
                             final int tier, final CustomFormDesign design,
                             final Consumer<CustomFormDesign> accept) {
        super(Component.m_237113_("Form anatomy • " + titleCase(options.race)));
        this.parent = parent;
        this.options = options;
        this.tier = tier;
        // The appearance is passed through options.sanitize once here, so the preview and the "> "
        // template marker start from its result and not from the raw design.
        this.design = design.withAppearance(options.sanitize(design.appearance()));
        this.accept = accept;
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 540 by 370. In smaller windows it keeps a margin of 6 on each side
        // and 4 above and below, and left and top centre it.
        panelWidth = Math.min(540, f_96543_ - 12);
        panelHeight = Math.min(370, f_96544_ - 8);
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;
        // Rows fill the height left after 111 fixed pixels, at 22 pixels each, and are kept
        // between 2 and 9. A 370-high panel gives (370 - 111) / 22 = 11, capped to 9; a 242-high
        // panel gives 5.
        rows = Math.max(2, Math.min(9, (panelHeight - 111) / 22));
        // Controls take the left three fifths less 16 pixels, which is 540 * 3 / 5 - 16 = 308 at
        // full width. The preview column starts at the same three-fifths mark.
        final int controlsWidth = panelWidth * 3 / 5 - 16;

        // The toggle's caption names the page shown now, not the page it switches to.
        m_142416_(Button.m_253074_(Component.m_237113_(templatesPage ? "Templates" : "Parts & body"),
                        pressed -> {
                            templatesPage = !templatesPage;
                            m_232761_();
                        }).m_252987_(left + 8, top + 26, controlsWidth, 20).m_253136_());

        if (templatesPage) {
            // This is ceiling division with at least one page. For example, 20 templates in 9 rows
            // give (20 + 8) / 9 = 3 pages, and an empty list still gives 1, so page clamps to 0.
            final int pages = Math.max(1, (options.templates.size() + rows - 1) / rows);
            page = Math.max(0, Math.min(page, pages - 1));
            // The loop stops at the row count or at the end of the list, whichever comes first, so
            // the last page may hold fewer buttons.
            for (int row = 0; row < rows && page * rows + row < options.templates.size(); row++) {
                final CustomFormOptions.Template template = options.templates.get(page * rows + row);
                final String label = label(template);
                // The current template is marked with a leading "> ", and the label is cut to the
                // button width less 18 pixels; the tooltip keeps the full text.
                final Button button = m_142416_(Button.m_253074_(Component.m_237113_(
                                (template.id().equals(design.appearance().template()) ? "> " : "")
                                        + fit(label, controlsWidth - 18)),
                                pressed -> {
                                    // Choosing a template changes only the template id and keeps
                                    // head, antenna and body type.
                                    final CustomFormAppearance appearance = design.appearance();
                                    design = design.withAppearance(new CustomFormAppearance(
                                            template.id(), appearance.head(), appearance.antenna(),
                                            appearance.bodyType()));
                                    m_232761_();
                                }).m_252987_(left + 8, top + 51 + row * 22, controlsWidth, 20).m_253136_());
                button.m_257544_(Tooltip.m_257550_(Component.m_237113_(label)));
            }
            // The navigation row sits four pixels below the bottom of the last row slot, whether
            // or not that slot holds a button.
            final int navY = top + 53 + rows * 22;
            final Button previous = m_142416_(Button.m_253074_(Component.m_237113_("<"), pressed -> {
                page--;
                m_232761_();
            }).m_252987_(left + 8, navY, 24, 18).m_253136_());
            // previous.f_93623_ follows page > 0 and next.f_93623_ follows page + 1 < pages. The
            // middle count button has f_93623_ set false, and its handler does nothing.
            previous.f_93623_ = page > 0;
            final Button count = m_142416_(Button.m_253074_(Component.m_237113_((page + 1) + " / " + pages),
                            pressed -> { })
                    .m_252987_(left + 35, navY, controlsWidth - 54, 18).m_253136_());
            count.f_93623_ = false;
            final Button next = m_142416_(Button.m_253074_(Component.m_237113_(">"), pressed -> {
                page++;
                m_232761_();
            }).m_252987_(left + controlsWidth - 16, navY, 24, 18).m_253136_());
            next.f_93623_ = page + 1 < pages;
        } else {
            int y = top + 51;
            if (options.hair(design.appearance())) {
                // The labels map hairStyle 0 to 5 in order, matching the modulo 6 step in the
                // handler, so style 5 wraps to 0.
                final String[] styles = {"Base", "Super", "Super 2", "Super 3", "Super 4", "Template"};
                m_142416_(Button.m_253074_(Component.m_237113_("Hair: " + styles[design.hairStyle()]),
                                pressed -> {
                                    // The record is rebuilt argument by argument with only
                                    // hairStyle advanced, so this list must match
                                    // CustomFormDesign's components in order.
                                    design = new CustomFormDesign(design.name(), (design.hairStyle() + 1) % 6,
                                            design.auraStyle(), design.lightning(), design.auraEnabled(),
                                            design.particlesEnabled(), design.hairColor(), design.bodyColor(),
                                            design.bodyColor2(), design.bodyColor3(), design.eyeColor(),
                                            design.eyeColor2(), design.auraColor(), design.auraColor2(),
                                            design.power(), design.guard(), design.speed(), design.appearance());
                                    m_232761_();
                                }).m_252987_(left + 8, y, controlsWidth, 20).m_253136_());
                y += 24;
            }
            // The head control appears only if some option other than "hair" exists: a list
            // holding only "hair" is skipped, and "hair" is filtered out of the choices passed to
            // cycle.
            if (options.extraHeads(design.appearance()) && !options.heads.isEmpty()
                    && (options.heads.size() != 1 || !options.heads.contains("hair"))) {
                final String caption = options.race.equals("namekian") || options.race.equals("demon")
                        ? "Ears" : "Head piece";
                cycle(caption, design.appearance().head(),
                        options.heads.stream().filter(option -> !option.equals("hair")).toList(), y, controlsWidth,
                        newHead -> {
                    final CustomFormAppearance appearance = design.appearance();
                    design = design.withAppearance(new CustomFormAppearance(
                            appearance.template(), newHead, appearance.antenna(), appearance.bodyType()));
                });
                y += 24;
            }
            if (options.extraHeads(design.appearance()) && !options.antennas.isEmpty()) {
                cycle("Antenna", design.appearance().antenna(), options.antennas, y, controlsWidth,
                        newAntenna -> {
                    final CustomFormAppearance appearance = design.appearance();
                    design = design.withAppearance(new CustomFormAppearance(
                            appearance.template(), appearance.head(), newAntenna, appearance.bodyType()));
                });
                y += 24;
            }
            if (!options.bodies.isEmpty()) {
                // A negative bodyType shows as Inherited. The handler offers -1 first, then
                // options.bodies in order.
                final String value = design.appearance().bodyType() < 0 ? "Inherited"
                        : Integer.toString(design.appearance().bodyType());
                m_142416_(Button.m_253074_(Component.m_237113_("Body preset: " + value), pressed -> {
                            final List<Integer> bodies = new ArrayList<>();
                            bodies.add(-1);
                            bodies.addAll(options.bodies);
                            final CustomFormAppearance appearance = design.appearance();
                            // indexOf returns -1 for a body type not in the list, so the next pick
                            // is index 0, the -1 inherited entry. With bodies [3, 5] the cycle is
                            // -1, 3, 5, -1.
                            final int next = bodies.get((bodies.indexOf(appearance.bodyType()) + 1)
                                    % bodies.size());
                            design = design.withAppearance(new CustomFormAppearance(
                                    appearance.template(), appearance.head(), appearance.antenna(), next));
                            m_232761_();
                        }).m_252987_(left + 8, y, controlsWidth, 20).m_253136_());
                y += 24;
            }
            m_142416_(Button.m_253074_(Component.m_237113_("Use template palette"), pressed -> {
                // Replaces design with whatever CustomFormPalettes.fromTemplate returns for the
                // current design and options.
                design = CustomFormPalettes.fromTemplate(design, options);
                m_232761_();
            }).m_252987_(left + 8, y, controlsWidth, 20).m_253136_());
        }
        // Done is added on both pages, centred and 24 pixels above the panel's bottom edge.
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), pressed -> m_7379_())
                .m_252987_(left + panelWidth / 2 - 60, top + panelHeight - 24, 120, 20).m_253136_());
    }

    /**
     * Builds a button that steps through values, with an empty string placed first to stand for
     * Inherited. A current value not in the list moves to index 0, so with values [a, b] the cycle
     * is "", a, b, "". The chosen value goes to update, and then the screen is rebuilt.
     */
    private void cycle(final String caption, final String current, final List<String> values, final int y,
                       final int w, final Consumer<String> update) {
        final List<String> choices = new ArrayList<>();
        choices.add("");
        choices.addAll(values);
        m_142416_(Button.m_253074_(Component.m_237113_(caption + ": "
                        + (current.isEmpty() ? "Inherited" : titleCase(current))),
                pressed -> {
                    update.accept(choices.get((choices.indexOf(current) + 1) % choices.size()));
                    m_232761_();
                }).m_252987_(left + 8, y, w, 20).m_253136_());
    }

    private String label(final CustomFormOptions.Template template) {
        // A template with no form uses its raw name. Otherwise the label comes from a translation
        // key built from race, group and name when I18n.m_118936_ reports it, or else from
        // titleCase(name). Forms whose getModelScaling()[1] is 2 or more get " (Giant)" unless the
        // text already contains "giant" in any case.
        if (template.form() == null) return template.name();
        final String key = "race.dragonminez." + options.race + ".form." + template.group() + "." + template.name();
        String label = I18n.m_118936_(key)
                ? I18n.m_118938_(key, new Object[0]) : titleCase(template.name());
        if (template.form().getModelScaling()[1] >= 2F && !label.toLowerCase(Locale.ROOT).contains("giant")) {
            label += " (Giant)";
        }
        return label;
    }

    private String fit(final String value, final int pixels) {
        // Returns the text unchanged if its f_96547_ width fits within pixels. Otherwise the text
        // is cut to pixels - 9 and an ellipsis is appended.
        return f_96547_.m_92895_(value) <= pixels ? value : f_96547_.m_92834_(value, pixels - 9) + "…";
    }

    private static String titleCase(final String value) {
        // Underscores become spaces, a digit right after a lowercase letter is split off, and only
        // the first character is upper-cased, so "super_saiyan2" becomes "Super saiyan 2".
        final String text = value.replace('_', ' ').replaceAll("([a-z])([0-9])", "$1 $2");
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xF2081020);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 10, 0x55FFFF);
        // The preview is centred between previewLeft and the panel's right edge. Its size is
        // (panelHeight - 100) / 3 with a floor of 22, which is 90 for a 370-high panel.
        final int previewLeft = left + panelWidth * 3 / 5;
        // m_280588_ and m_280618_ bracket the preview call, and the finally block makes sure the
        // closing call runs even if FormForgePreview.render throws.
        graphics.m_280588_(previewLeft, top + 28, left + panelWidth - 4, top + panelHeight - 30);
        try {
            FormForgePreview.render(graphics, (previewLeft + left + panelWidth) / 2, top + panelHeight - 57,
                    Math.max(22, (panelHeight - 100) / 3), mouseX, mouseY, tier, design);
        } finally {
            graphics.m_280618_();
        }
        // The caption under the preview names the template currently selected in design, cut to
        // the two-fifths column less 12 pixels.
        final String selected = label(options.template(design.appearance().template()));
        graphics.m_280137_(f_96547_, fit(selected, panelWidth * 2 / 5 - 12),
                (previewLeft + left + panelWidth) / 2, top + panelHeight - 42, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        if (templatesPage) {
            // On the template page, scrolling down (negative delta) goes to the next page and
            // scrolling up to the previous one. No bound is checked here because m_7856_ clamps
            // page during the rebuild, so scrolling past either end leaves the page unchanged. The
            // event is always reported as handled.
            page += delta < 0D ? 1 : -1;
            m_232761_();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        accept.accept(design);
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
