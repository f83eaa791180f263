/*
 * Runs process and routine passes while started and keeps the database connections it opens.
 * poll makes as many process passes as the power, then one routine pass; a pass that returns
 * false ends the running. shutdown closes the databases.
 */
package com.zalrelia.gateway;

import com.zalrelia.ConfigNode;
import com.zalrelia.Log;
import com.zalrelia.PowerControl;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class Center {
	private String name;
	private File directory;
	private ConfigNode config;
	private int priority;
	private boolean running;
	private Vector databases = new Vector();

	public void finalize() {
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	public File getDirectory() {
		return directory;
	}

	public void setDirectory(File d) {
		directory = d;
	}

	public ConfigNode getConfig() {
		return config;
	}

	public void setConfig(ConfigNode c) {
		config = c;
	}

	public void setPriority(int p) {
		priority = p;
	}

	public boolean isRunning() {
		return running;
	}

	public long now() {
		return System.currentTimeMillis();
	}

	public boolean startup() {
		running = true;
		return true;
	}

	public void shutdown() {
		running = false;
		for (Enumeration e = databases.elements(); e.hasMoreElements();) {
			try {
				((Connection) e.nextElement()).close();
			} catch (SQLException ex) {
				Log.write("Center(" + getName() + ").shutdown : " + ex.getMessage() + " !",
						-9223372002495037440L);
			}
		}
		databases.removeAllElements();
	}

	public void poll() {
		for (int i = 0; running && i < PowerControl.getPower(); i++)
			running = process();
		if (running)
			running = routine();
	}

	protected boolean routine() {
		return true;
	}

	protected boolean process() {
		return true;
	}

	/**
	 * Opens the JDBC connection that the entry's url, user and password name.
	 */
	protected boolean loadDatabase(ConfigNode database) {
		try {
			databases.addElement(DriverManager.getConnection(database.getString("\\.url"),
					database.getString("\\.user"), database.getString("\\.password")));
			return true;
		} catch (SQLException e) {
			Log.write("Center(" + getName() + ").loadDatabase : " + e.getMessage() + " !",
					-9223372002495037440L);
			return false;
		}
	}

	protected Gateway createGateway(int type, String name) {
		return new Gateway(type, name);
	}
}
