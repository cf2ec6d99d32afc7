/*
 * Reports the active network's type, subtype, a 0-4 signal level and, on Wi-Fi, its SSID. The
 * singleton registers itself for telephony signal-strength callbacks when created and caches the
 * mobile level computed from each one. getCurrentNetwork reads Wi-Fi RSSI on demand but returns
 * that cached value for mobile. close unregisters the listener and clears the singleton only if it
 * is still current, so a later getInstance registers again. describeNetwork turns
 * getCurrentNetwork's result into a one-line text summary.
 */
package com.altarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.altarel.IMP.ui.application.ApplicationHolder;

import java.io.Closeable;

public class NetworkStateMonitor extends PhoneStateListener implements Closeable {
	/**
	 * Guarded by the class lock, both in getInstance and in close.
	 */
	private static NetworkStateMonitor instance;

	/**
	 * Filled only by getCurrentNetwork; with no active network all ints stay 0 and networkName
	 * stays null.
	 */
	public static class NetworkDetails {
		private int type;
		private int subtype;
		private int signalLevel;
		private String networkName;

		public int getType() {
			return type;
		}

		public int getSubtype() {
			return subtype;
		}

		public int getSignalLevel() {
			return signalLevel;
		}

		public String getNetworkName() {
			return networkName;
		}
	}

	/**
	 * Get singleton NetworkStateMonitor instance.
	 * 
	 * @return the newly created or existing NetworkStateMonitor instance.
	 */
	public synchronized static NetworkStateMonitor getInstance() {
		if (instance == null) {
			instance = new NetworkStateMonitor();
		}

		return instance;
	}

	/**
	 * Holds the last level computed from a telephony callback; it stays 0 until the first callback
	 * arrives.
	 */
	private int signalLevel;

