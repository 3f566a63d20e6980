/*
 * A target node keyed and labelled "background", with no image URL, starting disabled.
 */
package com.pelvalia.player.scenegraph;

/**
 * Shows the backdrop or overlay at a tracked target that has no node of its own.
 */
public class BackgroundNode extends NamedNode {
    public BackgroundNode() {
        super("background", null);
        setLabel("background");
    }
}
