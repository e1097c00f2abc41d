/*
 * Runs GlfwGuardInstaller's --extract mode into a fresh temporary path. It expects an IOException
 * whose message names glfw-noea-guard2.dll and expects nothing to be created at the target path.
 */
package com.dramenix.noeabosses.bootstrap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlfwGuardInstallerTest {
    @TempDir
    Path temp;

    @Test
    void missingLibraryIsReportedAndNothingIsWritten() {
        Path target = temp.resolve("guard");
        IOException error = assertThrows(IOException.class,
            () -> GlfwGuardInstaller.main(new String[] {"--extract", target.toString()}));
        assertTrue(error.getMessage().contains("glfw-noea-guard2.dll"));
        assertFalse(Files.exists(target));
    }
}
