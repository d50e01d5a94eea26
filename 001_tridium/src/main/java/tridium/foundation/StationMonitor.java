/*
 * Watches the stations listed in the master station's address book from a background thread and
 * raises an alarm when one stops answering. run resolves the master session's station, builds a
 * fixed request payload, registers for property changes and keep-alive notices, then loops: it
 * waits while no station is monitored, otherwise sleeps MONITOR_INTERVAL and calls checkStations.
 * checkStations alarms a station whose last contact is older than its failure interval, and
 * otherwise sends it the payload as a datagram. stationAlive refreshes a record's contact time and
 * clears its alarm. propertyChanged flags the list as stale and wakes the thread so
 * updateStationList rebuilds it.
 */
package tridium.foundation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;

import tridium.foundation.dataspecies.DsAddress;
import tridium.foundation.dataspecies.DsAddressBook;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.enum_.StationAlarmEnum;
import tridium.foundation.event.NodePropertyChangeEvent;
import tridium.foundation.event.NodePropertyChangeListener;
import tridium.foundation.net.KeepAliveListener;
import tridium.foundation.node.Node;
import tridium.nre.Nre;

public class StationMonitor extends Thread implements NodePropertyChangeListener,
	KeepAliveListener
{
	/**
	 * Milliseconds slept between check rounds, so each monitored station is polled about every 10
	 * seconds.
	 */
	private static final int MONITOR_INTERVAL = 10000;

	private boolean alive = true;
	private int masterSessionId;
	private Station station;
	private StationRec[] stationList;
	/**
	 * Set by propertyChanged and cleared at the start of updateStationList, so a change that lands
	 * during a rebuild causes another pass.
	 */
	private boolean needUpdate;
	/**
	 * True while a rebuild runs, so propertyChanged does not interrupt the thread in the middle of
	 * it.
	 */
	private boolean updating = false;
	/**
	 * One zero byte followed by a four-byte int, five bytes in all; built once and sent unchanged
	 * to every station.
	 */
	private byte[] requestData;

	////////////////////////////////////////////////////////////////
	// Thread
	////////////////////////////////////////////////////////////////

	public void run()
	{
		// If the session is already gone, the thread ends before registering anything, so there is
		// nothing for cleanup to undo.
		if (!Sys.sm().isValidSession(masterSessionId)) return;

		try
		{
			station = Sys.sm().session(masterSessionId).prism().getStation();
		}
		catch (Exception err)
		{
			Sys.alert(new Alert(4, "StationMonitor.run", "Master station not available.", err));
			return;
		}

		// Setup the request data array.
		try
		{
			// Capacity 5 matches the single byte plus the big-endian int that DataOutputStream
			// writes.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(5);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.write(0);
			dos.writeInt(((Node)station).getInt(10));
			dos.flush();
			requestData = bos.toByteArray();
			dos.close();
			bos = null;
			dos = null;
		}
		catch(Exception ex) { }

		// Add the monitor to the station to listen for changes.
		try
		{
			Sys.sm().session(masterSessionId).prism().register(0, 1, this);
		}
		catch (Exception err)
		{
			Sys.alert(new Alert(4, "StationMonitor.run", "Cannot register master station.", err));
			return;
		}
		Sys.net().addKeepAliveListener(this);

		// Builds the list once before the loop; later rebuilds happen only after propertyChanged
		// sets needUpdate.
		updateStationList();
		while (true)
		{
			if (!alive) break;
			if (!Sys.sm().isValidSession(masterSessionId)) break;
			synchronized(this)
			{
				// With no monitored stations the thread blocks here until propertyChanged notifies
				// it. Each wake rebuilds the list, and the loop repeats if the list is still
				// empty; an interrupt breaks out so alive is checked again.
				while (stationList.length == 0)
				{
					try
					{
						wait();
					}
					catch (InterruptedException i)
					{
						break;
					}
					// Repeats because a change arriving mid-rebuild sets needUpdate again.
					while (alive && needUpdate)
						updateStationList();
				}
			}

			if (!alive) break;
			// An interrupt during sleep ends the thread only after kill. One from an address book
			// change may land here after its update ran (notified out of wait with the interrupt
			// still pending), so needUpdate cannot tell the two apart.
			try { Thread.sleep(MONITOR_INTERVAL); checkStations(); }
			catch (InterruptedException i)
			{ if (!alive) break; }
			catch (Throwable t) { }

			while (alive && needUpdate)
				updateStationList();
		}
		cleanup();
	}

	public void kill()
	{
		// alive is cleared before the interrupt, so the interrupted sleep or wait finds it false
		// and the loop exits.
		alive = false;
		interrupt();
	}

	protected void cleanup()
	{
		// When the session is no longer valid, neither listener is removed.
		if (!Sys.sm().isValidSession(masterSessionId)) return;

		try
		{
			Sys.sm().session(masterSessionId).prism().unregister(0, this);
		}
		catch(Exception ex) { }

		Sys.net().removeKeepAliveListener(this);
	}

	protected void checkStations()
	{
		if (stationList == null) return;

		// Iterate over all stations.
		for(int i = 0; i < stationList.length; i++)
		{
			if (!stationList[i].shouldMonitor()) continue;

			// Only a record that has not yet alarmed is aged. With a failure time of 2,
			// failureInterval is 120000; once Nre.ticks() has moved more than that past
			// lastContact, the alarm fires and no datagram is sent that round.
			if (!stationList[i].alarmGenerated)
			{
				if ((Nre.ticks() - stationList[i].lastContact) > stationList[i].failureInterval)
				{
					generateAlarm(stationList[i]);
					continue;
				}
			}
			// Send the wakeup datagram.
			try
			{
				// Resolved on first use and cached; null means nothing is sent this round.
				InetAddress inetAddress = stationList[i].getInetAddress();
				if (inetAddress != null)
				{
					Sys.net().sendDatagram(inetAddress, stationList[i].port, requestData);
				}
			}
			catch (Exception ex)
			{
				// Always drop a datagram on the floor, should we fail to send it.
			}
		}
	}

	private final void generateAlarm(StationRec rec)
	{
		// Set before alerting so later rounds skip the aging check; only stationAlive clears it.
		rec.alarmGenerated = true;
		Sys.alert(new Alert(2, "StationMonitor.generateAlarm", "Station not responding: " + rec.stationName));
		Sys.station().stationAlarm(StationAlarmEnum.STATION_DOWN, rec.stationName, rec.host, rec.port);
	}

	private final void updateStationList()
	{
		updating = true;
		try
		{
			StationRec[] oldRecs = null;
			// Cleared before the address book is read, so a change that arrives during the read
			// still triggers another rebuild.
			needUpdate = false;

			if (stationList != null)
			{
				oldRecs = new StationRec[stationList.length];
				for(int i = 0; i < stationList.length; i++)
					oldRecs[i] = stationList[i];
			}
			DsAddressBook ab = (DsAddressBook)((Node)station).get(9);
			// The new array is sized by this count and filled only with entries whose
			// shouldMonitor is true.
			int monitoredCount = ab.getMonitoredAddressCount();
			DsAddress[] recs = ab.getAddressList();

			StationRec newRecs[] = null;
			if (oldRecs == null)
			{
				newRecs = new StationRec[monitoredCount];
				int idx = 0;
				for(int i = 0; i < recs.length; i++)
				{
					if (recs[i] == null) continue;
					if (!recs[i].shouldMonitor()) continue;
					StationRec rec = new StationRec(
						recs[i].getStationName(),
						recs[i].getHostAddress(),
						(short)recs[i].getFailureTime());
					newRecs[idx++] = rec;
				}
			}
			else
			{
				newRecs = new StationRec[monitoredCount];
				int idx = 0;
				for(int i = 0; i < recs.length; i++)
				{
					if (recs[i] == null) continue;
					if (!recs[i].shouldMonitor()) continue;
					StationRec rec = new StationRec(
						recs[i].getStationName(),
						recs[i].getHostAddress(),
						(short)recs[i].getFailureTime());

					// Keep the existing record so its contact state is preserved.
					boolean found = false;
					// Matches on name, host, port and failure interval, so an unchanged entry
					// keeps its lastContact and alarm flag, while changing any of the four gives a
					// fresh record.
					for(int j = 0; j < oldRecs.length; j++)
					{
						if (oldRecs[j].equals(rec))
						{
							found = true;
							newRecs[idx++] = oldRecs[j];
							break;
						}
					}
					if (!found)
						newRecs[idx++] = rec;
				}
			}
			// The list is replaced by a single assignment, so stationAlive sees either the old
			// array or the new one.
			stationList = newRecs;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		updating = false;
	}

	////////////////////////////////////////////////////////////////
	// NodePropertyChangeListener
	////////////////////////////////////////////////////////////////

	public void propertyChanged(NodePropertyChangeEvent ev)
	{
		// The same property index that updateStationList reads the address book from.
		if (ev.getProperty() == 9)
		{
			// Set before notifying so the woken thread sees it and rebuilds.
			needUpdate = true;
			synchronized(this)
			{
				this.notifyAll();
			}
			if (!updating)
				this.interrupt();
		}
	}

	////////////////////////////////////////////////////////////////
	// KeepAliveListener
	////////////////////////////////////////////////////////////////

	public void stationAlive(String stationName)
	{
		if (stationName == null) return;
		for (int i = 0; i < stationList.length; i++)
		{
			if ((stationList[i].stationName != null) &&
					(stationList[i].stationName.equalsIgnoreCase(stationName)))
			{
				// STATION_UP is sent only for a station that had a STATION_DOWN raised.
				if (stationList[i].alarmGenerated)
					Sys.station().stationAlarm(
						StationAlarmEnum.STATION_UP,
						stationList[i].stationName,
						stationList[i].host,
						stationList[i].port);
				stationList[i].lastContact = Nre.ticks();
				stationList[i].alarmGenerated = false;
			}
		}
	}

	////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////

	public StationMonitor(int masterSessionId)
	{
		super("StationMonitor");
		this.masterSessionId = masterSessionId;
	}

	////////////////////////////////////////////////////////////////
	// Inner class StationRec
	////////////////////////////////////////////////////////////////

	private static class StationRec
	{
		private InetAddress inetAddr;
		public String stationName;
		public String host;
		public int port;
		public long lastContact = -1;
		public long failureInterval = 60000; // Default to 1 minute.
		public boolean alarmGenerated = false;

		// Should we be generating ping requests to this entry?
		public boolean shouldMonitor() { return failureInterval != 0; }

		public boolean equals(Object other)
		{
			if (!(other instanceof StationRec)) return false;
			StationRec sr = (StationRec)other;
			return DsString.equals(stationName, sr.stationName, true) &&
				   DsString.equals(host, sr.host, true) &&
				   (port == sr.port) &&
				   (failureInterval == sr.failureInterval);
		}

		public InetAddress getInetAddress()
		{
			// Unmonitored records never resolve and so never get datagrams.
			if (!shouldMonitor()) return null;
			try
			{
				// A failed lookup leaves inetAddr null, so the next round tries again.
				if (inetAddr == null)
					inetAddr = InetAddress.getByName(host);
			}
			catch(Exception ex) { }
			return inetAddr;
		}

		public StationRec(String stationName, String address, short failureTime)
		{
			this.stationName = stationName;
			// A failure time of 5 gives 300000; a failure time of 0 gives 0, which turns
			// monitoring off through shouldMonitor.
			this.failureInterval = failureTime * 60000L;
			this.host = DsUrl.getHost(address);
			this.port = DsUrl.getPort(address, "http");
			// Starts the clock at creation, so a new station gets a full failure interval before
			// it can alarm.
			lastContact = Nre.ticks();
		}
	}
}
