// Stand-in for Brigadier's Message: a text that a command error carries
package com.mojang.brigadier;

public interface Message {
    String getString();
}
