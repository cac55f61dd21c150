package com.teldavik.rw.rwtelephony;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.teldavik.rw.horseshoe.HorseshoeService;
import com.teldavik.rw.horseshoe.OutgoingCallReceiver;
import com.teldavik.rw.sms.MessagingService;
import com.teldavik.rw.stubs.CarrierAnalyticsProvider;
import com.teldavik.rw.stubs.CarrierSettingsProvider;

import org.robolectric.shadows.ShadowContentResolver;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The app as Robolectric starts it (Robolectric prefers this Test* class to the manifest's), on a
 * device where the carrier's main app (the stand-ins) is installed first: its settings document
 * points the SIP profile at 127.0.0.1:{@link #sipPort}, where a test or the start command runs
 * SIPp.
 */
public class TestRwTelephonyApplication extends RwTelephonyApplication {
    /**
     * The package that owns the providers, the bound services and the installed PackageInfo.
     */
    public static final String CARRIER = "com.teldavik.rw";
    public static final String PERMISSION = "com.teldavik.rw.RW_APP_PERMISSION";

    /**
     * The local UDP port that the settings document points the SIP proxy at, and that SIPp is
     * expected to listen on.
     */
    public int sipPort;
    public CarrierSettingsProvider settings;
    public CarrierAnalyticsProvider analytics;

    @Override
    public void onCreate() {
        // Binding port 0 lets the OS choose a free port. Try-with-resources then closes the
        // socket, so SIPp can bind the same port later.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            sipPort = s.getLocalPort();
        } catch (Exception e) {
            // Without a port the settings document can't be built, so app creation fails instead.
            throw new IllegalStateException(e);
        }
        settings = provider(new CarrierSettingsProvider(), CarrierSettingsProvider.AUTHORITY);
        analytics = provider(new CarrierAnalyticsProvider(), CarrierAnalyticsProvider.AUTHORITY);
        ContentValues doc = new ContentValues();
        doc.put(CarrierSettingsProvider.COLUMN, "{\"domain\":\"rw.test\",\"username\":\"alice\","
                + "\"password\":\"s3cret\",\"outbound_proxy\":\"127.0.0.1\",\"sip_proxy_port\":"
                + sipPort + ",\"phonebooth_number\":\"5550100\",\"voicemail_access_number\":\"5550199\"}");
        settings.insert(CarrierSettingsProvider.SETTINGS_URI, doc);

        PackageInfo carrier = new PackageInfo();
        carrier.packageName = CARRIER;
        carrier.versionName = "2.1.0.0";
        shadowOf(getPackageManager()).installPackage(carrier);
        // The app is granted the carrier permission that the outgoing-call receiver below requires
        // of senders.
        shadowOf(this).grantPermissions(PERMISSION);
        // Each bindService for an explicit intent to the carrier's class gets the matching binder,
        // created in this process.
        bind("com.teldavik.rw.horseshoe.HorseshoeService", HorseshoeService.binder(this));
        bind("com.teldavik.rw.sms.MessagingService", new MessagingService().onBind(null));
        // PERMISSION is the broadcast permission, so only senders that hold it reach the receiver.
        registerReceiver(new OutgoingCallReceiver(),
                new IntentFilter("com.teldavik.rw.NEW_SYSTEM_OUTGOING_CALL"), PERMISSION, null);
        // super.onCreate is called last, so the app's own startup sees the providers, package,
        // permission and bindings.
        super.onCreate();
    }

    /**
     * Attaches a ProviderInfo with the authority and the carrier package, then registers the
     * provider with Robolectric's resolver. After that, content URIs under that authority reach
     * this instance, and the same instance is returned for direct use.
     */
    private <P extends ContentProvider> P provider(P provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = CARRIER;
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /**
     * The intent names the carrier package and class. The ComponentName is what onServiceConnected
     * receives, and the binder is what the caller gets.
     */
    private void bind(String className, android.os.IBinder binder) {
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(CARRIER, className), new ComponentName(CARRIER, className), binder);
    }
}
