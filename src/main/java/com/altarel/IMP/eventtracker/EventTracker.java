/*
 * Records user actions as analytics events sent through the Mixpanel SDK, from one shared tracker
 * that initialize creates and release tears down by reference count. Long-running operations such
 * as downloads, send-to, unshare and collages are opened with startEvent under a composed string
 * id and kept in an in-memory list. The matching track method finds that event and builds a
 * JSONObject of properties. It appends shared device and account fields through
 * addCommonProperties and passes the object to track. Integer codes become property strings
 * through lookup maps and switch helpers. Open events are serialized to a private file at
 * shutdown, then reloaded and the file deleted on the next init.
 */
package com.altarel.IMP.eventtracker;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.OnMixpanelUpdatesReceivedListener;
import com.altarel.IMP.activity.photocollageeditor.CollageStats;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerInfo;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.IMPUtil;
import com.altarel.util.AppEnvironment;
import com.altarel.util.Logger;
import com.altarel.util.NotificationObserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NotificationObserver callback below ignores every notification; all reporting goes through
 * the explicit track methods.
 */
public class EventTracker implements NotificationObserver {
    /**
     * Shared tracker. It is null before the first initialize and after the final release, so
     * getInstance callers can receive null.
     */
    private static EventTracker instance;
    /**
     * Count of initialize calls not yet matched by release. The instance is built only when the
     * count is 0 and shut down when it falls to 0 or below.
     */
    private static int refCount = 0;
    /**
     * Origination code copied into new events by startEvent and read directly by
     * trackRealTimeCreator; getOriginationName turns it into a name.
     */
    private int origination;
    private int trigger;
    /**
     * Consulted by startEvent only when isVideoPlayerOrigin returns false, and cleared once used,
     * so it affects a single event.
     */
    private boolean cameraRollOrigin;
    private Context context;
    private String deviceId;
    private String deviceType;
    private String deviceClass;
    /**
     * Static, so the client is shared beyond one tracker instance; the reporting paths check it
     * for null before use.
     */
    private static MixpanelAPI mixpanel;
    /**
     * Code-to-name tables filled in init and read through lookupName; a code absent from its table
     * is reported as "Unknown".
     */
    private HashMap<Integer, String> triggerNames = new HashMap();
    private HashMap<Integer, String> loginProviderNames = new HashMap();
    private HashMap<Integer, String> shareTargetNames = new HashMap();
    private HashMap<Integer, String> playStatusNames = new HashMap();
    private HashMap<Integer, String> sendToStatusNames = new HashMap();
    private HashMap<Integer, String> downloadStatusNames = new HashMap();
    private HashMap<Integer, String> unshareStatusNames = new HashMap();
    private HashMap<Integer, String> accountStatusNames = new HashMap();
    private HashMap<Integer, String> promptActionNames = new HashMap();
    /**
     * Open events waiting for a closing track call. Ids are unique within the list because
     * startEvent refuses an id that is already present.
     */
    private ArrayList<Event> events = new ArrayList();
    /**
     * Registered in initMixpanel and removed in flushMixpanel. On each people-data update it joins
     * any available experiment, re-checking the static client first.
     */
    private OnMixpanelUpdatesReceivedListener updatesListener = new OnMixpanelUpdatesReceivedListener() {
        @Override
        public void onMixpanelUpdatesReceived() {
            if (EventTracker.mixpanel != null) {
                EventTracker.mixpanel.getPeople().joinExperimentIfAvailable();
            }

        }
    };

    @Override
    public void handleNotification(String notification, Object object, Object sender) {
    }

    private EventTracker(Context context) {
        this.context = context;
        this.init();
    }

    /**
     * Uses the application context so the tracker does not keep an activity alive. Only a call
     * made while the count is 0 creates the instance. For example, initialize, initialize, release
     * leaves the count at 1 and the instance alive.
     */
    public static synchronized void initialize(Context context) {
        if (refCount == 0) {
            instance = new EventTracker(context.getApplicationContext());
        }

        ++refCount;
    }

    /**
     * Not synchronized; returns null when no initialize call is outstanding.
     */
    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * Extra releases can push the count below zero, so it is reset to 0 so that the next
     * initialize builds a fresh instance. Shutdown errors are swallowed, so the instance is
     * dropped either way.
     */
    public static synchronized void release() {
        --refCount;
        if (refCount <= 0) {
            if (instance != null) {
                try {
                    instance.shutdown();
                } catch (Exception e) {
                }
            }

            refCount = 0;
            instance = null;
        }
    }

    public synchronized int getOrigination() {
        return this.origination;
    }

    public synchronized int getTrigger() {
        return this.trigger;
    }

    /**
     * Returns true unconditionally, which makes startEvent take its video-player branch for each
     * new event.
     */
    public synchronized boolean isVideoPlayerOrigin() {
        return true;
    }

    public synchronized void setCameraRollOrigin(boolean cameraRollOrigin) {
        this.cameraRollOrigin = cameraRollOrigin;
    }

    public synchronized boolean isCameraRollOrigin() {
        return this.cameraRollOrigin;
    }

