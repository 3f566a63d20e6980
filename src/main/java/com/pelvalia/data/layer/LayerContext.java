/*
 * Holds a layer context's name; Layer20 builds one for each JSON entry or parcelled name.
 */
package com.pelvalia.data.layer;

/**
 * A context a layer belongs to, by name; the first one is reported when the layer is launched.
 */
public class LayerContext {
	public String name;

	public LayerContext(String name) {
		this.name = name;
	}
}
