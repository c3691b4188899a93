// The start command (see README): starts the stub server and the app under Robolectric, which
// stands in for a device, from the launcher activity in the manifest, walks the first-run guide
// into the main screen, and saves a PNG of the screen it reaches (target/screen.png).

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        System.out.println("stub server on 127.0.0.1:" + server.port() + " (the app reaches it as its HTTP proxy)");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(launch);
        System.out.println("launched " + screen.getClass().getSimpleName());
        // the splash fades in for 2 s; on the first run it then shows its guide
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            ViewPager guide = find(screen.getWindow().getDecorView(), ViewPager.class);
            for (int page = 1; guide != null && page < guide.getAdapter().getCount(); page++) {
                guide.setCurrentItem(page);
                idle(300);
            }
            View go = screen.findViewById(screen.getResources().getIdentifier("out_splash", "id", app.getPackageName()));
            go.performClick();
            next = shadowOf(screen).getNextStartedActivity();
        }
        screen = start(next);
        System.out.println("moved on to " + screen.getClass().getSimpleName());
        idle(Long.getLong("wait", 4000));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        save(screen, png);
        System.out.println("screen saved to " + png.getAbsolutePath());
        server.stop();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Lets replies from the server and image loads arrive for a while. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static <V> V find(View v, Class<V> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
