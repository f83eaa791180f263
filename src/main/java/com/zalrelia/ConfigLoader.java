/*
 * Reads a config XML file into the ConfigNode of its root element.
 */
package com.zalrelia;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConfigLoader {
	/**
	 * Yields null when the file cannot be read or parsed.
	 */
	public static ConfigNode load(File file) {
		try {
			return new ConfigNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(file).getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}
}
