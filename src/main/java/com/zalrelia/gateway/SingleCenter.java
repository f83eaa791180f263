/*
 * Runs one gateway under a Center and logs what it receives. startup builds and starts the gateway
 * when the config root is named gateway, loads each database entry marked enable, calls the
 * prologue hook and only then the Center startup. shutdown stops the Center, calls the epilogue
 * hook and then stops and releases the gateway. hasMessage, readMessage, sendMessage and
 * isConnected forward to the gateway and do nothing when none is loaded. main drives the center
 * from the console and can send test CMPP and SMPP submits, one at a time or in a continuous flow.
 */
package com.zalrelia.gateway;

import com.zalrelia.Banner;
import com.zalrelia.ConfigLoader;
import com.zalrelia.ConfigNode;
import com.zalrelia.Deadline;
import com.zalrelia.Log;
import com.zalrelia.PowerControl;
import com.zalrelia.TimeUtil;
import com.zalrelia.message.Message;
import com.zalrelia.packet.cmpp.Submit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

public class SingleCenter extends Center {
	/**
	 * Set by startup or setGateway; stays null when the config root is not a gateway node, and the
	 * forwarding methods then do nothing.
	 */
	private Gateway gateway;

	public SingleCenter() {
		setName("SingleCenter");
	}

	public void finalize() {
		super.finalize();
		gateway = null;
	}

	public Gateway getGateway() {
		return gateway;
	}