	private NetworkStateMonitor() {
		TelephonyManager tm = (TelephonyManager) ApplicationHolder
				.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

		// Registering here means the first getInstance call starts signal callbacks, which keep
		// arriving until close.
		tm.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	/**
	 * Detach NetworkStateMonitor object from event sources
	 */
	@Override
	public synchronized void close() {
		TelephonyManager tm = (TelephonyManager) ApplicationHolder
				.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

		// LISTEN_NONE stops all callbacks to this listener.
		tm.listen(this, PhoneStateListener.LISTEN_NONE);

		// close holds the instance lock, but the singleton field is guarded by the class lock, so
		// it takes that lock too; the identity check keeps a closed older monitor from clearing a
		// newer one.
		synchronized (NetworkStateMonitor.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * Get the details of the currently active network
	 * 
	 * @return NetworkDetails object describing the currently active network, if
	 *         any; the values in the returned NetworkDetails depend on the
	 *         type/subtype of the active connection
	 */
	public static NetworkDetails getCurrentNetwork() {
		NetworkDetails details = new NetworkDetails();
		ConnectivityManager cm = (ConnectivityManager) ApplicationHolder
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();

			if (currentNetworkInfo != null) {
				details.type = currentNetworkInfo.getType();
				details.subtype = currentNetworkInfo.getSubtype();

				// Types other than Wi-Fi and mobile, such as Ethernet, keep level 0 and a null
				// name.
				switch (details.type) {
				case ConnectivityManager.TYPE_WIFI: {
					WifiManager wm = (WifiManager) ApplicationHolder
							.getInstance().getAppContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wm.getConnectionInfo();

					// signal strength fractions range from 0 (None)
					// to 4 (full)
					details.signalLevel = WifiManager.calculateSignalLevel(
							info.getRssi(), 5);
					details.networkName = info.getSSID();

				}
					break;

				case ConnectivityManager.TYPE_MOBILE:
					// This creates and registers the monitor if none exists, in which case the
					// level is still 0 because no callback has run yet.
					details.signalLevel = getInstance().signalLevel;
					details.networkName = null;
					break;
				}
			}
		}

		return details;
	}

	/**
	 * Describe the network described by getCurrentNetwork() as a string
	 * 
	 * @return description of current active network.
	 */
	public static String describeNetwork() {
		NetworkDetails info = getCurrentNetwork();
		StringBuilder buff = new StringBuilder();

		buff.append("Network type: ").append(getNetworkTypeName(info));
		buff.append(", SS: ").append(info.getSignalLevel());

		if (info.getNetworkName() != null) {
			buff.append(", Network name: ").append(info.getNetworkName());
		}

		return buff.toString();
	}

	/**
	 * Get the human-readable network type name
	 * 
	 * @param details
	 *            the details of the active network. Must not be null
	 * @return the human-readable network type name
	 */
	private static String getNetworkTypeName(NetworkDetails details) {
		String networkTypeName = "Unknown";

		// Defaults cover unmatched cases: with no active network the type is 0, which equals
		// TYPE_MOBILE, and subtype 0 matches no case below, so the result is "Unknown".
		switch (details.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			networkTypeName = "WiFi";
			break;

		case ConnectivityManager.TYPE_MOBILE:
			switch (details.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
				networkTypeName = "CDMA";
				break;

			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkTypeName = "EDGE";
				break;

			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkTypeName = "eHRPD";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkTypeName = "EVDO";
				break;

			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkTypeName = "GPRS";
				break;

			case TelephonyManager.NETWORK_TYPE_HSDPA:
				networkTypeName = "HSDPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPA:
				networkTypeName = "HSPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkTypeName = "HSPA+";
				break;

			case TelephonyManager.NETWORK_TYPE_HSUPA:
				networkTypeName = "HSUPA";
				break;

			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkTypeName = "iDen";
				break;

			case TelephonyManager.NETWORK_TYPE_LTE:
				networkTypeName = "LTE";
				break;

			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkTypeName = "1xRTT";
				break;

			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkTypeName = "UMTS";
				break;
			}
			// Without this break, mobile would fall through into the Ethernet case and be renamed.
			break;

		case ConnectivityManager.TYPE_ETHERNET:
			networkTypeName = "Ethernet";
			break;
		}

		return networkTypeName;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		signalLevel = computeSignalLevel(signalStrength);
	}

	/**
	 * Compute the signal level in range 0-4
	 * 
	 * @param signalStrength
	 *            The Android SignalStrength
	 * @return the signal level for the specified SignalStrength
	 */
	private int computeSignalLevel(SignalStrength signalStrength) {
		int level;

		// GSM strength is an ASU value of 0-31, with 99 meaning unknown, which is treated like a
		// very weak signal; for example 10 yields level 3.
		if (signalStrength.isGsm()) {
			int gsmSignalStrength = signalStrength.getGsmSignalStrength();
			level = 2;

			if (gsmSignalStrength <= 2 || gsmSignalStrength == 99) {
				level = 0;
			} else if (gsmSignalStrength >= 12) {
				level = 4;
			} else if (gsmSignalStrength >= 8) {
				level = 3;
			} else if (gsmSignalStrength >= 5) {
				level = 2;
			} else {
				level = 1;
			}
		} else {
			// use the smaller non-zero value of the cdma and evdo levels
			level = getCdmaSignalLevel(signalStrength);
			// Example: CDMA 3 and EVDO 2 give 2; CDMA 0 and EVDO 2 give 2; EVDO 0 leaves the CDMA
			// level.
			int evdoLevel = getEvdoSignalLevel(signalStrength);

			if (evdoLevel != 0) {
				if (level == 0) {
					level = evdoLevel;
				} else {
					if (level >= evdoLevel) {
						level = evdoLevel;
					}
				}
			}
		}

		return level;
	}

	/**
	 * Get cdma-based signal level
	 */
	private int getCdmaSignalLevel(SignalStrength signalStrength) {
		int cdmaDbm = signalStrength.getCdmaDbm();
		// Android reports Ec/Io in tenths of a dB, so the threshold -90 means -9.0 dB.
		int cdmaEcio = signalStrength.getCdmaEcio();
		int levelDbm;
		int levelEcio;

		if (cdmaDbm >= -75) {
			levelDbm = 4;
		} else if (cdmaDbm >= -85) {
			levelDbm = 3;
		} else if (cdmaDbm >= -95) {
			levelDbm = 2;
		} else if (cdmaDbm >= -100) {
			levelDbm = 1;
		} else {
			levelDbm = 0;
		}

		if (cdmaEcio >= -90) {
			levelEcio = 4;
		} else if (cdmaEcio >= -110) {
			levelEcio = 3;
		} else if (cdmaEcio >= -130) {
			levelEcio = 2;
		} else if (cdmaEcio >= -150) {
			levelEcio = 1;
		} else {
			levelEcio = 0;
		}

		// Taking the weaker of the two readings: -80 dBm gives 3 and Ec/Io -120 gives 2, so the
		// result is 2.
		return levelDbm <= levelEcio ? levelDbm : levelEcio;
	}

	/**
	 * Get evdo-based signal level
	 */
	private int getEvdoSignalLevel(SignalStrength signalStrength) {
		int evdoDbm = signalStrength.getEvdoDbm();
		int evdoSnr = signalStrength.getEvdoSnr();
		int levelEvdoDbm;
		int levelEvdoSnr;

		if (evdoDbm >= -65) {
			levelEvdoDbm = 4;
		} else if (evdoDbm >= -75) {
			levelEvdoDbm = 3;
		} else if (evdoDbm >= -90) {
			levelEvdoDbm = 2;
		} else if (evdoDbm >= -105) {
			levelEvdoDbm = 1;
		} else {
			levelEvdoDbm = 0;
		}

		if (evdoSnr >= 7) {
			levelEvdoSnr = 4;
		} else if (evdoSnr >= 5) {
			levelEvdoSnr = 3;
		} else if (evdoSnr >= 3) {
			levelEvdoSnr = 2;
		} else if (evdoSnr >= 1) {
			levelEvdoSnr = 1;
		} else {
			levelEvdoSnr = 0;
		}

		// The weaker reading wins again: -70 dBm gives 3 and an SNR of 8 gives 4, so the result is
		// 3.
		return levelEvdoDbm <= levelEvdoSnr ? levelEvdoDbm : levelEvdoSnr;
	}
}
