package com.dramenix.noeabosses;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs the README's start as a launcher process of its own in a game folder, with the mixin agent of this one, and returns what it printed; its stderr goes to stderr.txt there. */
final class SecondLauncher {
    private SecondLauncher() {
    }

    static String play(Path game, String input, String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(argument -> argument.startsWith("-javaagent")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main"));
        command.addAll(List.of(arguments));
        Process launcher = new ProcessBuilder(command).directory(game.toFile()).redirectError(game.resolve("stderr.txt").toFile()).start();
        launcher.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        launcher.getOutputStream().close();
        String shown = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        launcher.waitFor();
        return shown;
    }
}
