/*
 * Drives the main screen, which shows the active network interface with its IPv4 address, the
 * connection state of the RS server, and whether a test is running. Status comes from the
 * application object. onResume registers this activity with epApp and pulls the current state, and
 * later pushes arrive through updateRsConnectionStatus and updateTestStatus, which re-post
 * themselves to the main thread when called from another thread. onPause and onDestroy clear that
 * registration. A connectivity receiver, paired between onStart and onStop, refreshes the
 * interface view. The RS toggle and address live in the shared data model and are saved through
 * epApp after each change.
 */
package com.rentano.ixchariot;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class EndpointActivity extends LocationSupportBaseActivity {
    private EndpointApplication epApp = null;
    private DataModel dataModel = null;

    private ProgressBar pgTestRunning;
    private ObjectAnimator pgTestRunningAnimation;

    // Active Network
    private ImageView ivActiveInterfaceIcon;
    private TextView lbActiveInterfaceIpAddress;
    private TextView lbActiveInterfaceDescription;

    // RS address
    private Button btUseRsButton;
    private LinearLayout layRsEnabledLayout;
    private EditText textEditRsAddress;

    // RS status
    private BroadcastReceiver activeInterfaceStatusReceiver = null;
    /**
     * Holds the interface last passed to updateActiveInterface. updateTestStatus reads it to pick
     * an icon, so it must be set first; onResume guarantees this by calling updateActiveInterface
     * before updateTestStatus.
     */
    private EndpointNetworkInterface activeInterface = null;
    private ImageView ivRsStatusIcon;
    private ProgressBar pgRsConnecting;
    private ObjectAnimator pgRsConnectingAnimation;
    private TextView lbRsConnectionStatus;

    // Static variable to test if the user entered the App from
    // the launcher (to avoid re-entries executing onCreate)
    static boolean applicationJustStarted = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (null != b) {
            // Both the EULA reject button and the quit menu item send this extra. The activity
            // finishes its task and then terminates the whole process before any layout is built.
            if (b.getBoolean("Exit me", false)) {
                finishAndRemoveTask();

                System.exit(0); // Needed
            }
        }

        // Allow network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        // getActiveInterface and validateHostname both run on the UI thread, and
        // InetAddress.getByName may perform a DNS lookup. Without this permit, StrictMode could
        // reject that network access.
        StrictMode.setThreadPolicy(policy);

        // Don't allow landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("  " + getString(R.string.app_full_text));

        setContentView(R.layout.main);

        // Get access to the data model & initialise
        epApp = (EndpointApplication) getApplication();
        dataModel = epApp.getDataModel();

        // Active network - layout elements
        pgTestRunning = findViewById(R.id.test_progress_bar);
        ivActiveInterfaceIcon = findViewById(R.id.active_network_icon);
        lbActiveInterfaceIpAddress = findViewById(R.id.active_interface_ip_address);
        lbActiveInterfaceDescription = findViewById(R.id.active_interface_description);

        // RS object address settings
        btUseRsButton = findViewById(R.id.btn_register_to_rs);
        layRsEnabledLayout = findViewById(R.id.rs_enabled_layout);
        textEditRsAddress = findViewById(R.id.edit_text_rs_address);

        // RS status
        ivRsStatusIcon = findViewById(R.id.rs_status_icon);
        pgRsConnecting = findViewById(R.id.rs_connecting_progress_bar);
        lbRsConnectionStatus = findViewById(R.id.lb_rs_connection_status);

        // Active network progress bar animation
        pgTestRunningAnimation = ObjectAnimator.ofInt(pgTestRunning, "progress", 1, 500);
        pgTestRunningAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        pgTestRunningAnimation.setDuration(2500);
        pgTestRunningAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // RS connecting progress bar animation
        pgRsConnectingAnimation = ObjectAnimator.ofInt(pgRsConnecting, "progress", 1, 500);
        pgRsConnectingAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        pgRsConnectingAnimation.setDuration(2500);
        pgRsConnectingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Requires the views looked up above and dataModel to be assigned already, since it reads
        // both.
        dataToView();
        addListenerOnTextEditRsAddress();

        // Ask the user for permissions
        // (it's done only once when the application is started)
        if (applicationJustStarted) {
            applicationJustStarted = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EndpointApplication.getContext());
            // When location reporting is enabled in preferences, full location updates are
            // configured. Otherwise, only the location permission is requested.
            if (prefs.getBoolean("pref_report_location", false))
                configureLocationUpdates(findViewById(R.id.coordinator_layout));
            else askLocationPermissionForWifiStats();

            // hasNemoApp returns an int, and only the value 1 triggers the storage permission
            // request.
            if (1 == epApp.hasNemoApp()) {
                askStoragePermission();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh receiver is created on each onStart and unregistered in onStop, so every
        // registration has exactly one matching removal.
        activeInterfaceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateActiveInterface(getActiveInterface());
            }
        };

        // Fires on connectivity changes, which makes the interface icon, address and description
        // follow network switches while the activity is started.
        registerReceiver(activeInterfaceStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Create a reference to this (activity) context within epApp
        epApp.setEpActivity(this);

        // Cancel notifications pending
        epApp.cancelNotifications();

        updateActiveInterface(getActiveInterface());
        updateRsConnectionStatus(epApp.getRsConnectionStatus());
        // Must come after updateActiveInterface, because updateTestStatus dereferences
        // activeInterface.
        updateTestStatus(epApp.getTestIsRunning());
    }

    @Override
    public void onPause() {
        // Remove the reference to this (activity) context within epApp
        epApp.setEpActivity(null);

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save RS address in the epApplication object
        epApp.saveDataModel();

        // Must mirror the registration in onStart. The field is nulled so a stale receiver is
        // never reused.
        unregisterReceiver(activeInterfaceStatusReceiver);
        activeInterfaceStatusReceiver = null;
    }

    @Override
    public void onDestroy() {
        // Be sure that remove the reference to this (activity) context within epApp in order
        // to avoid the context become obsolete when the activity is destroyed
        epApp.setEpActivity(null);
        super.onDestroy();
    }

    // Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;
            case R.id.action_quit:
                epApp.saveDataModel();
                // Quitting reuses the reject path: the data model is saved, then this activity
                // restarts in a cleared task carrying "Exit me", and its onCreate ends the
                // process.
                i = new Intent(this, EndpointActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Exit me", true);
                startActivity(i);
                finishAndRemoveTask();
                return true;
            case R.id.action_about:
                i = new Intent(this, AboutActivity.class);
                startActivity(i);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Private methods - View form
     */
    private void dataToView() {
        // The RS address row appears only while RS registration is enabled. The button text is
        // white when enabled and light blue when disabled.
        layRsEnabledLayout.setVisibility(dataModel.registerToRs ? View.VISIBLE : View.GONE);
        btUseRsButton.setTextColor(Color.parseColor(dataModel.registerToRs ? "#FFFFFF" : "#AEE5EC"));
        textEditRsAddress.setText(dataModel.rsAddress);
    }

    private void viewToData() {
        // Copies the typed text into the model and persists it immediately, without validating it
        // first.
        dataModel.rsAddress = textEditRsAddress.getText().toString();

        epApp.saveDataModel();
    }

    /*
     * RS address
     */
    public void onClickUseRsButton(View view) { // btUseRsButton.onClick
        /* Manage the button */
        dataModel.registerToRs = !dataModel.registerToRs;
        // The toggled flag is persisted before the view is refreshed and before updateRSAddress
        // runs.
        epApp.saveDataModel();

        // Hide the soft keyboard
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        dataToView();
        epApp.updateRSAddress();
    }

    private void addListenerOnTextEditRsAddress() {
        textEditRsAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Reacts to Done, Next, or a hardware Enter key. Returning true consumes the
                // action, while false leaves it to the default editor handling.
                if (EditorInfo.IME_ACTION_DONE == actionId  // Done pressed
                        || EditorInfo.IME_ACTION_NEXT == actionId  // Next pressed
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) // Enter pressed
                ) {
                    // Hide the keyboard as user finished writing
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textEditRsAddress.getWindowToken(), 0);

                    // The raw text is stored and saved first. If validation then fails, the
                    // address is blanked, shown empty, and saved again.
                    viewToData();

                    // An empty address skips validation but still reaches updateRSAddress. For
                    // example, entering "localhost" resolves to a loopback address, so the
                    // loopback error is shown and the field is cleared.
                    if (dataModel.rsAddress.length() > 0) {
                        String rsErrorText = validateHostname(dataModel.rsAddress);
                        if (null != rsErrorText) {
                            Snackbar.make(findViewById(R.id.coordinator_layout), rsErrorText, Snackbar.LENGTH_LONG).show();
                            dataModel.rsAddress = "";
                            dataToView();
                            epApp.saveDataModel();
                        }
                    }

                    epApp.updateRSAddress();
                    return true;
                }

                return false;
            }
        });
    }

    /*
     * Private methods - Active Network
     */
    private EndpointNetworkInterface getActiveInterface() {
        // Retrieve the network type
        EndpointNetworkInterface networkInterface = epApp.getActiveInterfaceType();
        // When the type is NO_INTERFACE, the method returns it unchanged and sets no address on
        // it.
        if (networkInterface != EndpointNetworkInterface.NO_INTERFACE) {
            // Get address
            String ipAddress = getIPAddress();

            // Connection not stable, the interface can be up but is maybe loading (Android WiFi)
            if (ipAddress == null)
                return EndpointNetworkInterface.NO_INTERFACE;

            /* Special case: WiFi
             * WiFi only support 32-bit IPv4, on the contrary the IPv6 must be obtained using
             * networkInterface classes and methods. */
            if (networkInterface == EndpointNetworkInterface.WIFI) {
                WifiManager wfManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wfManager != null) {
                    WifiInfo wifiInfo = wfManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        int externalIP = wifiInfo.getIpAddress();
                        if (externalIP != 0) {
                            ipAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                                    (externalIP & 0xff),
                                    (externalIP >> 8 & 0xff),
                                    (externalIP >> 16 & 0xff),
                                    (externalIP >> 24 & 0xff));
                        }
                    }
                }
            }

            // An IPv6 text form contains ':', so it is stored as null. The interface is still
            // reported, but updateActiveInterface then hides the address label. The address is set
            // on the returned constant itself and persists until the next call overwrites it.
            networkInterface.setIpAddress(ipAddress.contains(":") ? null : ipAddress);
        }

        return networkInterface;
    }

    private String getIPAddress() {
        String ipAddressIPv6 = null;

        try {
            // Walks every interface that is up and not loopback. The first IPv4 address ends the
            // search immediately, and otherwise the first IPv6 address without the "fe80:"
            // link-local prefix is remembered.
            for (Enumeration<NetworkInterface> interfacesList = NetworkInterface.getNetworkInterfaces(); interfacesList.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfacesList.nextElement();

                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;

                for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress inetAddress = addresses.nextElement();

                    String sAddress = inetAddress.getHostAddress();
                    if (!sAddress.isEmpty()) {
                        if (inetAddress instanceof Inet4Address)
                            return sAddress;
                        else if (!sAddress.startsWith("fe80:") && ipAddressIPv6 == null)
                            ipAddressIPv6 = sAddress;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure during enumeration yields null, which getActiveInterface treats as
            // NO_INTERFACE.
            return null;
        }

        // Default preference for an IPv4 address: the first one found is returned above.
        // Otherwise the first non link-local IPv6 address (or null) is returned.
        return ipAddressIPv6;
    }

    // Called from the connectivity broadcast receiver and from onResume
    private void updateActiveInterface(final EndpointNetworkInterface networkInterface) {
        // On the main thread the views are updated directly. From any other thread, the same call
        // is re-posted with runOnUiThread, where this check then passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            int iconId;

            activeInterface = networkInterface;
            // The icon follows the test animation state, so an interface change during a running
            // test keeps the test-running variant.
            iconId = pgTestRunningAnimation.isStarted() ? networkInterface.getIconIdTestRunning() : networkInterface.getIconIdTestStopped();
            ivActiveInterfaceIcon.setImageDrawable(getResources().getDrawable(iconId, null));

            if (networkInterface.getIpAddress() != null) {
                lbActiveInterfaceIpAddress.setText(networkInterface.getIpAddress());
                lbActiveInterfaceIpAddress.setVisibility(TextView.VISIBLE);
            } else lbActiveInterfaceIpAddress.setVisibility(View.GONE);

            lbActiveInterfaceDescription.setText(networkInterface.getDescription());
        } else runOnUiThread(new Runnable() {
            public void run() {
                updateActiveInterface(networkInterface);
            }
        });
    }

    /*
     * Private methods - RS address validation
     */
    private String validateHostname(String hostname) {
        try {
            // Accepts either a literal IP or a hostname to resolve. Any exception, including the
            // explicit one thrown on null, returns the unknown-hostname message with the name
            // quoted. A null result means the address is acceptable.
            InetAddress inetAddress = InetAddress.getByName(hostname);
            if (inetAddress == null) throw new Exception();

            if (inetAddress.isLoopbackAddress()) {
                return getString(R.string.rs_address_loopback_error);
            }
        } catch (Exception ex) {
            return getString(R.string.rs_address_unknown_hostname_error) + " '" + hostname + "'.";
        }
        return null;
    }

    /*
     * Public methods - RS status
     */
    // Invoked by the worker thread when updating RS connection state
    public void updateRsConnectionStatus(final EndpointApplication.RsConnectionStatus rsConnectionStatus) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The three CONNECTED variants share the connected icon, and CONNECTING swaps the icon
            // for the spinning bar. Any other value changes no visuals except the label below.
            switch (rsConnectionStatus) {
                case CONNECTED_BOTH:
                case CONNECTED_BASIC_RS:
                case CONNECTED_NG_RS:
                    pgRsConnecting.setVisibility(View.GONE);
                    pgRsConnectingAnimation.end();
                    ivRsStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_rs_connected, null));
                    ivRsStatusIcon.setVisibility(View.VISIBLE);
                    break;
                case DISCONNECTED:
                    pgRsConnecting.setVisibility(View.GONE);
                    pgRsConnectingAnimation.end();
                    ivRsStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_rs_disconnected, null));
                    ivRsStatusIcon.setVisibility(View.VISIBLE);
                    break;
                case CONNECTING:
                    ivRsStatusIcon.setVisibility(View.GONE);
                    pgRsConnecting.setVisibility(View.VISIBLE);
                    pgRsConnectingAnimation.start();
            }

            // The label is updated for every status, including values that no case above handles.
            lbRsConnectionStatus.setText(epApp.rsConnectionStatusToString(rsConnectionStatus));
        } else runOnUiThread(new Runnable() {
            public void run() {
                updateRsConnectionStatus(rsConnectionStatus);
            }
        });
    }

    /*
     * Public methods - Test status
     */
    public void updateTestStatus(final boolean testIsRunning) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (testIsRunning) {
                // Relies on activeInterface being non-null; it is set by updateActiveInterface,
                // which runs in onResume.
                ivActiveInterfaceIcon.setImageDrawable(getResources().getDrawable(activeInterface.getIconIdTestRunning(), null));
                pgTestRunning.setVisibility(View.VISIBLE);
                pgTestRunningAnimation.start();
            } else {
                ivActiveInterfaceIcon.setImageDrawable(getResources().getDrawable(activeInterface.getIconIdTestStopped(), null));
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so surrounding
                // views do not shift when a test starts or stops.
                pgTestRunning.setVisibility(View.INVISIBLE);
                pgTestRunningAnimation.end();
            }

        } else runOnUiThread(new Runnable() {
            public void run() {
                updateTestStatus(testIsRunning);
            }
        });
    }
}
