/*
 * Starts the app as its host would, with Robolectric standing in for the Android device: Bluetooth
 * on, coarse location granted, ScanActivity launched, one ZoneSafe controller stand-in nearby (LE,
 * or classic with -Dzonesafe.link=classic). Prints the rows the scan screen lists and writes a PNG
 * of the screen to target/scan-screen.png. Exits non-zero when the start fails.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.renvenia.zonesafele.R;
import com.renvenia.zonesafele.ScanActivity;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ScanStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getMessage());
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The start itself, run inside Robolectric's sandbox.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class ScanStart {

        @Test
        public void start() throws Exception {
            Application application = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

            ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();

            boolean classic = "classic".equals(System.getProperty("zonesafe.link"));
            ZoneSafeController controller = new ZoneSafeController("00:11:22:AA:BB:01", 10234,
                    classic ? BluetoothDevice.DEVICE_TYPE_CLASSIC : BluetoothDevice.DEVICE_TYPE_LE);
            try {
                controller.announce();
                // delivers the broadcast, then lets the list lay out and animate in
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

                View decor = activity.getWindow().getDecorView();
                if (decor.getWidth() == 0 || decor.getHeight() == 0) {
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
                    decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
                }

                RecyclerView list = (RecyclerView) activity.findViewById(R.id.le_devices_recycler_view);
                System.out.println("Scan screen (" + (classic ? "classic" : "LE") + " controller nearby):");
                int rows = 0;
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    TextView name = (TextView) row.findViewById(R.id.device_name);
                    TextView address = (TextView) row.findViewById(R.id.device_address);
                    TextView rssi = (TextView) row.findViewById(R.id.device_rssi);
                    if (name != null) {
                        System.out.println("  " + name.getText() + " | " + address.getText() + " | " + rssi.getText());
                        rows++;
                    }
                }
                if (rows == 0) {
                    System.out.println("  (no devices listed)");
                }

                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File file = new File("target", "scan-screen.png");
                file.getAbsoluteFile().getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                System.out.println("Screen: " + file.getAbsolutePath());

                Assert.assertTrue("the scan screen lists no ZoneSafe controller", rows > 0);
            } finally {
                controller.close();
            }
        }
    }
}