    /**
     * Runs first in init. The listener added here is removed again in flushMixpanel.
     */
    private void initMixpanel() {
        String token = this.getMixpanelToken();
        mixpanel = MixpanelAPI.getInstance(this.context, token);
        mixpanel.getPeople().addOnMixpanelUpdatesReceivedListener(this.updatesListener);
    }

    /**
     * A non-empty configured token overrides the built-in list; a null or empty value falls back
     * to the list's first entry.
     */
    public synchronized String getMixpanelToken() {
        String[] defaultTokens = AppEnvironment.mixpanelTokens;
        String token = AppConfig.getString("mixpanel_token", "");
        return token == null || token.isEmpty() ? defaultTokens[0] : token;
    }

    /**
     * Device type and class are chosen once here and added to every event by addSuperProperties.
     * The phone check runs first, so a device reported as both phone and TV is labeled a
     * smartphone. When the client is null, the type and class stay null and no stored events are
     * restored.
     */
    private void init() {
        this.initMixpanel();
        if (mixpanel != null) {
            if (DeviceClassifier.getInstance().isPhone()) {
                this.setDeviceType("Android_SP");
                this.setDeviceClass("Smartphone");
            } else if (DeviceClassifier.getInstance().isTv()) {
                this.setDeviceType("Rawlings");
                this.setDeviceClass("Living room device");
            } else {
                this.setDeviceType("Android_Tab");
                this.setDeviceClass("Tablet");
            }

            // Keys are the integer trigger codes captured in each Event; lookupName maps them back
            // to these strings when reporting.
            this.triggerNames.put(Integer.valueOf(1), "Tap");
            this.triggerNames.put(Integer.valueOf(2), "Long_Press");
            this.triggerNames.put(Integer.valueOf(3), "Tile_Menu_Play_From_Start");
            this.triggerNames.put(Integer.valueOf(4), "Tile_ Menu_Resume_Playing");
            this.triggerNames.put(Integer.valueOf(5), "Edit");
            this.triggerNames.put(Integer.valueOf(6), "Video_Player");
            this.triggerNames.put(Integer.valueOf(17), "Postroll");
            this.triggerNames.put(Integer.valueOf(18), "Camera_Roll");
            this.triggerNames.put(Integer.valueOf(19), "Play_Prerequsite");
            this.triggerNames.put(Integer.valueOf(20), "Add_To_Collection");
            this.triggerNames.put(Integer.valueOf(10), "Search_Result");
            this.triggerNames.put(Integer.valueOf(12), "Server");
            this.triggerNames.put(Integer.valueOf(13), "Settings");
            this.triggerNames.put(Integer.valueOf(14), "Share");
            this.triggerNames.put(Integer.valueOf(15), "Upload");
            this.triggerNames.put(Integer.valueOf(16), "First_Run");
            this.triggerNames.put(Integer.valueOf(7), "Tile");
            this.triggerNames.put(Integer.valueOf(8), "Tile_Menu");
            this.triggerNames.put(Integer.valueOf(9), "Hero");
            this.triggerNames.put(Integer.valueOf(11), "Action_Menu");
            this.triggerNames.put(Integer.valueOf(21), "Empty_Collection_Button");
            this.triggerNames.put(Integer.valueOf(22), "Auto_Upload");
            this.loginProviderNames.put(Integer.valueOf(2), "Facebook");
            this.loginProviderNames.put(Integer.valueOf(1), "Email");
            this.loginProviderNames.put(Integer.valueOf(3), "Google");
            this.loginProviderNames.put(Integer.valueOf(4), "KDDI");
            this.loginProviderNames.put(Integer.valueOf(5), "Vodafone");
            this.loginProviderNames.put(Integer.valueOf(6), "Vivo");
            this.shareTargetNames.put(Integer.valueOf(1), "Mercury");
            this.shareTargetNames.put(Integer.valueOf(2), "Facebook");
            this.shareTargetNames.put(Integer.valueOf(3), "YouTube");
            this.shareTargetNames.put(Integer.valueOf(5), "Email");
            this.shareTargetNames.put(Integer.valueOf(6), "Link");
            this.shareTargetNames.put(Integer.valueOf(7), "SMS");
            this.shareTargetNames.put(Integer.valueOf(8), "Whatsapp");
            this.shareTargetNames.put(Integer.valueOf(10), "Pinterest");
            this.shareTargetNames.put(Integer.valueOf(12), "Instagram");
            this.shareTargetNames.put(Integer.valueOf(11), "KakaoTalk");
            this.shareTargetNames.put(Integer.valueOf(9), "Line");
            this.shareTargetNames.put(Integer.valueOf(13), "App_to_App");
            // Status codes differ per table: 4 means success for download, send-to and unshare,
            // while the account table uses 1 for success.
            this.playStatusNames.put(Integer.valueOf(1), "Play_Success");
            this.playStatusNames.put(Integer.valueOf(2), "Wrong_Format");
            this.playStatusNames.put(Integer.valueOf(3), "Fetch_Failure");
            this.playStatusNames.put(Integer.valueOf(4), "User_Abort");
            this.playStatusNames.put(Integer.valueOf(5), "Decode_Error");
            this.playStatusNames.put(Integer.valueOf(6), "Failed_to_Play");
            // Only the send-to table names codes 0, 2, 7, 9 and 10. trackDownload reports just 3,
            // 4, 5 and 6, and each of those has a download name.
            this.sendToStatusNames.put(Integer.valueOf(4), "Success");
            this.sendToStatusNames.put(Integer.valueOf(3), "Paused");
            this.sendToStatusNames.put(Integer.valueOf(2), "Resumed");
            this.sendToStatusNames.put(Integer.valueOf(5), "User_Abort");
            this.sendToStatusNames.put(Integer.valueOf(6), "Network_Error");
            this.sendToStatusNames.put(Integer.valueOf(0), "Not_Started");
            this.sendToStatusNames.put(Integer.valueOf(7), "Waiting");
            this.sendToStatusNames.put(Integer.valueOf(9), "Insufficient_Storage");
            this.sendToStatusNames.put(Integer.valueOf(10), "Started");
            this.downloadStatusNames.put(Integer.valueOf(4), "Success");
            this.downloadStatusNames.put(Integer.valueOf(3), "Paused");
            this.downloadStatusNames.put(Integer.valueOf(5), "User_Abort");
            this.downloadStatusNames.put(Integer.valueOf(6), "Network_Error");
            this.unshareStatusNames.put(Integer.valueOf(4), "Success");
            this.unshareStatusNames.put(Integer.valueOf(5), "User_Abort");
            this.unshareStatusNames.put(Integer.valueOf(6), "Network_Error");
            this.unshareStatusNames.put(Integer.valueOf(8), "Other_Error");
            this.accountStatusNames.put(Integer.valueOf(1), "Success");
            this.accountStatusNames.put(Integer.valueOf(2), "Network_Error");
            this.accountStatusNames.put(Integer.valueOf(3), "Input_Value");
            this.accountStatusNames.put(Integer.valueOf(4), "Server_Error");
            this.promptActionNames.put(Integer.valueOf(1), "Cancel");
            this.promptActionNames.put(Integer.valueOf(2), "Upload");
            this.promptActionNames.put(Integer.valueOf(3), "Share");
            // Loaded last, after the tables are filled, to restore events that were still open at
            // the previous shutdown.
            this.readEvents();
        }
    }

