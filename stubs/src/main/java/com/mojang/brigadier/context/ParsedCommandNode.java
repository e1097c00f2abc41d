// Stand-in for Brigadier's ParsedCommandNode: a node matched during parsing and its input range
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
}
