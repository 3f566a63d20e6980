/*
 * Indexes QR code nodes by key for lookup and keeps insertion order for getNodes. Adding a node
 * under a key that is already present replaces the earlier node.
 */
package com.pelvalia.player.scenegraph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parent of the QR code nodes, which it keeps by key.
 */
public class QrCodeNodes extends JNINode {
    private final Map<String, QrCodeNode> nodes = new LinkedHashMap<String, QrCodeNode>();

    public QrCodeNodes() {
        setLabel("qrcodes");
    }

    public void addNode(QrCodeNode node) {
        nodes.put(node.getKey(), node);
    }

    public QrCodeNode getNode(String key) {
        return nodes.get(key);
    }

    public Collection getNodes() {
        return nodes.values();
    }
}