    /**
     * writeEvents must run before clear, otherwise the open events would be discarded rather than
     * persisted; the flush then sends queued client data.
     */
    private void shutdown() {
        this.writeEvents();
        this.events.clear();
        this.flushMixpanel();
    }

    private void flushMixpanel() {
        if (mixpanel != null) {
            mixpanel.flush();
            mixpanel.getPeople().removeOnMixpanelUpdatesReceivedListener(this.updatesListener);
        }

    }

    /**
     * The event id is global persistent id + "Download" + device id, and it must match the id
     * given to startEvent; with no open event the call does nothing. Statuses 2 and 7 only update
     * timers and return, 3 to 6 send a "Download" event, and any other code is ignored.
     */
    public synchronized void trackDownload(MediaEntity entity, int status) {
        Event event = this.findEvent(entity.getGlobalPersistentID() + "Download" + entity.getDeviceID());
        if (event == null) {
            return;
        }

        switch (status) {
            // Resume restarts the transfer clock and books the time spent paused; the event stays
            // open and nothing is sent.
            case 2:
                event.markStartTime();
                event.addPausedTime();
                event.setStatus(2);
                return;
            // A pause is reported once: when the event is already waiting (7) or paused (3),
            // repeated pauses return without sending.
            case 3:
                if (event.getStatus() != 7 && event.getStatus() != 3) {
                    event.addTransferTime();
                    event.markPauseStart();
                    break;
                }

                return;
            // Success closes the current transfer span before reporting.
            case 4:
                event.addTransferTime();
                break;
            // Abort or network error: if the event was still waiting to start, the elapsed wait
            // counts as paused time; otherwise it counts as transfer time.
            case 5:
            case 6:
                if (event.getStatus() == 7) {
                    event.addPausedTime();
                    break;
                }

                event.addTransferTime();
                break;
            // Waiting applies only to a fresh event with status 0 and starts the pause clock;
            // later 7s are ignored.
            case 7:
                if (event.getStatus() == 0) {
                    event.setStatus(7);
                    event.markPauseStart();
                }

                return;
            default:
                return;
        }

        // Stored before reporting so the pause guard above sees 3 on the next call.
        event.setStatus(status);

        try {
            JSONObject properties = new JSONObject();
            // Origination and trigger come from the values captured at startEvent time, not from
            // the tracker's current fields.
            properties.put("Origination", this.getOriginationName(event.getOrigination()));
            properties.put("Source", this.getSourceName(entity));
            properties.put("Trigger", this.lookupName(event.getTrigger(), this.triggerNames));
            if (entity.isVideo()) {
                // Produces a string such as "MOV-H264-MP3" from getFormatDescription.
                properties.put("Format", this.getFormatDescription((MediaItem)entity));
            }

            if (entity instanceof MediaItem) {
                properties.put("Size", this.formatKilobytes(((MediaItem)entity).getFileSize()));
            }

            // Each duration is truncated to whole seconds before they are added, so 1500 ms of
            // transfer plus 1500 ms paused gives a total of 2, not 3.
            properties.put("Active_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime()));
            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime());
            totalSeconds += TimeUnit.MILLISECONDS.toSeconds(event.getPausedTime());
            properties.put("Total_Download_Time", totalSeconds);
            properties.put("Status", this.lookupName(status, this.downloadStatusNames));
            String type = this.getTypeName(entity);
            properties.put("Type", type);
            if ("RealTime".equals(type)) {
                this.addRealTimeProperties(entity, properties);
            }

            this.addCommonProperties(properties);
            this.track("Download", properties);
        } catch (Exception e) {
            // Forcing status 0 makes the check below remove the event even for a pause, so a
            // failed report does not leave the event open.
            status = 0;
            e.printStackTrace();
        }

        // paused and resumed downloads stay tracked
        if (status != 3 && status != 2) {
            // A resume already returned above, so in practice only a paused download keeps its
            // event open.
            this.removeEvent(event);
        }

    }

