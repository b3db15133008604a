/*
 * Checks the main screen's interface panel, its RS toggle and its address field. The default
 * Robolectric network gives the mobile-data description with the test-stopped icon. Replacing the
 * network's capabilities and sending a connectivity broadcast moves the screen to Wi-Fi, and the
 * test polls with waitFor until that shows. The address field is driven through the Done editor
 * action, and each outcome is read back from the screen and the saved preferences.
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    static int iconOf(EndpointActivity main) {
        // Resource ids are compared instead of drawables: the shadow remembers which resource each
        // drawable was created from.
        return shadowOf(((ImageView) main.findViewById(R.id.active_network_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void activeInterfaceIsShownAndFollowsConnectivityBroadcasts() throws Exception {
        EndpointActivity main = launchMain();
        TextView address = main.findViewById(R.id.active_interface_ip_address);
        TextView description = main.findViewById(R.id.active_interface_description);
        // The shown address is this machine's own IPv4 address, since java.net.NetworkInterface
        // reports the host's interfaces.
        assertEquals(thisMachineIPv4(), address.getText().toString());
        assertEquals(app.getString(R.string.interface_mobile_data), description.getText().toString());
        assertEquals(R.drawable.ic_mobile_data_test_stopped, iconOf(main));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities of the current active network are replaced; the legacy
        // CONNECTIVITY_ACTION broadcast below then announces the change.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polling is needed because the new description appears only after the broadcast has been
        // handled.
        waitFor(() -> app.getString(R.string.interface_wifi).equals(description.getText().toString()));
        assertEquals(R.drawable.ic_wifi_test_stopped, iconOf(main));
        assertEquals(View.VISIBLE, address.getVisibility());
    }

    @Test
    public void registerToRsToggleShowsTheAddressRowSavesAndReportsTheStatus() {
        EndpointActivity main = launchMain();
        View addressRow = main.findViewById(R.id.rs_enabled_layout);
        TextView status = main.findViewById(R.id.lb_rs_connection_status);
        // Registration starts off, so the address row stays hidden until the toggle is pressed.
        assertEquals(View.GONE, addressRow.getVisibility());

        main.findViewById(R.id.btn_register_to_rs).performClick();
        assertEquals(View.VISIBLE, addressRow.getVisibility());
        assertTrue(savedModel().getBoolean("registerToRs", false));
        // Right after the toggle is turned on, the status reads connecting and the progress bar
        // shows.
        assertEquals(app.getString(R.string.connecting_to_rs_status), status.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rs_connecting_progress_bar).getVisibility());

        main.findViewById(R.id.btn_register_to_rs).performClick();
        assertEquals(View.GONE, addressRow.getVisibility());
        assertFalse(savedModel().getBoolean("registerToRs", true));
        assertEquals(app.getString(R.string.disconnected_from_rs_status), status.getText().toString());
    }

    @Test
    public void rsAddressDoneSavesAValidAddressAndClearsAnUnknownOrLoopbackOne() throws Exception {
        EndpointActivity main = launchMain();
        EditText field = main.findViewById(R.id.edit_text_rs_address);

        field.setText(thisMachineIPv4());
        // onEditorAction with IME_ACTION_DONE takes the same path as the keyboard's Done key.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(thisMachineIPv4(), savedModel().getString("rsAddress", null));

        field.setText("no-such-host.invalid");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The message is the resource text followed by the host in quotes and a period; both the
        // field and the saved address end up empty.
        assertNotNull(withText(main, app.getString(R.string.rs_address_unknown_hostname_error) + " 'no-such-host.invalid'."));
        assertEquals("", field.getText().toString());
        assertEquals("", savedModel().getString("rsAddress", null));

        field.setText("127.0.0.1");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(withText(main, app.getString(R.string.rs_address_loopback_error)));
        assertEquals("", field.getText().toString());
    }
}
