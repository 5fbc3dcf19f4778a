/*
 * STAND-IN for the phone's part, with Robolectric as the host program: it does what Android and
 * the user's phone do around the app. setUp gives a fresh app process on a phone with location
 * granted and on and Bluetooth LE turned on, registers the real UartService for bindService (the
 * host's part of binding) and starts the two other stand-ins, the controller and the portal.
 * launch and run then play the activity manager: they start each activity the app starts, pause
 * and stop the one below, close the ones the app finishes and hand results back, while the main
 * looper's clock runs and the controller answers the app's scans.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.dalvomex.wisablueflushapp.Communication.UartService;
import com.dalvomex.wisablueflushapp.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class Phone {
    /** The app's singletons, cleared so that each run starts as a fresh process. */
    static final String[][] SINGLETONS = {
            {"com.dalvomex.wisablueflushapp.Communication.BlueFlush", "instance"},
            {"com.dalvomex.wisablueflushapp.Communication.CommunicationHandler", "instance"},
            {"com.dalvomex.wisablueflushapp.Communication.Server.RetrofitClient", "portalAPI"},
            {"com.dalvomex.wisablueflushapp.Database.DatabaseHelper", "instance"},
            {"com.dalvomex.wisablueflushapp.util.DataStorage", "instance"},
            {"com.dalvomex.wisablueflushapp.util.FirmwareFeedbackManager", "instance"},
            {"com.dalvomex.wisablueflushapp.util.FirmwareManager", "instance"}};

    public static Application app;
    public static BluetoothAdapter adapter;
    public static Controller controller;
    public static Portal portal;
    /** The task's activities, the top one last; all but the top one are stopped. */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Each activity the app started, in order. */
    public static final List<Activity> shown = new ArrayList<>();
    /** Each intent the app started an activity with, its own or another app's, in order. */
    public static final List<Intent> started = new ArrayList<>();
    /** The resumed and the stopped activities of the stack. */
    private static final Set<Activity> resumed = new HashSet<>(), stopped = new HashSet<>();
    /** Activities that called finishAffinity: they and every activity below them close. */
    private static final Set<Activity> affinityFinished = new HashSet<>();

    /** Clears what a process of the app keeps, as a new process on the phone starts without it. */
    public static void freshProcess() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Locale.setDefault(Locale.ENGLISH);
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowLog.setCaptureLogsEnabled(false);
    }

    public static void setUp(File portalFolder) throws Exception {
        freshProcess();
        stack.clear();
        shown.clear();
        started.clear();
        resumed.clear();
        stopped.clear();
        affinityFinished.clear();
        app = RuntimeEnvironment.getApplication();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        UartService uartService = Robolectric.buildService(UartService.class).create().get();
        Intent bind = new Intent(app, UartService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, UartService.class), uartService.onBind(bind));

        controller = new Controller(adapter, app.getString(R.string.bluetooth_device_name));
        portal = new Portal(portalFolder);
        portal.start(Integer.parseInt(app.getString(R.string.portal_base_url).replaceAll(".*:(\\d+)/?$", "$1")));
    }

    public static void tearDown() {
        if (portal != null) {
            portal.stop();
        }
        clearTask();
    }

    private static void clearTask() {
        while (!stack.isEmpty()) {
            close(stack.size() - 1, false);
        }
    }

    /** Stores the language a user picked on an earlier run. */
    public static void storeLanguage(String language) {
        app.getSharedPreferences("Settings_app", Context.MODE_PRIVATE).edit().putString("Language", language).commit();
    }

    /** Starts the app from the launcher. */
    public static Activity start() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts one activity on top of the task, as the activity manager does. */
    public static Activity launch(Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            clearTask();
            below = null;
        } else if (below != null) {
            pause(below);
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(controller);
        shown.add(controller.get());
        controller.setup();
        resumed.add(controller.get());
        if (below != null) {
            stop(below);
        }
        return controller.get();
    }

    /** The user leaves the app for another one and comes back to it. */
    public static void leaveAndReturn() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        stop(top);
        restart(top);
        run(0);
    }

    /**
     * Lets the phone run for the given time: the main looper's clock goes on in steps, background
     * threads get real time, the controller answers scans, and the activities the app starts or
     * finishes are started or closed.
     */
    public static Activity run(long millis) {
        long stepMillis = millis > 5000 ? 500 : 50;
        for (long t = 0; t <= millis; t += stepMillis) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
        step();
        return top();
    }

    private static void step() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = controller.advertise(adapter);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next);
                changed = true;
            }
            boolean affinity = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                affinity |= affinityFinished.remove(activity);
                if (affinity || activity.isFinishing()) {
                    close(i, !affinity);
                    changed = true;
                }
            }
            if (changed) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Told by TaskShadow: the activity finished itself and every activity below it in the task. */
    static void finishAffinity(Activity activity) {
        affinityFinished.add(activity);
    }

    /**
     * Closes one activity; when it was on top and handBack is set, the one below gets its result
     * and resumes, unless it finishes too or an activity the app just started goes on top.
     */
    private static void close(int index, boolean handBack) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        boolean wasTop = handBack && index == stack.size();
        stop(controller);
        controller.destroy();
        if (wasTop && !stack.isEmpty()) {
            Activity finished = controller.get();
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            try {
                shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with startActivity: no result to hand back
            }
            if (!below.get().isFinishing() && shadowOf(app).peekNextStartedActivity() == null) {
                restart(below);
            }
        }
    }

    private static void restart(ActivityController<? extends Activity> controller) {
        controller.restart().resume();
        stopped.remove(controller.get());
        resumed.add(controller.get());
    }

    private static void pause(ActivityController<? extends Activity> controller) {
        if (resumed.remove(controller.get())) {
            controller.pause();
        }
    }

    private static void stop(ActivityController<? extends Activity> controller) {
        pause(controller);
        if (stopped.add(controller.get())) {
            controller.stop();
        }
    }
}