    /**
     * Keeps no timer state: any status sends one "Unshare" event, and the event is then closed
     * even if building the properties failed.
     */
    public synchronized void trackUnshare(MediaEntity entity, int status) {
        Event event = this.findEvent(entity.getGlobalPersistentID() + "Unshare");
        if (event == null) {
            return;
        }

        try {
            JSONObject properties = new JSONObject();
            properties.put("Origination", this.getOriginationName(event.getOrigination()));
            properties.put("Source", this.getSourceName(entity));
            properties.put("Status", this.lookupName(status, this.unshareStatusNames));
            String type = this.getTypeName(entity);
            properties.put("Type", type);
            if ("RealTime".equals(type)) {
                this.addRealTimeProperties(entity, properties);
            }

            this.addCommonProperties(properties);
            this.track("Unshare", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.removeEvent(event);
    }

    /**
     * Adds the real-time fields that RTEventTrackerWrapper derives from the entity; the base type
     * is written only when it is non-null. A JSONException propagates to the caller's catch.
     */
    private void addRealTimeProperties(MediaEntity entity, JSONObject properties) throws JSONException {
        RTEventTrackerWrapper wrapper = new RTEventTrackerWrapper(entity);
        String generationType = wrapper.getGenerationName();
        String selectionType = wrapper.getSelectionName();
        String baseType = wrapper.getBaseTypeName();
        String sourceId = wrapper.getGlobalPersistentId();
        properties.put("RT_Generation_Type", generationType);
        properties.put("RT_Selection_Type", selectionType);
        if (baseType != null) {
            properties.put("RT_Base_Type", baseType);
        }

        properties.put("RT_Source_id", sourceId);
    }

    /**
     * Uses the same timer branches as trackDownload, keyed by id + "Send_To" + destinationKey.
     * Unlike there, only the waiting state 7 is ever stored on the event; the reported status is
     * not written back.
     */
    public synchronized void trackSendTo(MediaEntity entity, int status, String destinationKey, int destination) {
        Event event = this.findEvent(entity.getGlobalPersistentID() + "Send_To" + destinationKey);
        if (event == null) {
            return;
        }

        switch (status) {
            case 2:
                event.markStartTime();
                event.addPausedTime();
                return;
            case 3:
                if (event.getStatus() != 7 && event.getStatus() != 3) {
                    event.addTransferTime();
                    event.markPauseStart();
                    break;
                }

                return;
            case 4:
                event.addTransferTime();
                break;
            case 5:
            case 6:
                if (event.getStatus() == 7) {
                    event.addPausedTime();
                    break;
                }

                event.addTransferTime();
                break;
            case 7:
                if (event.getStatus() == 0) {
                    event.setStatus(7);
                    event.markPauseStart();
                }

                return;
            default:
                return;
        }

        try {
            JSONObject properties = new JSONObject();
            properties.put("Origination", this.getOriginationName(event.getOrigination()));
            properties.put("Source", this.getSourceName(entity));
            // The destination name does not depend on the code, because getDestinationName returns
            // a fixed string.
            properties.put("Destination", this.getDestinationName(destination));
            properties.put("Trigger", this.lookupName(event.getTrigger(), this.triggerNames));
            properties.put("Status", this.lookupName(status, this.sendToStatusNames));
            this.addCommonProperties(properties);
            this.track("Send_To", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Events end here except on a pause (3); a resume (2) has already returned above.
        if (status != 3 && status != 2) {
            this.removeEvent(event);
        }
    }

    /**
     * lastReported defaults to 0, so the first call always reports. The window is 1000 × 60 × 60 ×
     * 24 × 30 = 2,592,000,000 ms, which the long literals keep out of int overflow.
     */
    public synchronized void trackCameraRollStats(int videoCount, int photoCount) {
        long lastReported = AppConfig.getLong("camera_roll_stats", 0L);
        long now = System.currentTimeMillis();
        // reported at most once every 30 days
        if (now - lastReported > 1000L * 60L * 60L * 24L * 30L) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("Video_Count", videoCount);
                properties.put("Photo_Count", photoCount);
                this.addCommonProperties(properties);
                this.track("Camera_Roll_Stats", properties);
                // Saved only after track returns without throwing, so a JSON failure lets the next
                // call try again.
                AppConfig.putLong("camera_roll_stats", now);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Returns null when an event with this id is already open. The existing event is neither
     * returned nor reset, so callers that need it must use findEvent. Trigger and origination are
     * fixed into the event at this point.
     */
    public synchronized Event startEvent(String id) {
        int trigger = this.getTrigger();
        int origination;
        if (this.isVideoPlayerOrigin()) {
            // With isVideoPlayerOrigin returning true, each new event gets origination 8, which
            // getOriginationName reports as "Video_Player".
            origination = 8;
        } else {
            if (this.isCameraRollOrigin()) {
                // One-shot camera-roll tagging: trigger 18 and origination 9, after which the flag
                // is cleared.
                trigger = 18;
                origination = 9;
                this.setCameraRollOrigin(false);
            } else {
                origination = this.getOrigination();
            }
        }

        Event event = null;
        if (this.findEvent(id) == null) {
            event = new Event(origination, trigger, id);
            this.events.add(event);
        }

        return event;
    }

    /**
     * Linear scan that returns the first event whose id equals the argument, or null when none
     * matches.
     */
    public Event findEvent(String id) {
        synchronized(this) {
            Iterator iterator = this.events.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Event event = (Event)iterator.next();
                if (event.getEventId().equals(id)) {
                    return event;
                }
            }
        }

        return null;
    }

    /**
     * ArrayList.remove(Object) matches by equals; removing an event that is not in the list does
     * nothing.
     */
    public synchronized void removeEvent(Event event) {
        this.events.remove(event);
    }

    /**
     * File layout is an int version 1, an int count, then count serialized Event objects. The old
     * file is deleted first, so an empty list leaves no file at all. Only the newest 200 are kept:
     * with 250 events, count is 200 and start is 50, so indices 50 to 249 are written.
     */
    public void writeEvents() {
        synchronized(this) {
            this.context.deleteFile("event_log");
            if (this.events.isEmpty()) {
                return;
            }

            ObjectOutputStream stream = null;

            try {
                int size = this.events.size();
                int count = Math.min(size, 200);
                int start = Math.max(size - count, 0);
                // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
                stream = new ObjectOutputStream(this.context.openFileOutput("event_log", 0));
                stream.writeInt(1);
                stream.writeInt(count);

                // keeps only the newest events
                for(int index = start; index < start + count; ++index) {
                    stream.writeObject(this.events.get(index));
                }

                stream.flush();
                Logger.logDebug("RP-Mixpanel", "in writeEvents() - objects written: " + count);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }

            }
        }

    }

    /**
     * A version other than 1, including -1 when the header cannot be read, discards the file. A
     * valid file replaces the in-memory list and drops stale events. It is then deleted so its
     * contents load only once; the next shutdown writes whatever is still open.
     */
    private void readEvents() {
        synchronized(this) {
            if (!this.context.getFileStreamPath("event_log").exists()) {
                Logger.logDebug("RP-Mixpanel", "in readEvents() - no file to read from");
                return;
            }

            ObjectInputStream stream = null;

            try {
                stream = new ObjectInputStream(this.context.openFileInput("event_log"));
            } catch (Exception e) {
                return;
            }

            int version = -1;

            try {
                version = stream.readInt();
            } catch (IOException e) {
            }

            if (version != 1) {
                this.context.deleteFile("event_log");
            } else {
                this.events.clear();

                try {
                    int count = stream.readInt();
                    long now = System.currentTimeMillis();

                    // If reading fails partway, the events read so far are kept and the file is
                    // still deleted below.
                    for(int index = 0; index < count; ++index) {
                        Event event = (Event)stream.readObject();
                        long age = now - event.getTimestamp();
                        boolean recent;
                        // Same 30-day window as the camera roll stats; an event exactly 30 days
                        // old is dropped.
                        if (age < 1000L * 60L * 60L * 24L * 30L) {
                            recent = true;
                        } else {
                            recent = false;
                        }

                        if (recent) {
                            this.events.add(event);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.logDebug("RP-Mixpanel", "in readEvents() - found events num: " + this.events.size());
                this.context.deleteFile("event_log");
            }

            try {
                stream.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Goes through the static instance rather than this, so the identity and device id land on
     * whichever tracker is current. It does nothing while the client is null.
     */
    public void identify(String identity) {
        if (mixpanel != null) {
            this.getInstance().setMixpanelIdentity(identity);
            this.getInstance().setDeviceId(IMPUtil.getDeviceId());
        }
    }

    /**
     * Identifies by the subscriber id from AppConfig, then sets the people properties for last OS,
     * region, language and carrier.
     */
    public void identifyUser() {
        if (mixpanel != null) {
            this.getInstance().setMixpanelIdentity(this.getUserGuid());
            this.getInstance().setDeviceId(IMPUtil.getDeviceId());
            this.setPeopleProperties();
        }
    }

    private void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Skips identify when the id already equals the client's distinct id, so repeat calls send
     * nothing; a null identity is ignored. Event tracking and the people profile receive the same
     * id.
     */
    private void setMixpanelIdentity(String identity) {
        if (mixpanel != null && identity != null) {
            Logger.logDebug("RP-Mixpanel", "Mixpanel identity: " + identity);
            String distinctId = mixpanel.getDistinctId();
            if (!identity.equals(distinctId)) {
                mixpanel.identify(identity);
                mixpanel.getPeople().identify(identity);
            }

        }
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    private void setPeopleProperties() {
        this.setLastOs();
        this.setLocaleProperties();
        this.setCarrierProperty();
    }

    private void setLastOs() {
        if (mixpanel != null) {
            MixpanelAPI.People people;
            if ((people = mixpanel.getPeople()) != null) {
                people.set("last_OS", "Android");
            }
        }
    }

    /**
     * Sends the values as Locale returns them, for example "US" and "en"; the country is empty for
     * a locale given only as a language.
     */
    public void setLocaleProperties() {
        if (mixpanel != null) {
            MixpanelAPI.People people;
            if ((people = mixpanel.getPeople()) != null) {
                Locale locale = Locale.getDefault();
                String country = locale.getCountry();
                people.set("region", country);
                String language = locale.getLanguage();
                people.set("language", language);
            }
        }
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. The operator name is lowercased with the default
     * locale, and an empty name is still sent.
     */
    private void setCarrierProperty() {
        if (mixpanel != null) {
            MixpanelAPI.People people;
            if ((people = mixpanel.getPeople()) != null) {
                String carrierName = ((TelephonyManager)this.context.getSystemService("phone")).getNetworkOperatorName();
                if (carrierName != null) {
                    carrierName = carrierName.toLowerCase();
                    people.set("carrier_name", carrierName);
                }
            }
        }
    }

    /**
     * Divides by 1024 and prints two decimals with a period whatever the device locale, so 1536
     * bytes gives "1.50".
     */
    private String formatKilobytes(long bytes) {
        return String.format(Locale.US, "%.2f", (double)bytes / 1024.0);
    }

    /**
     * The int is boxed to an Integer key; a missing key yields "Unknown".
     */
    private String lookupName(int value, HashMap<Integer, String> names) {
        String name = names.get(value);
        return name == null ? "Unknown" : name;
    }

    /**
     * Joins the container, video and audio names with hyphens and writes "unknown" for any code a
     * helper does not map. Items with mask bit 512 use code 1 for all three parts, giving
     * "MP4-H264-AAC". Otherwise, for example, container 2, video 1 and audio 2 give
     * "MOV-H264-MP3".
     */
    public String getFormatDescription(MediaItem item) {
        String audioCodec;
        String videoCodec;
        String container;
        if ((item.getDeviceTypeMask() & 512) != 0) {
            container = this.getContainerName(1);
            videoCodec = this.getVideoCodecName(1);
            audioCodec = this.getAudioCodecName(1);
        } else {
            container = this.getContainerName(item.getContainerFileType());
            videoCodec = this.getVideoCodecName(item.getVideoCodecs());
            audioCodec = this.getAudioCodecName(item.getAudioCodecs());
        }

        String containerPart = container == null ? "unknown" : container;
        String videoPart = videoCodec == null ? "unknown" : videoCodec;
        String audioPart = audioCodec == null ? "unknown" : audioCodec;
        return containerPart + "-" + videoPart + "-" + audioPart;
    }

    /**
     * The checks run in order: bit 8 with shared-to-me set and mine clear, then any of bits
     * 0x8403, then bit 8 alone, then bit 512. Order matters, because mask 9 that is not shared to
     * me hits the second check (9 & 0x8403 = 1) and is reported as local, not "Cloud". Local items
     * are split by their file origin flags, with 8 checked before 2; entities that are not
     * MediaItem count as Local_Other.
     */
    private String getSourceName(MediaEntity entity) {
        int deviceTypeMask = entity.getDeviceTypeMask();
        boolean cloud = (deviceTypeMask & 8) != 0;
        if (cloud && (entity.getShareState() & MediaEntity.SHARE_STATE_TO_ME) != 0 && (entity.getShareState() & MediaEntity.SHARE_STATE_MINE) == 0) {
            return "Shared_with_me";
        } else if ((deviceTypeMask & 0x8403) != 0) {
            int sourceFlags;
            if (entity instanceof MediaItem) {
                sourceFlags = ((MediaItem)entity).getLocalFileOrigin();
            } else {
                sourceFlags = 0;
            }

            return (sourceFlags & 8) != 0 ? "Local_Camera" : ((sourceFlags & 2) != 0 ? "Local_Download" : "Local_Other");
        } else if (cloud) {
            return "Cloud";
        } else {
            return (deviceTypeMask & 512) != 0 ? "Facebook" : "Unknown";
        }
    }

    private String getDeviceType() {
        return this.deviceType;
    }

    private void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    private String getDeviceClass() {
        return this.deviceClass;
    }

    private void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    /**
     * Every tracked event receives the device and app fields first and the account fields second.
     * Each helper catches its own errors, so a failure leaves a partial set instead of aborting
     * the track.
     */
    private void addCommonProperties(JSONObject properties) {
        this.addSuperProperties(properties);
        this.addAccountProperties(properties);
    }

    /**
     * Platform is "Android V" plus Build.VERSION.RELEASE, for example "Android V13", and app is
     * "Android " plus the version name. An exception partway through stops the remaining fields
     * from being added.
     */
    private void addSuperProperties(JSONObject properties) {
        try {
            String version = AppEnvironment.getVersionName();
            String app = "Android " + version;
            properties.put("app", app);
            String value = this.getDeviceType();
            properties.put("device_type", value);
            value = this.getDeviceClass();
            properties.put("device_class", value);
            value = String.valueOf(Build.VERSION.RELEASE);
            StringBuilder builder = new StringBuilder("Android V");
            app = value;
            value = builder.append(app).toString();
            properties.put("platform", value);
            value = this.getDeviceId();
            properties.put("device_ID", value);
            value = this.getUserGuid();
            properties.put("user_guid", value);
            version = ConfigManager.getConfig().getName();
            // Partner is added only when the configured name is non-null and non-empty.
            if (version != null && !"".equals(version)) {
                properties.put("Partner", version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * accumulated_revenue_direct is always the empty string, and account_ID repeats the user_guid
     * value.
     */
    private void addAccountProperties(JSONObject properties) {
        try {
            String value = "";
            properties.put("accumulated_revenue_direct", value);
            value = this.getUserGuid();
            properties.put("account_ID", value);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the subscriber id from AppConfig; when it is null, setMixpanelIdentity ignores it.
     */
    public String getUserGuid() {
        return AppConfig.getSubscriberId();
    }

    /**
     * Not tied to an open event and not synchronized; any property error is swallowed, so nothing
     * is sent for that entity.
     */
    public void trackRealTimePublished(MediaEntity entity) {
        try {
            JSONObject properties = new JSONObject();
            this.addCommonProperties(properties);
            this.addRealTimeProperties(entity, properties);
            this.track("RealTime_Published", properties);
        } catch (Exception e) {
        }

    }

    /**
     * Origination comes from the tracker's current field rather than from an Event. Under org.json
     * put rules, a null type name leaves its key absent, and RT_Base_Type is added only when
     * shouldIncludeType allows it.
     */
    public void trackRealTimeCreator(RTEventTrackerInfo stats) {
        try {
            JSONObject properties = new JSONObject();
            this.addCommonProperties(properties);
            String generationType = stats.getGenerationType() != null ? stats.getGenerationType().getFullName() : null;
            String selectionType = stats.getSelectionType() != null ? stats.getSelectionType().getFullName() : null;
            String baseType = stats.getBaseType() != null ? stats.getBaseType().getFullName() : null;
            String sourceId = stats.getSourceId();
            properties.put("RT_Generation_Type", generationType);
            properties.put("RT_Selection_Type", selectionType);
            properties.put("RT_Source_id", sourceId);
            if (stats.shouldIncludeType()) {
                properties.put("RT_Base_Type", baseType);
            }

            properties.put("Saved", stats.isSaved());
            properties.put("Saved_As", stats.isSavedAs());
            properties.put("Select_Content", stats.getSelectContentCount());
            properties.put("Remix", stats.getRemixCount());
            properties.put("Select_Filter", stats.getSelectFilterCount());
            properties.put("Select_Music", stats.getSelectMusicCount());
            properties.put("Select_Transition", stats.getSelectTransitionCount());
            properties.put("Video_Play", stats.getVideoPlayCount());
            properties.put("Music", stats.getMusicType());
            properties.put("Video_Count", stats.getVideoCount());
            properties.put("Photo_Count", stats.getPhotoCount());
            properties.put("Item_Count", stats.getSelectItemCount());
            properties.put("Filter", stats.getFilterName());
            properties.put("Edit", stats.isTitleEdited());
            properties.put("Content_Length", stats.getContentLength());
            properties.put("Origination", this.getOriginationName(this.getOrigination()));
            properties.put("Trim_Count", stats.getTrimCount());
            properties.put("Copy_Scene_Count", stats.getCopySceneCount());
            this.track("RealTime_Creator", properties);
        } catch (Exception e) {
        }

    }

    /**
     * Order settles overlaps: a photo is "Photo" whatever its other flags, and a RealTimes video
     * or video story is reported as "RealTime" ahead of plain video.
     */
    private String getTypeName(MediaEntity entity) {
        if (entity.isPhoto()) {
            return "Photo";
        } else if (entity.isEventGroup()) {
            return "Event";
        } else if (entity.isAlbum()) {
            return "Album";
        } else if (!entity.isRealTimesVideo() && !entity.isVideoStory()) {
            return entity.isVideo() ? "Video" : "Unknown";
        } else {
            return "RealTime";
        }
    }

    /**
     * The single sink for all events; while the client is null every report is silently dropped.
     */
    private void track(String eventName, JSONObject properties) {
        if (mixpanel != null) {
            mixpanel.track(eventName, properties);
        }

    }

    /**
     * Starts from the JSON string stored on the open "RealTimes_Collage" event, so properties
     * captured at start are kept and overwritten where keys clash. Saved is always true, and
     * putOpt skips a null sticker group or id. The event is removed even when building the
     * properties fails.
     */
    public synchronized void trackCollage(CollageStats stats) {
        Event event = this.findEvent("RealTimes_Collage");
        if (event == null) {
            return;
        }

        JSONObject properties = null;

        try {
            properties = new JSONObject(event.getEventProperties());
            properties.put("Origination", this.getOriginationName(event.getOrigination()));
            properties.put("Type", stats.getType());
            properties.put("Edit", stats.getEdit());
            properties.put("Saved_Photo", stats.getSavedPhoto());
            properties.put("Saved", true);
            properties.put("Photo_Count", stats.getPhotoCount());
            properties.put("Change_Layout", stats.getChangeLayout());
            properties.put("Pan_Zoom", stats.getPanZoom());
            properties.put("Border_Size", stats.getBorderSize());
            properties.put("Border_Radius", stats.getBorderRadius());
            properties.put("Border_Color", stats.getBorderColor());
            properties.put("Border_Texture", stats.getBorderTexture());
            properties.put("Sticker_selector", stats.getStickerSelector());
            properties.put("Sticker_added", stats.getStickerAdded());
            properties.put("Sticker_count", stats.getStickerCount());
            properties.putOpt("Sticker_group", stats.getStickerGroup());
            properties.putOpt("Sticker_id", stats.getStickerId());
            properties.put("Re-order", stats.getReorder());
            this.addCommonProperties(properties);
            this.track("RealTimes_Collage", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.removeEvent(event);
    }

    /**
     * An unlisted code, such as 7, returns null, which getFormatDescription shows as "unknown".
     */
    private String getContainerName(int container) {
        switch(container) {
            case -1:
                return "OTHER";
            case 0:
                return "UNKNOWN";
            case 1:
                return "MP4";
            case 2:
                return "MOV";
            case 3:
                return "DMF";
            case 4:
                return "AVI";
            case 5:
                return "MKV";
            case 6:
                return "FLV";
            case 8:
                return "TS";
            case 9:
                return "RM";
            case 10:
                return "WMV";
            case 11:
                return "MPEGPS";
            case 12:
                return "WEBM";
            case 13:
                return "MPEGRAW";
            default:
                return null;
        }
    }

    /**
     * Only exact single codes match, so a combined value such as 3 (1 | 2) returns null. The
     * nested switch behaves the same as one flat switch.
     */
    private String getVideoCodecName(int codec) {
        switch(codec) {
            case -1:
                return "ANY";
            case 0:
                return "NONE";
            case 1:
                return "H264";
            case 2:
                return "MPEG4";
            default:
                switch(codec) {
                    case 4:
                        return "VP6";
                    case 8:
                        return "WebM";
                    case 16:
                        return "RV20";
                    case 32:
                        return "RV30";
                    case 64:
                        return "RV40";
                    case 128:
                        return "WMV1";
                    case 256:
                        return "WMV2";
                    case 512:
                        return "WMV3";
                    case 1024:
                        return "WVC1";
                    case 2048:
                        return "MP43";
                    case 4096:
                        return "DIV2";
                    case 16384:
                        return "OTHER";
                    default:
                        return null;
                }
        }
    }

    /**
     * Uses the same exact-match rule; codes 256 and 512 map to numeric strings.
     */
    private String getAudioCodecName(int codec) {
        switch(codec) {
            case -1:
                return "ANY";
            case 0:
                return "NONE";
            case 1:
                return "AAC";
            case 2:
                return "MP3";
            default:
                switch(codec) {
                    case 4:
                        return "AC3";
                    case 8:
                        return "Raac";
                    case 16:
                        return "Cook";
                    case 32:
                        return "Sipr";
                    case 64:
                        return "Atrc";
                    case 128:
                        return "Ralf";
                    case 256:
                        return "161";
                    case 512:
                        return "162";
                    case 16384:
                        return "OTHER";
                    default:
                        return null;
                }
        }
    }

    /**
     * Ignores its argument and always returns the same name.
     */
    private String getDestinationName(int destination) {
        return "Connected__Other";
    }

    /**
     * Codes 3, 16 and any unlisted value give "Unknown", and both 5 and 14 give "Photos_Videos".
     */
    private String getOriginationName(int origination) {
        switch(origination) {
            case 0:
                return "Albums";
            case 1:
                return "Recent";
            case 2:
                return "First_Run";
            case 3:
            case 16:
            default:
                return "Unknown";
            case 4:
                return "Shared";
            case 5:
                return "Photos_Videos";
            case 6:
                return "Web";
            case 7:
                return "Settings";
            case 8:
                return "Video_Player";
            case 9:
                return "Camera_Roll";
            case 10:
                return "Shared_By_Me";
            case 11:
                return "Shared_To_Me";
            case 12:
                return "Facebook";
            case 13:
                return "Empty_Collection";
            case 14:
                return "Photos_Videos";
            case 15:
                return "Cloud";
            case 17:
                return "Local_Storage";
            case 18:
                return "Remote_Device";
            case 19:
                return "Push_Notification";
            case 20:
                return "RealTimes";
            case 21:
                return "Notifications";
        }
    }

    /**
     * Each constant carries the partner name string that getName returns.
     */
    public static enum Partner {
        VERIZON_JMA("Verizon_JMA"),
        VERIZON_CLOUD("Verizon_CloudApp"),
        VERIZON_STANDALONE("Verizon_Standalone"),
        VODAFONE_STANDALONE("Vodafone_Standalone"),
        DEUTSCHE_TELEKOM("DeutscheTelekom_Standalone"),
        KDDI("KDDI"),
        VODAFONE("Vodafone"),
        VIVO("Vivo"),
        CLARO("Claro"),
        OPEN_EXCHANGE("OpenExchange"),
        GALLAVIO("Gallavio");

        /**
         * Set once in the constructor.
         */
        private String mName;

        private Partner(String name) {
            this.mName = name;
        }

        public String getName() {
            return this.mName;
        }
    }
}