	public void setGateway(Gateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * Needs a non-empty name and a type that GatewayType accepts, with unknow as the fallback
	 * text; the gateway works in a subdirectory of the center's directory named after it and is
	 * configured from the same node. Any failure is logged and yields null.
	 */
	protected Gateway loadGateway(ConfigNode config) {
		String name = config.getString("\\.name");
		if (name == null || name.length() <= 0) {
			Log.write("SingleCenter(" + getName() + ").loadGateway : "
					+ "invalid gateway name !", -9223372002495037440L);
			return null;
		}

		int type = GatewayType.parse(config.getString("\\.type", "unknow"));
		if (!GatewayType.isValid(type)) {
			Log.write("SingleCenter(" + getName() + ").loadGateway : "
					+ "invalid gateway type !", -9223372002495037440L);
			return null;
		}

		Gateway gateway = createGateway(type, name);
		if (gateway == null) {
			Log.write("SingleCenter(" + getName() + ").loadGateway : "
					+ "fail to load gateway !", -9223372002495037440L);
			return null;
		}
		gateway.setCenter(this);
		gateway.setDirectory(new File(getDirectory(), name));
		gateway.configure(config);
		return gateway;
	}

	/**
	 * Fails once a loaded gateway is no longer running; without a gateway only the Center routine
	 * decides.
	 */
	protected boolean routine() {
		if (gateway != null && !gateway.isRunning()) {
			Log.write("SingleCenter(" + getName() + ").routine : "
					+ "gateway stopped unexpectedly !", -9223372002495037440L);
			return false;
		}

		return super.routine();
	}

	/**
	 * Reads at most one message per call and logs its dump; a failed read is logged but still
	 * returns true, so only an exception makes this return false.
	 */
	protected boolean process() {
		try {
			if (hasMessage()) {
				Message msg = readMessage();
				if (msg == null) {
					Log.write("SingleCenter(" + getName()
							+ ").process : " + "fail to read message !",
							2594073385365405696L);
					return true;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(out);
				PrintWriter pw = new PrintWriter(writer);
				msg.dump(pw);
				pw.close();
				writer.close();
				out.close();
				Log.write(out.toString(), 18014398509481984L);
			}
			return true;
		} catch (Exception e) {
			Log.write("SingleCenter(" + getName()
					+ ").process : " + e.getMessage(), -9223372002495037440L);
			Log.write("SingleCenter(" + getName()
					+ ").process : " + "unexpected exit !", -9223372002495037440L);
			return false;
		}
	}

	/**
	 * Hook for subclasses, run after the gateway and databases are loaded; returning false aborts
	 * startup.
	 */
	protected boolean prologue() {
		return true;
	}

	public final boolean startup() {
		// config gateway
		ConfigNode config = getConfig();
		if (config == null) {
			Log.write("SingleCenter(" + getName()
					+ ").startup : " + "config of center is null !",
					-9223372002495037440L);
			return false;
		}

		// Only a root named gateway gets a gateway; other roots go straight to the database
		// entries.
		if (config.getName().equals("gateway")) {
			gateway = loadGateway(config);
			if (gateway == null) {
				Log.write("SingleCenter(" + getName() + ").startup : "
						+ "fail to load gateway !", -9223372002495037440L);
				return false;
			}

			gateway.setCenter(this);
			// The center takes the gateway's name, so later log lines show it.
			setName(gateway.getName());
			if (!gateway.startup()) {
				Log.write(
						"SingleCenter(" + getName()
								+ ").startup : " + "fail to startup gateway !",
						-9223372002495037440L);
				return false;
			}
		}

		// config database
		ConfigNode database;
		for (Enumeration e = config.getChildren("database"); e.hasMoreElements();) {
			database = (ConfigNode) e.nextElement();
			// Presence of the enable attribute is enough, whatever its value; the first database
			// that fails to load aborts startup.
			if (database.getAttribute("enable") != null) {
				if (!loadDatabase(database)) {
					Log.write("SingleCenter(" + getName() + ").startup : "
							+ "fail to load database !", -9223372002495037440L);
					return false;
				}
			}
		}
		
		if (!prologue()) {
			Log.write("SingleCenter(" + getName() + ").startup : "
					+ "fail to do prologue before startup !", -9223372019674906624L);
			return false;
		}
		
		// Center.startup runs last, after the gateway, if any, has started.
		return super.startup();
	}

	/**
	 * Hook for subclasses; shutdown calls it before the gateway is shut down.
	 */
	protected void epilogue() {
	}

	public final void shutdown() {
		// The Center stops first, then the hook runs, then the gateway stops, so the hook can
		// still reach the gateway.
		super.shutdown();
		epilogue(); // runs before the gateway is shut down
		if (gateway != null) {
			gateway.shutdown();
			gateway.release();
		}
	}

	public boolean hasMessage() {
		if (gateway != null)
			return gateway.hasMessage();
		return false;
	}

	public boolean isConnected() {
		if (gateway != null)
			return gateway.isConnected();
		return false;
	}

	public Message readMessage() {
		if (gateway != null)
			return gateway.read();
		return null;
	}

	public void sendMessage(Message msg) {
		if (gateway != null)
			gateway.send(msg);
	}

	/**
	 * Sends one fixed test CMPP Submit to a single destination, wrapped in a Message stamped with
	 * the current time; nothing is sent while disconnected.
	 */
	private void sendCmppSubmit() {
		if (isConnected()) {
			Submit p = new Submit(0);
			p.msgId = 1;
			p.pkTotal = 1;
			p.pkNumber = 1;
			p.serviceId = "888889";
			p.feeTerminalId = null;
			p.feeType = "02";
			p.feeCode = "60";
			p.validTime = null;
			p.atTime = null;
			p.registeredDelivery = 1;
			p.srcId = "6666";
			p.destCount = 1;
			p.destTerminalIds = new String[] { "13800000000" };
			p.tpPid = 0;
			p.tpUdhi = 0;
			p.msgFmt = 0;
			p.msgContent = "Hello World !".getBytes();

			Message msg = new Message();
			msg.getBody().setPacket(p);
			msg.setTimestamp(TimeUtil.format(System.currentTimeMillis()));
			sendMessage(msg);
		}
	}

	/**
	 * Same as the CMPP case but with an SMPP SubmitSm, setting only source and destination
	 * addresses, coding and text.
	 */
	private void sendSmppSubmit() {
		if (isConnected()) {
			com.zalrelia.packet.smpp.SubmitSm p = new com.zalrelia.packet.smpp.SubmitSm(0);
			p.scheduleDeliveryTime = null;
			p.validityPeriod = null;
			p.registeredDelivery = 1;
			p.sourceAddr.address = "6666";
			p.destAddr.address = "13800000000";
			p.dataCoding = 0;
			p.shortMessage = "Hello World !".getBytes();

			Message msg = new Message();
			msg.getBody().setPacket(p);
			msg.setTimestamp(TimeUtil.format(System.currentTimeMillis()));
			sendMessage(msg);
		}
	}

	/**
	 * Reads the config from the first argument or config.xml in the working directory; none as
	 * second argument replaces the log mask.
	 */
	public static void main(String[] args) {
		Banner.show("Single Center 1.0");

		File file = null;
		String work_dir = System.getProperty("user.dir");

		if (args.length > 0)
			file = new File(args[0]);
		else
			file = new File(work_dir, "config.xml");
		if (!file.isFile()) {
			System.out.println("SingleCenter.main : invalid file !");
			return;
		}
		if (!file.exists()) {
			System.out.println("SingleCenter.main : config.xml does not exist !");
			return;
		}

		ConfigNode config = ConfigLoader.load(file);
		if (config == null) {
			System.out.println("SingleCenter.main : fail to load config file !");
			return;
		}

		if (!Log.init(-1L)) {
			System.out.println("SingleCenter.main : fail to initialize log !");
			return;
		}

		if (args.length > 1 && args[1].equals("none"))
			Log.setMask(22517929417375744L);

		// Power level comes from the config, 4 when absent.
		PowerControl.setPower(config.getInt("\\.power", 4));
		PowerControl.start();
		try {
			SingleCenter center = new SingleCenter();
			center.setDirectory(new File(work_dir));
			center.setConfig(config);
			center.setPriority(-1);

			Log.write("SingleCenter.main : system startup !", 1152921538966585344L);
			if (center.startup()) {
				InputStreamReader input = new InputStreamReader(System.in);
				BufferedReader reader = new BufferedReader(input);
				boolean flowing = false;
				// run for at most 30 days
				Deadline timer = new Deadline(30L * 24 * 60 * 60 * 1000);
				// Runs until the 30-day deadline, the center stops, or exit is typed.
				while (!timer.isExpired() && center.isRunning()) {
					center.poll();
					if (!reader.ready()) {
						// While flowing, each idle pass sends one CMPP Submit and sleeps 30 ms, so
						// at most about 33 submits go out per second.
						if (flowing)
							center.sendCmppSubmit();
						Thread.sleep(30);
						continue;
					}
					String cmd = reader.readLine();
					// readLine returns null at end of input; null and empty lines are skipped.
					if (cmd == null || cmd.length() <= 0)
						continue;
					Log.write("SingleCenter.main : " + cmd, 34359738368L);
					if (cmd.equals("exit")) {
						Log.write("SingleCenter.main : system exit !", -9223372002495037440L);
						break;
					} else if (cmd.equals("pressure")) {
						flowing = true;
					} else if (cmd.equals("release")) {
						flowing = false;
					} else if (cmd.equals("smpp_submit")) {
						center.sendSmppSubmit();
					} else if (cmd.equals("cmpp_submit")) {
						center.sendCmppSubmit();
					} else {
						Log.write("SingleCenter.main : command not supported !", -9223372002495037440L);
					}
				}
				input.close();
				reader.close();
			} else {
				Log.write("SingleCenter.main : fail to startup center !", -9223372002495037440L);
			}
			// Shutdown runs whether or not startup succeeded, and System.exit follows the cleanup
			// so the process ends even if other threads remain.
			center.shutdown();
			Log.write("SingleCenter.main : system shutdown !", 34359738368L);
		} catch (Exception ex) {
			Log.write("SingleCenter.main : " + ex.getMessage(), -9223372002495037440L);
			Log.write("SingleCenter.main : unexpected exit !", -9223372002495037440L);
		}

		PowerControl.stop();
		Log.close();
		System.exit(0);
	}
}
