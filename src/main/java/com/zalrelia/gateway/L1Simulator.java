/*
 * Simulates the peer side of a location service over one gateway: it logs each incoming message,
 * turns each LTRequest into an LTRReport that it keeps and resends every 10 seconds, and drops
 * those reports when an LCTRequest arrives. process fills and trims the pending list, and routine
 * resends from it; routine ends by calling the SingleCenter version, and process does when it read
 * no message itself. The console loop in main polls
 * the center and sends one of three request types for each matching typed command.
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class L1Simulator extends SingleCenter {
	/**
	 * Reports awaiting cancellation; each keeps its own send time, which routine advances by 10000
	 * ms on every resend.
	 */
	private Vector pending;

	public L1Simulator() {
		setName("L1Simulator");
		pending = new Vector();
	}

	public void finalize() {
		super.finalize();
		pending.removeAllElements();
		pending = null;
	}

	/**
	 * Removes every pending report whose own id equals the given value; process sets each report's
	 * reference id to that same id, so an LCTRequest naming the request id reaches it. The id must
	 * not be null.
	 */
	public void removeMessages(String id) {
		for (Enumeration e = ((Vector) pending.clone()).elements(); e.hasMoreElements();) {
			Message msg = (Message) e.nextElement();
			if (id.equals(msg.getId()))
				pending.removeElement(msg);
		}
	}

	public boolean routine() {
		try {
			Gateway gw = getGateway();
			if (gw != null) {
				// resend pending messages
				for (Enumeration e = pending.elements(); e.hasMoreElements();) {
					Message msg = (Message) e.nextElement();
					// A report is due once its send time is over 10000 ms old; with send time 0
					// and a clock at 25000, one call resends it and moves it to 10000, the next
					// resends it and moves it to 20000, and then 30000 is no longer due, so it
					// catches up one step per call.
					if (msg.getSendTime() + 10000 < System.currentTimeMillis()) {
						if (gw.isConnected()) // send when connected
							gw.send(Message.copyOf(msg));
						// The send time moves on even while disconnected, so missed resends are
						// skipped rather than sent later.
						msg.setSendTime(msg.getSendTime() + 10000); // set next send time
					}
				}
			}

			// SingleCenter.routine then fails once the gateway has stopped.
			return super.routine();
		}
		catch (Exception e) {
			Log.write("L1Simulator(" + getName()
					+ ").routine : " + e.getMessage(), -9223372002495037440L);
			Log.write("L1Simulator(" + getName()
					+ ").routine : " + "unexpected exit !", -9223372002495037440L);
			return false;
		}
  }

	protected boolean process() {
		try {
			Gateway gw = getGateway();
			// Messages are read only while the gateway is connected and has one waiting.
			if (gw != null && gw.hasMessage() && gw.isConnected()) {
				Message msg = gw.read();
				if (msg == null) {
					Log.write("L1Simulator(" + getName()
							+ ").process : " + "fail to read message !", -8935141660703064064L);
					return false;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(out);
				PrintWriter pw = new PrintWriter(writer);
				msg.dump(pw);
				pw.close();
				writer.close();
				out.close();
				Log.write(out.toString(), 18014398509481984L);

				if (!msg.isReply()) {
					if (msg.isType("LTRequest")) {
						// turn the request into a report and keep it pending
						msg.setType("LTRReport");
						msg.setReferenceId(msg.getId());
						pending.addElement(msg);
					}
					
					if (msg.isType("LCTRequest")) {
						// cancel pending reports
						String referenceId = msg.getReferenceId();
						// With no reference id the oldest pending report is dropped; with an empty
						// list nothing happens.
						if (referenceId != null && referenceId.length() > 0)
							removeMessages(referenceId);
						else if (pending.size() > 0)
							pending.removeElementAt(0);
					}
				}
				return true;
			}
			// SingleCenter.process reads and logs a message only when this pass read none.
			return super.process();
		} catch (Exception e) {
			Log.write("L1Simulator(" + getName()
					+ ").process : " + e.getMessage(), -9223372002495037440L);
			Log.write("L1Simulator(" + getName()
					+ ").process : " + "unexpected exit !", -9223372002495037440L);
			return false;
		}
	}

	/**
	 * Builds a request whose single target equals its source; nothing is sent when no gateway is
	 * loaded.
	 */
	public void sendLIRequest() {
		Message msg = new Message();
		msg.setTimestamp(TimeUtil.format(this.now()));
		msg.setRequest(true);
		msg.setType("LIRequest");
		msg.setSource("13800000000");
		msg.setTargetCount(1);
		msg.setTarget(0, "13800000000");
		Gateway gw = getGateway();
		if (gw != null)
			gw.send(msg);
	}

	public void sendLTRequest() {
		Message msg = new Message();
		msg.setTimestamp(TimeUtil.format(this.now()));
		msg.setRequest(true);
		msg.setType("LTRequest");
		msg.setSource("13800000000");
		msg.setTargetCount(1);
		msg.setTarget(0, "13800000000");
		Gateway gw = getGateway();
		if (gw != null)
			gw.send(msg);
	}

	public void sendLCTRequest() {
		Message msg = new Message();
		msg.setTimestamp(TimeUtil.format(this.now()));
		msg.setRequest(true);
		msg.setType("LCTRequest");
		// Cancels by a fixed reference id rather than one taken from a pending report.
		msg.setReferenceId("00000001");
		Gateway gw = getGateway();
		if (gw != null)
			gw.send(msg);
	}

	/**
	 * Takes the config path from the first argument or config.xml in the working directory, and
	 * the word none as second argument to replace the log mask.
	 */
	public static void main(String[] args) {
		Banner.show("L1 Simulator 1.0");

		File file = null;
		String work_dir = System.getProperty("user.dir");

		if (args.length > 0)
			file = new File(args[0]);
		else
			file = new File(work_dir, "config.xml");
		if (!file.isFile()) {
			System.out.println("L1Simulator.main : invalid file !");
			return;
		}
		if (!file.exists()) {
			System.out.println("L1Simulator.main : config.xml does not exist !");
			return;
		}

		ConfigNode config = ConfigLoader.load(file);
		if (config == null) {
			System.out.println("L1Simulator.main : fail to load config file !");
			return;
		}

		if (!Log.init(-1L)) {
			System.out.println("L1Simulator.main : fail to initialize log !");
			return;
		}

		if (args.length > 1 && args[1].equals("none"))
			Log.setMask(22517929417375744L);

		// Power level comes from the config, 4 when absent.
		PowerControl.setPower(config.getInt("\\.power", 4));
		PowerControl.start();
		try {
			L1Simulator center = new L1Simulator();
			center.setDirectory(new File(work_dir));
			center.setConfig(config);
			center.setPriority(-1);

			Log.write("L1Simulator.main : system startup !", 1152921538966585344L);
			if (center.startup()) {
				InputStreamReader input = new InputStreamReader(System.in);
				BufferedReader reader = new BufferedReader(input);
				// run for at most 30 days
				Deadline timer = new Deadline(30L * 24 * 60 * 60 * 1000);
				// Ends on the deadline, when the center stops, or on exit; input is read only when
				// ready, so polling never blocks on the console.
				while (!timer.isExpired() && center.isRunning()) {
					center.poll();
					if (!reader.ready()) {
						// Sleeping 1 ms keeps the idle loop from spinning at full speed while
						// still polling often.
						Thread.sleep(1);
						continue;
					}
					String cmd = reader.readLine();
					if (cmd == null || cmd.length() <= 0)
						continue;
					Log.write("L1Simulator.main : " + cmd, 34359738368L);
					if (cmd.equals("exit")) {
						Log.write("L1Simulator.main : system exit !", -9223372002495037440L);
						break;
					} else if (cmd.equals("LIRequest")) {
						center.sendLIRequest();
						Log.write("L1Simulator.main : LI requested !", -9223372002495037440L);
					} else if (cmd.equals("LTRequest")) {
						center.sendLTRequest();
						Log.write("L1Simulator.main : LT requested !", -9223372002495037440L);
					} else if (cmd.equals("LCTRequest")) {
						center.sendLCTRequest();
						Log.write("L1Simulator.main : LCT requested !", -9223372002495037440L);
					} else {
						Log.write("L1Simulator.main : command not supported !", -9223372002495037440L);
					}
				}
				input.close();
				reader.close();
			} else {
				Log.write("L1Simulator.main : fail to startup center !", -9223372002495037440L);
			}
			center.shutdown();
			Log.write("L1Simulator.main : system shutdown !", 34359738368L);
		} catch (Exception ex) {
			Log.write("L1Simulator.main : " + ex.getMessage(), -9223372002495037440L);
			Log.write("L1Simulator.main : unexpected exit !", -9223372002495037440L);
		}

		PowerControl.stop();
		Log.close();
		System.exit(0);
	}
}
