/*
 * One element of a config XML. A path \.x names the element's own attribute x.
 */
package com.zalrelia;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigNode {
	private Element element;

	public ConfigNode(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.getTagName();
	}

	/**
	 * The attribute's value, or null when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		String value = path.startsWith("\\.") ? getAttribute(path.substring(2)) : null;
		return value != null ? value : def;
	}

	/**
	 * An absent value or one that is not a number gives def.
	 */
	public int getInt(String path, int def) {
		try {
			return Integer.parseInt(getString(path));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public Enumeration getChildren(String name) {
		Vector children = new Vector();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				children.addElement(new ConfigNode((Element) n));
		return children.elements();
	}
}
