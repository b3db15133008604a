/*
 * Sets up process-wide state for the endpoint. On start it loads saved settings into a DataModel,
 * creates the notification channels, prepares fused location updates, and passes device details to
 * the native library before sending it the configured server address. After that, its synchronized
 * methods hold the server connection status and the test-running flag. Each change goes to the
 * attached EndpointActivity, or to a rolling per-kind notification when no activity is attached.
 * Other methods answer queries about the active network, the Wi-Fi link, local IP addresses,
 * interface indexes, the last location, and radio statistics read from an external logger's zipped
 * results.
 */
package com.rentano.ixchariot;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EndpointApplication extends Application {
    private static final String PREFS_NAME = "com.rentano.ixchariot.preferences";
    private static final String APP_TAG = "IxChariot_EP";

    static {
        // Loaded in the static initializer, so the native methods startEndpoint and setRSAddress
        // are bound before onCreate calls them.
        System.loadLibrary("endpoint-lib");
    }

    /**
     * onRsConnectionStatusChanged derives a value from two independent connection flags, and that
     * path never yields CONNECTING; only updateRSAddress sets CONNECTING, when a non-empty address
     * is configured.
     */
    public enum RsConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED_BASIC_RS,
        CONNECTED_NG_RS,
        CONNECTED_BOTH
    }

    /**
     * Each constant carries a fixed notification id and channel id. sendNotification and the
     * foreground service post under that id, so a new post replaces the previous one of the same
     * kind.
     */
    public enum NotificationEnum {
        /**
         * Building a constant reads strings through getContext(), so this enum must not be
         * initialised before onCreate has stored the context.
         */
        TEST_EXECUTION_NOTIFICATION(1, "1", getContext().getString(R.string.notification_channel_test_status), getContext().getString(R.string.notify_test_status_description)),
        RS_CONNECTIVITY_NOTIFICATION(2, "2", getContext().getString(R.string.notification_channel_rs_connectivity), getContext().getString(R.string.notify_rs_status_description)),
        FOREGROUND_NOTIFICATION(3, "3", getContext().getString(R.string.notification_channel_run_background), getContext().getString(R.string.notify_run_background_description));

        /**
         * Per-kind history of recent messages, trimmed to five by sendNotification. Every shown
         * path that reaches sendNotification holds the application's lock, which keeps access to
         * this queue serialized.
         */
        private final Queue<String> linesQueue = new LinkedList<>();
        private final int id;
        private final String channelId;
        private final String channelName;

        NotificationEnum(int id, String channelId, String channelName, String channelDescription) {
            this.id = id;
            this.channelId = channelId;
            this.channelName = channelName;
            // Channels exist only from Android 8.0 (API 26). Below that, the update methods use
            // user preferences to decide whether to notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(channel);
            }
        }

        public Queue<String> getLinesQueue() {
            return linesQueue;
        }

        public int getId() {
            return id;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getChannelName() {
            return channelName;
        }
    }

    /**
     * Sent as the file name in the start broadcast and read back as this name plus ".zip" inside
     * NEMO_LOGGING_DIRECTORY.
     */
    private static final String NEMO_LOGGING_FILE = "hawkeye.results";
    private static final String NEMO_LOGGING_DIRECTORY = "/sdcard/Nemo/Handy/Results/";

    private DataModel dataModel = null;
    /**
     * Non-null while an activity is attached through setEpActivity; status changes are then pushed
     * to it instead of being posted as notifications.
     */
    private EndpointActivity epActivity = null;
    private RsConnectionStatus rsConnectionStatus = RsConnectionStatus.DISCONNECTED;
    private boolean testIsRunning = false;
    /**
     * Set by the first setEpActivity call and never cleared, so connection-status notifications
     * can only appear after an activity has been attached at least once.
     */
    private boolean initialized = false;
    /**
     * Makes getWifiStats request location permission at most once per process.
     */
    private boolean alreadyAskedLocationPermissionForWifiStats = false;

    /**
     * Static so the enum constants, which have no instance of this class, can reach resources and
     * system services.
     */
    private static Context context;

    /* location data */
    private Location currentLocation = null;
    /**
     * Created in onCreate. The same callback object is passed to both the request and the removal
     * of updates, which is how removal finds the registration.
     */
    private FusedLocationProviderClient fusedLocationClient = null;
    private LocationCallback locationCallback = null;


    public void onCreate() {
        super.onCreate();
        // Must come first: the enum constructors triggered a few lines below read this static
        // context.
        context = this;

        WifiManager wm = (WifiManager)this.getSystemService(WIFI_SERVICE);
        if (wm != null) {
            // Lets the Wi-Fi interface deliver multicast packets to this process; the lock is
            // acquired once here.
            WifiManager.MulticastLock multicastLock = wm.createMulticastLock(APP_TAG);
            multicastLock.acquire();
        }

        dataModel = new DataModel();
        // On first run the defaults apply: EULA not accepted and no registration with the server.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        dataModel.eulaAccepted = settings.getBoolean("eulaAccepted", false);
        dataModel.registerToRs = settings.getBoolean("registerToRs", false);
        dataModel.rsAddress = settings.getString("rsAddress", "ixchariot-server");

        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(this));

        /* force the creation of all our channels */
        NotificationEnum n1 = NotificationEnum.TEST_EXECUTION_NOTIFICATION;
        n1 = NotificationEnum.RS_CONNECTIVITY_NOTIFICATION;
        n1 = NotificationEnum.FOREGROUND_NOTIFICATION;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Each batch may hold several fixes; the loop overwrites the field, so the last
                // entry of the batch is the one kept.
                for (Location location : locationResult.getLocations()) {
                    // Uses the same lock as getLocation and stopLocationUpdates, so a reader never
                    // sees a fix stored after updates were stopped and cleared.
                    synchronized (EndpointApplication.this) {
                        currentLocation = location;
                    }
                }
            };
        };

        //call the native function to startEndpoint
        startEndpoint(Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID), this.getDeviceName(), getContext().getFilesDir().getAbsolutePath());

        // Runs after startEndpoint, so the native side already has the device details when it
        // receives the saved address. It also sets the initial status to CONNECTING or
        // DISCONNECTED.
        updateRSAddress();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    /**
     * Writes the same three keys that onCreate reads. apply() updates memory at once and writes to
     * disk in the background, so callers do not block. A changed address reaches the native side
     * only if updateRSAddress is also called.
     */
    public void saveDataModel() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("eulaAccepted", dataModel.eulaAccepted);
        editor.putBoolean("registerToRs", dataModel.registerToRs);
        editor.putString("rsAddress", dataModel.rsAddress);
        editor.apply();
    }

    public synchronized RsConnectionStatus getRsConnectionStatus() {
        return rsConnectionStatus;
    }

    public synchronized boolean getTestIsRunning() {
        return testIsRunning;
    }

    /**
     * Passing null detaches the activity but still leaves initialized true, so later status
     * changes fall back to notifications.
     */
    public synchronized void setEpActivity(EndpointActivity _epActivity) {
        epActivity = _epActivity;
        initialized = true;
    }

    /**
     * Example: basic true and ng false give CONNECTED_BASIC_RS; both false give DISCONNECTED. The
     * UI or notification update runs while the lock is still held.
     */
    public synchronized void onRsConnectionStatusChanged(boolean basicConnected, boolean ngConnected) {
        if (basicConnected && ngConnected) {
            rsConnectionStatus = RsConnectionStatus.CONNECTED_BOTH;
        }
        else if (basicConnected) {
            rsConnectionStatus = RsConnectionStatus.CONNECTED_BASIC_RS;
        }
        else if (ngConnected) {
            rsConnectionStatus = RsConnectionStatus.CONNECTED_NG_RS;
        }
        else {
            rsConnectionStatus = RsConnectionStatus.DISCONNECTED;
        }
        updateRsConnectionStatus();
    }

    /**
     * Unlike connection-status changes, test-status notifications are not gated by initialized.
     */
    public synchronized void onTestStatusChanged(boolean testIsRunning) {
        this.testIsRunning = testIsRunning;
        updateTestStatus();
    }

    // Used below SDK 23
    private EndpointNetworkInterface getActiveInterfaceTypeDeprecated(ConnectivityManager cm) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network that exists but is not yet connected counts as having no interface.
        if (activeNetwork == null || !activeNetwork.isConnected())
            return EndpointNetworkInterface.NO_INTERFACE;
        else {
            // Only the mobile and Wi-Fi types map to named values; every other type, such as
            // Ethernet, gives UNKNOWN.
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    return EndpointNetworkInterface.MOBILE_DATA;
                case ConnectivityManager.TYPE_WIFI:
                    return EndpointNetworkInterface.WIFI;
                default:
                    return EndpointNetworkInterface.UNKNOWN;
            }
        }
    }

    /**
     * Wi-Fi is checked before cellular, so a network reporting both transports counts as WIFI. A
     * missing service, network or capabilities object gives NO_INTERFACE.
     */
    public EndpointNetworkInterface getActiveInterfaceType() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null)
            return EndpointNetworkInterface.NO_INTERFACE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null)
                return EndpointNetworkInterface.NO_INTERFACE;

            NetworkCapabilities activeNetworkCaps = cm.getNetworkCapabilities(activeNetwork);
            if (activeNetworkCaps == null)
                return EndpointNetworkInterface.NO_INTERFACE;

            if (activeNetworkCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return EndpointNetworkInterface.WIFI;
            else if (activeNetworkCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return EndpointNetworkInterface.MOBILE_DATA;
            else
                return EndpointNetworkInterface.UNKNOWN;
        }
        else
            return getActiveInterfaceTypeDeprecated(cm);
    }

    /**
     * Returns null unless the active network is Wi-Fi. The permission request runs only when an
     * activity is attached. The flag is set before the call, so the request is never repeated.
     */
    public synchronized WifiInfo getWifiStats() {
        if (getActiveInterfaceType() != EndpointNetworkInterface.WIFI)
            return null;

        WifiManager wifiManager = (WifiManager)this.getSystemService(WIFI_SERVICE);
        if (wifiManager == null)
            return null;
        if (epActivity != null && !alreadyAskedLocationPermissionForWifiStats) {
            alreadyAskedLocationPermissionForWifiStats = true;
            epActivity.askLocationPermissionForWifiStats();
        }
        return wifiManager.getConnectionInfo();
    }

    // Returns 1 if Nemo App (com.anite.handy) installed
    public int hasNemoApp() {
        // Checks for a launchable activity rather than plain installation, so an installed package
        // without a launcher activity still gives 0.
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.anite.handy");
        return (launchIntent != null) ? 1 : 0;
    }

    private void startNemoStatsLogging() {
        // Asks the external logger, by broadcast action, to start writing results under
        // NEMO_LOGGING_FILE. No reply is awaited.
        Intent intent = new Intent("com.anite.handy.app.RemoteLogger");
        intent.putExtra("remote_logging", "start");
        intent.putExtra("filename", NEMO_LOGGING_FILE);
        sendBroadcast(intent);
    }

    private void stopNemoStatsLogging() {
        Intent intent = new Intent("com.anite.handy.app.RemoteLogger");
        intent.putExtra("remote_logging", "stop");
        sendBroadcast(intent);
    }

    /**
     * Scans every .nmf entry in the zipped results for CELLMEAS lines. Each matching serving cell
     * replaces the previous NemoStats, so the last one found wins. Any exception, including a
     * missing archive or a malformed line, ends the scan and returns what was found so far, or
     * null.
     */
    private NemoStats parseNemoLogFile() {
        NemoStats nemoStats = null;
        try {
            FileInputStream fis = new FileInputStream(NEMO_LOGGING_DIRECTORY + NEMO_LOGGING_FILE + ".zip");
            try (ZipInputStream zis = new ZipInputStream(fis)) {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.getName().endsWith(".nmf")) {
                        String line;
                        // Reads only the current entry: ZipInputStream reports end of stream at
                        // the entry boundary, and getNextEntry then moves to the next entry.
                        BufferedReader buff = new BufferedReader(new InputStreamReader(zis));
                        while ((line = buff.readLine()) != null) {
                            if (line.startsWith("CELLMEAS")) {
                                // Fields are split on commas with no quoting. Field 3 selects the
                                // cell system, and field 4 counts the header fields that follow
                                // it.
                                String[] line_items = line.split(",");
                                int cellSystem = Integer.parseInt(line_items[3]);
                                if (cellSystem == 5) { //WCDMA cell network
                                    int i = 5; //First value
                                    i += Integer.parseInt(line_items[4]); //skip the variable-length header fields
                                    // Example: field 4 = 2 gives i = 7. Fields 7 and 8 = 1 and 3
                                    // then add 1*3+2, so i = 12, where the cell count and cell
                                    // size sit.
                                    i += Integer.parseInt(line_items[i]) * Integer.parseInt(line_items[i+1]) + 2;  //skip NumOfCarriers CarrierAsn1Size... Skip both Aggregation fields
                                    int num_of_cell_info = Integer.parseInt(line_items[i]);
                                    int cell_info_size = Integer.parseInt(line_items[i+1]);
                                    for (int j = 0; j< num_of_cell_info; j++) {
                                        // With i = 12 and a cell size of 10, cell j = 1 starts at
                                        // field 1*10+12+2 = 24, past the count and size fields.
                                        int k = (j * cell_info_size) + i + 2;  //Move stream to first field of Cell
                                        int isServing = Integer.parseInt(line_items[k]); //Serving?
                                        // A first field of 0 selects the cell. Quality at offset 4
                                        // and strength at offset 6 are parsed as floats and
                                        // truncated toward zero, so "-7.5" becomes -7.
                                        if (isServing == 0) {
                                            nemoStats = new NemoStats();
                                            nemoStats.systemType = "3G";
                                            nemoStats.signalQuality = (int) Float.parseFloat(line_items[k + 4]);
                                            nemoStats.signalStrength = (int) Float.parseFloat(line_items[k + 6]);
                                        }
                                    }
                                }
                                else if ((cellSystem == 7) || (cellSystem == 8)) {  //LTE cell network
                                    int i = 5; //First value
                                    i += Integer.parseInt(line_items[4]); //skip the variable-length header fields
                                    int num_of_cell_info = Integer.parseInt(line_items[i]);
                                    int cell_info_size = Integer.parseInt(line_items[i+1]);
                                    // Unlike the 3G branch, there is no carrier block: the count
                                    // and size follow the header directly. This step moves past
                                    // them, so k needs no +2. Example: field 4 = 1 gives i = 6,
                                    // then i = 8, and with size 12, cell 1 starts at field 20.
                                    i += 2;
                                    for (int j = 0; j< num_of_cell_info; j++) {
                                        int k = (j * cell_info_size) + i;  //Move stream to first field of Cell
                                        int isServing = Integer.parseInt(line_items[k]); //Serving?
                                        if (isServing == 0) {
                                            nemoStats = new NemoStats();
                                            nemoStats.systemType = "4G";
                                            // Offsets are reversed relative to the 3G branch:
                                            // quality is at 6 and strength at 5.
                                            nemoStats.signalQuality = (int) Float.parseFloat(line_items[k + 6]);
                                            nemoStats.signalStrength = (int) Float.parseFloat(line_items[k + 5]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return nemoStats;
    }

    /**
     * Start and stop are broadcasts with no acknowledgement, so the one-second sleep is the only
     * window the logger gets to write. An interruption just ends the wait early; logging is still
     * stopped and the archive is still parsed.
     */
    public NemoStats getNemoStats() {
        startNemoStatsLogging();
        try {
            Thread.sleep(1000);
        }
        catch(InterruptedException e) {
        }
        stopNemoStatsLogging();
        return parseNemoLogFile();
    }

    private native void setRSAddress(String rsAddress, boolean dataChecksumEnabled);

    // Init the C++ code with details of the current device
    private native void startEndpoint(String osVersion, int sdkVersion, String deviceId, String deviceName, String filesDir);

    /**
     * Example: registerToRs false sends "" and sets DISCONNECTED. registerToRs true with "  host
     * " sends "host" and sets CONNECTING until onRsConnectionStatusChanged reports the real state.
     * An address of only spaces trims to empty and counts as disconnected.
     */
    public synchronized void updateRSAddress() {
        String rsAddress = "";
        if (dataModel.registerToRs)
            rsAddress = dataModel.rsAddress.trim();

        setRSAddress(rsAddress, false);
        rsConnectionStatus = (rsAddress.length() > 0) ? RsConnectionStatus.CONNECTING : RsConnectionStatus.DISCONNECTED;
        updateRsConnectionStatus();
    }

    public static void Log(String msg) {
        // Every message is logged at info level under APP_TAG, prefixed with the local time in
        // Date.toString form.
        android.util.Log.i(APP_TAG, new Date().toString() + " - " + msg);
    }

    public String rsConnectionStatusToString(RsConnectionStatus rsConnectionStatus) {
        switch (rsConnectionStatus) {
            case CONNECTED_BASIC_RS:
                return this.getString(R.string.connected_to_basic_rs_status);
            case CONNECTED_NG_RS:
                return this.getString(R.string.connected_to_ng_rs_status);
            case CONNECTED_BOTH:
                return this.getString(R.string.connected_to_both_rs_status);
            case CONNECTING:
                return this.getString(R.string.connecting_to_rs_status);
            case DISCONNECTED:
                return this.getString(R.string.disconnected_from_rs_status);
            default:
                return null;
        }
    }

    /**
     * Same mapping as rsConnectionStatusToString, but it draws on the separate notification
     * strings.
     */
    private String rsConnectionStatusToNotification(RsConnectionStatus rsConnectionStatus) {
        switch (rsConnectionStatus) {
            case CONNECTED_BASIC_RS:
                return this.getString(R.string.connected_to_basic_rs_notification);
            case CONNECTED_NG_RS:
                return this.getString(R.string.connected_to_ng_rs_notification);
            case CONNECTED_BOTH:
                return this.getString(R.string.connected_to_both_rs_notification);
            case CONNECTING:
                return this.getString(R.string.connecting_to_rs_notification);
            case DISCONNECTED:
                return this.getString(R.string.disconnected_from_rs_notification);
            default:
                return null;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private String testStatusToNotification(boolean testIsRunning) {
        return this.getString(testIsRunning ? R.string.test_started_notification : R.string.test_stopped_notification);
    }

    /**
     * Clears posted notifications but not the per-kind history queues, so the next notification of
     * a kind still lists its earlier lines.
     */
    public void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Reached only from synchronized callers. Before Android 8.0, a user preference that defaults
     * to off decides whether to notify; from 8.0 on, the notification is always sent and the
     * channel settings govern it.
     */
    private void updateRsConnectionStatus() {
        if (epActivity != null) {
            epActivity.updateRsConnectionStatus(rsConnectionStatus);
        }
        else if (initialized) {
            boolean notifyRsStatus = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                notifyRsStatus = prefs.getBoolean("pref_notifications_rs_status", false);
            }
            if (notifyRsStatus)
                sendNotification(rsConnectionStatusToNotification(rsConnectionStatus), NotificationEnum.RS_CONNECTIVITY_NOTIFICATION);
        }
    }

    /**
     * Same routing as updateRsConnectionStatus, but without the initialized check, and the pre-8.0
     * preference defaults to on.
     */
    private void updateTestStatus() {
        if (epActivity != null) {
            epActivity.updateTestStatus(testIsRunning);
        }
        else {
            boolean notifyTestStatus = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                notifyTestStatus = prefs.getBoolean("pref_notifications_test_status", true);
            }
            if (notifyTestStatus)
                sendNotification(testStatusToNotification(testIsRunning), NotificationEnum.TEST_EXECUTION_NOTIFICATION);
        }
    }

    /**
     * Example: with five lines queued, a sixth is added and the oldest dropped, so the inbox shows
     * five lines with the summary "+4 more". A single line gets no summary.
     */
    private void sendNotification(String notificationMessage, NotificationEnum notification) {
        Queue<String> linesQueue = notification.getLinesQueue();

        // Compute current time to show with message
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String currentTime = dateFormat.format(Calendar.getInstance().getTime());

        // The stamped text also becomes the collapsed content text, so the collapsed view shows
        // only the newest line with its time.
        notificationMessage = currentTime + " - " + notificationMessage;

        linesQueue.add(notificationMessage);

        if (linesQueue.size() > 5) // no more than 5 lines in notification
            linesQueue.remove();

        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

        for (String nextLine : linesQueue) {
            notificationStyle.addLine(nextLine);
        }

        if (linesQueue.size() > 1)
            notificationStyle.setSummaryText("+" + String.valueOf(linesQueue.size() - 1) + " more");

        Intent notificationIntent = new Intent(this, EndpointActivity.class);
        // Request code 0 is used for every kind, so all these notifications share one
        // PendingIntent that opens the activity. FLAG_UPDATE_CURRENT reuses it rather than
        // creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notification.getChannelId())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notification.getChannelName())
                .setContentText(notificationMessage)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(notificationStyle);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Posting under the kind's fixed id replaces the previous notification of the same kind
        // instead of stacking a new one.
        notificationManager.notify(notification.getId(), builder.build());
    }

    /**
     * Example: manufacturer "acme" and model "X1" give "Acme X1". Model "acme X1" already starts
     * with the manufacturer and gives "Acme X1" without repeating it. The prefix check is
     * case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeString(model);
        } else {
            return capitalizeString(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes; null or empty input gives an empty string.
     */
    private String capitalizeString(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Collects addresses from every up, non-loopback interface, both IPv4 and IPv6, and drops
     * link-local ones starting with "fe80:". Any exception stops the scan and returns what was
     * gathered so far, so the array may be empty but is never null.
     */
    public String[] getIPAddresses() {
        List<String> StringAddrs = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        String ipAddr = enumIpAddr.nextElement().getHostAddress();
                        if (ipAddr == null || ipAddr.isEmpty() || ipAddr.startsWith("fe80:"))
                            continue;
                        StringAddrs.add(ipAddr);
                    }
                }
            }
        } catch (Exception ex) {
            // nothing to worry about
        }
        return StringAddrs.toArray(new String[0]);
    }

    /**
     * A host name here triggers a name lookup before the interface search. Returns -1 when no
     * local interface holds the address or when any step throws.
     */
    public int getInterfaceIndexByIpAddress(String ipAddress) {
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            if (addr != null) {
                NetworkInterface inter = NetworkInterface.getByInetAddress(addr);
                if (inter != null)
                    return inter.getIndex();
            }
        }
        catch (Exception ex) {
            // nothing to worry about...
        }
        // interface not found
        return -1;
    }

    /*
        Location-related methods
    */

    @SuppressLint("MissingPermission")
    public void startLocationUpdates(LocationRequest locationRequest) {
        // The caller must already hold location permission; the lint check for it is suppressed
        // here. Each update reaches locationCallback, which stores the newest fix.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
    }

    /**
     * Clears the stored fix, so getLocation returns null until updates are started again.
     */
    public synchronized void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
        currentLocation = null;
    }

    public synchronized Location getLocation() {
        return currentLocation;
    }

    /**
     * Example: with a connected cellular network followed by a connected Wi-Fi one, the Wi-Fi one
     * is returned at once. With only cellular, the last connected network in the list is returned;
     * with none connected, the result is null.
     */
    public Network getActiveNetwork() {
        Network network = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network net : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(net);
            if (networkInfo.isConnected() ) {
                if ( ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    network = net;
                    break;
                }
                network = net;
            }
        }
        return network;
    }
}
