/*
 * Builds a fixed directory layout under the config directory and checks it. The planet and form
 * folders must sit strictly inside the custom root, and the reports folder inside the root's
 * parent. Only then does it create the folders and a README. ensure always runs validate first and
 * touches the disk only when validation finds no errors. Either way it stores the resulting Status
 * in a volatile field, so lastStatus returns the outcome of the most recent check.
 */
package com.dramenix.noeabosses;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Ensures the v0.95 custom definition and report directories exist and stay
 * inside the Noea config root.
 */
public final class V095DefinitionDirectories {
    /**
     * Holds the custom root, its planet and form subfolders, and the reports folder, which layout
     * places beside the custom root rather than inside it.
     */
    public record Layout(Path root, Path planets, Path forms, Path reports) {}

    /**
     * ensure sets ready to true only when errors is empty. The compact constructor copies the
     * list, so later changes to the caller's list do not reach the status.
     */
    public record Status(Layout layout, boolean ready, List<String> errors) {
        public Status {
            errors = List.copyOf(errors);
        }
    }

    /**
     * Starts as not ready, with a placeholder error and a layout computed from a relative config
     * path, until the first ensure call replaces it.
     */
    private static volatile Status lastStatus = new Status(
            layout(Path.of("config")), false, List.of("directories have not been checked yet"));

    /**
     * For example, config directory /srv/config gives root /srv/config/noeabosses/v095/custom,
     * with planets and forms under it and reports at /srv/config/noeabosses/v095/reports.
     * Normalizing before and after the resolve collapses any . or .. segments.
     */
    public static Layout layout(Path configDirectory) {
        var root = configDirectory.toAbsolutePath().normalize()
                .resolve(Path.of("noeabosses", "v095", "custom")).normalize();
        return new Layout(root, root.resolve("planets"), root.resolve("forms"),
                root.getParent().resolve("reports"));
    }

    /**
     * Uses the Forge config directory; the server start handler calls this.
     */
    public static Status ensureDefault() {
        return ensure(layout(FMLPaths.CONFIGDIR.get()));
    }

    /**
     * A layout that fails validation never creates anything on disk. An IOException at any step
     * adds one error and skips the remaining steps, but folders already created are left in place.
     */
    static Status ensure(Layout layout) {
        var errors = new ArrayList<>(validate(layout));
        if (errors.isEmpty()) {
            try {
                Files.createDirectories(layout.planets());
                Files.createDirectories(layout.forms());
                Files.createDirectories(layout.reports());
                var readme = layout.root().resolve("README.txt");
                // The README is written only when absent, so an edited copy is never overwritten.
                if (!Files.exists(readme)) Files.writeString(readme, readmeText());
            } catch (IOException exception) {
                errors.add("could not create v0.95 definition directories: " + exception.getMessage());
            }
        }
        var status = new Status(layout, errors.isEmpty(), errors);
        // Assigned only after all work is done, so lastStatus never returns a partly built result.
        lastStatus = status;
        return status;
    }

    /**
     * Returns an immutable list of problems, which is empty when the layout is acceptable; a null
     * layout yields a single error.
     */
    static List<String> validate(Layout layout) {
        if (layout == null) return List.of("directory layout is missing");
        var root = layout.root().toAbsolutePath().normalize();
        var errors = new ArrayList<String>();
        for (var child : List.of(layout.planets(), layout.forms())) {
            var normal = child.toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /a/customx is not inside /a/custom.
            // A planets path such as root/../planets normalizes outside the root and is rejected,
            // and so is a child equal to the root.
            if (!normal.startsWith(root) || normal.equals(root)) {
                errors.add("definition path escapes the Noea v0.95 custom root: " + normal);
            }
        }
        // Reports are checked against the parent of the custom root, so they may sit beside custom
        // but not above it. A root with no parent fails this check.
        var reportRoot = root.getParent();
        var reports = layout.reports().toAbsolutePath().normalize();
        if (reportRoot == null || !reports.startsWith(reportRoot) || reports.equals(reportRoot)) {
            errors.add("report path escapes the Noea v0.95 root: " + reports);
        }
        // Needed separately because two identical child paths would each pass the containment
        // check above.
        if (layout.planets().toAbsolutePath().normalize()
                .equals(layout.forms().toAbsolutePath().normalize())) {
            errors.add("planet and form directories must be separate");
        }
        return List.copyOf(errors);
    }

    public static Status lastStatus() {
        return lastStatus;
    }

    private static String readmeText() {
        return """
                Dragon Block Noea v0.95 custom definitions

                Put one schemaVersion 1 JSON object in forms/ or planets/. Disabled definitions
                may set "enabled": false. Run /noea v095 validate after editing and read
                config/noeabosses/v095/reports/custom-definitions-latest.json.

                Form example:
                {"schemaVersion":1,"id":"solar_ascendant","displayName":"Solar Ascendant",
                 "races":["saiyan","sphinxian"],"unlockOnSkillLevel":1,
                 "prerequisite":"","strengthMultiplier":2.0,"defenseMultiplier":1.75,
                 "powerMultiplier":2.0,"speedMultiplier":1.1,"auraColor":"#75E6FF"}

                Planet example (coordinates must remain outside the canonical system reserve):
                {"schemaVersion":1,"id":"kai_world","displayName":"Kai World",
                 "x":12000,"y":150,"z":12000,"tier":8,"palette":2,
                 "bodyKind":"terrestrial","requiredPowerMultiplier":1.25}

                Supported races: saiyan, human, namekian, frostdemon, majin, bioandroid,
                demon, sphinxian. Supported body kinds: moon, terrestrial, ringed,
                gas_giant, star. IDs must stay stable after players begin using a definition.
                Noea only writes/removes dragonminez race files carrying its exact managedBy marker.
                """;
    }

    private V095DefinitionDirectories() {}
}
