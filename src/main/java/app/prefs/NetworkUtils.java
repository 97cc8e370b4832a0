/*
 * Network helpers: a routine that opens the most fitting settings screen and shows a toast when
 * the active network is neither WiFi nor cellular, connectivity and mobile-data checks, a
 * stream-to-string reader, and an SSLContext that trusts one CA certificate from the app assets.
 * From API 23 connection state comes from the active network's transports, and before that from
 * NetworkInfo. Methods that take no Context use the app-wide context from
 * ARLabsApp.getAppContext().
 */
package app.prefs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.selrovio.utils.ARLabsApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NetworkUtils {

    /**
     * The three ints are string resource ids for the toast: WiFi off, WiFi on but not connected,
     * and mobile data. Nothing happens when WiFi or cellular is already the active transport.
     */
    public static void showNetworkError(final Activity activity,
                                        int nTitleIdWiFiDisabled, int nTitleIdWiFiEnabled, int nTitleIdMobileDisabled) {
        //request wi-fi/data connection
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wi_man = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean bWiFiConnected;
        boolean bWiFiAvailable;

        boolean bDataConnected;
        boolean bDataAvailable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Available means the device could connect, whatever the active network: WiFi
            // hardware present, a SIM ready for mobile data.
            TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Neither check says whether the radio is switched on; bWiFiEnabled and bDataEnabled
            // below cover that.
            bWiFiAvailable = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
            bDataAvailable = telManager != null && telManager.getSimState() == TelephonyManager.SIM_STATE_READY;

            // Only the active network is inspected, so an Ethernet-only connection leaves both
            // flags false and the prompts below still run.
            android.net.Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);

                bWiFiConnected = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                bDataConnected = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            } else {
                bWiFiConnected = false;

                bDataConnected = false;
            }
        } else {
            // Before API 23 the per-type NetworkInfo gives both states, and mobile data counts as
            // available only when the SIM is also ready.
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            bWiFiConnected = wifiInfo.isConnected();
            bWiFiAvailable = wifiInfo.isAvailable();

            TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            NetworkInfo MobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            bDataConnected = MobileNetworkInfo != null && MobileNetworkInfo.isConnected();
            bDataAvailable =  MobileNetworkInfo != null && MobileNetworkInfo.isAvailable() && telManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        }

        boolean bWiFiEnabled = wi_man.isWifiEnabled();
        boolean bDataEnabled = isMobileDataEnabled();

        if (!bDataConnected && !bWiFiConnected) {
            // WiFi is offered first. With WiFi on, the settings screen opens only when the last
            // scan found at least one network; with WiFi off it always opens. After opening, the
            // method returns, so the mobile prompt is skipped.
            if (bWiFiAvailable && (!bWiFiEnabled || !bWiFiConnected)) {
                boolean bTryScanWiFi = true;
                if (bWiFiEnabled) {
                    bTryScanWiFi = !wi_man.getScanResults().isEmpty();
                }

                if (bTryScanWiFi) {
                    // If the WiFi settings action cannot be started, the general wireless settings
                    // screen is tried instead. The toast text is nTitleIdWiFiEnabled or
                    // nTitleIdWiFiDisabled, chosen by the current WiFi state.
                    if (!BatteryUtils.startActivityAction(activity, Settings.ACTION_WIFI_SETTINGS)) {
                        BatteryUtils.startActivityAction(activity, Settings.ACTION_WIRELESS_SETTINGS);
                    }

                    int messageId = bWiFiEnabled ? nTitleIdWiFiEnabled : nTitleIdWiFiDisabled;
                    Toast.makeText(activity, activity.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Reached when WiFi was not offered. With data off, the data usage screen opens
            // through an explicit Settings component name, falling back to wireless settings; with
            // data on but not connected, the roaming settings open instead.
            if (bDataAvailable && (!bDataEnabled || !bDataConnected)) {
                if (!bDataEnabled) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                    if (!BatteryUtils.startActivityIntent(activity, intent)) {
                        BatteryUtils.startActivityAction(activity, Settings.ACTION_WIRELESS_SETTINGS);
                    }
                } else {
                    if (!BatteryUtils.startActivityAction(activity, Settings.ACTION_DATA_ROAMING_SETTINGS)) {
                        BatteryUtils.startActivityAction(activity, Settings.ACTION_WIRELESS_SETTINGS);
                    }
                }

                Toast.makeText(activity, activity.getResources().getString(nTitleIdMobileDisabled), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes all bytes at once with the platform
     * default charset, so a multibyte character split across chunks is still decoded whole. The
     * stream is left open for the caller.
     */
    public static String readStream(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];

        int nLength = 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        while ((nLength = in.read(buffer)) != -1) {
            os.write(buffer, 0, nLength);
        }

        return new String(os.toByteArray());
    }

    public static boolean isMobileDataEnabled() {
        // Reads the global mobile_data setting. A missing value defaults to 1, so an unknown state
        // counts as enabled, and only the exact value 1 means on.
        return Settings.Global.getInt(ARLabsApp.getAppContext().getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * From API 23 the result is true only when the active network uses one of five transports:
     * WiFi, cellular, Ethernet, Bluetooth or VPN. Before that, the active NetworkInfo must report
     * connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) ARLabsApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
                return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            } else {
                return false;
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    /**
     * Builds a TLS context whose trust manager holds only the certificate read from the named
     * asset, so a server whose chain does not lead to that certificate is rejected. No key
     * managers are given, so no client certificate is offered. Returns null on any security or I/O
     * failure, including a missing asset.
     */
    public static SSLContext createSslContext(String cert_name) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(ARLabsApp.getAppContext().getAssets().open(cert_name));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty store; a KeyStore must be loaded before
            // setCertificateEntry can add the entry under alias ca.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            return context;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
