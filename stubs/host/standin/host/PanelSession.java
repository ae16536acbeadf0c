// Stand-in host that runs the app under Robolectric: plays panel steps and shows each screen's texts and a PNG.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import com.brarorex.ricoh.ssdk.RicohApplication;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.framework.cis.CisAccessor;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReason;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * Usage: PanelSession [steps-file [out-folder]]. Robolectric creates the manifest's application
 * (as {@link Panel}); this class then launches the activities and services the app starts, lets the main
 * looper run in step with real time, and plays the steps, one a line:
 * {@code tap <id-name or text>}, {@code type <id-name or hint> <text>}, {@code done <id-name or hint>},
 * {@code back}, {@code card <card ID in hex digits>} (MF mode sends the card number as those digits),
 * {@code app}, {@code wait <seconds>}, device steps, {@code # comment} (the README's step table).
 * After the first screen and after each step, once the screen has settled, it prints the screen's
 * texts and writes out-folder/NN.png. The device's switches come from the system property
 * {@code standin.device}: a comma-separated list of no-hdd, refuses-login and holds-login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = PanelSession.Panel.class, qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelSession {

    private static final long TICK_MILLIS = 50;
    /**
     * A screen whose texts have not changed for this long, while no background task ran, has
     * settled. It is longer than the splash screen's one-second check.
     */
    private static final long QUIET_MILLIS = 1_500;
    /** A screen unchanged for this long counts as settled even while a background task keeps running. */
    private static final long STILL_MILLIS = 10_000;
    private static final long MAX_SETTLE_MILLIS = 60_000;
    /** A screen shown for this long while settling is printed too (the splash screen, for one). */
    private static final long SHOWN_MILLIS = 500;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application application;
    private File out;
    private int shot;
    private int toasts;
    /** The screen the last step settled on, with its figures left out. */
    private String settled;
    /** The device's home screen (or another outside the app) covers the app's activities. */
    private boolean background;

    /** The manifest's application on a panel whose device, with the switches asked for, is up before the app starts. */
    public static class Panel extends RicohApplication {
        @Override
        public void onCreate() {
            List<String> switches = Arrays.asList(System.getProperty("standin.device", "").split(","));
            SdkService.Device device = new SdkService.Device();
            device.hddInstalled = !switches.contains("no-hdd");
            device.refusesLogin = switches.contains("refuses-login");
            device.holdsLogin = switches.contains("holds-login");
            SdkService.start(this, device);
            super.onCreate();
        }
    }

    public static void main(String[] args) {
        System.setProperty("standin.host.steps", args.length > 0 ? args[0] : "");
        System.setProperty("standin.host.out", args.length > 1 ? args[1] : "out");
        Result result = JUnitCore.runClasses(PanelSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Frames come at the frame delay as the clock moves on, so a spinner that never stops
        // cannot keep the looper busy at one instant.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(TICK_MILLIS));
        application = RuntimeEnvironment.getApplication();
        out = new File(System.getProperty("standin.host.out", "out"));
        out.mkdirs();
        settle("start", 0);
        String steps = System.getProperty("standin.host.steps", "");
        if (steps.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(steps))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "tap":
                    tap(find(view -> arg.equals(idName(view)) || arg.equalsIgnoreCase(text(view)), arg));
                    break;
                case "type": // into the field with this id name or hint
                    TextView field = field(arg);
                    field.requestFocus();
                    field.setText(arg.substring(fieldName(field, arg).length()).trim());
                    break;
                case "done": // the keyboard's Done key on the field; a search field gets Enter, on which searches start
                    TextView done = field(arg);
                    done.requestFocus();
                    if ((done.getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH) {
                        // The key's down only: its up would start the phone-book search again.
                        done.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    } else {
                        done.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                    break;
                case "back":
                    View top = windows().get(windows().size() - 1);
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "card":
                    swipeCard(arg);
                    break;
                case "device-login": // USER [admin]
                    // The device's own login screen covers the app while the user logs in.
                    if (!background) {
                        top().pause().stop();
                    }
                    SdkService.loginOnPanel(application, arg.split("\\s+")[0], arg.endsWith(" admin"));
                    shadowOf(Looper.getMainLooper()).idle();
                    if (!background) {
                        top().restart().resume();
                    }
                    break;
                case "app": // the user opens the app again from the device's home screen
                    if (background) {
                        background = false;
                        top().restart().resume();
                    }
                    break;
                case "wait": // SECONDS with no input
                    settle(line, Long.parseLong(arg) * 1000);
                    continue;
                case "device-logout":
                    SdkService.logoutOnPanel(application);
                    break;
                case "auth-button": // logout or login
                    SdkService.pressAuthButton(application, arg);
                    break;
                case "panel": // 0 on, 1 display off, 2 asleep
                    SdkService.changePanelState(application, Integer.parseInt(arg));
                    break;
                case "power-mode":
                    SdkService.changePowerMode(application, Integer.parseInt(arg));
                    break;
                case "system-reset":
                    SdkService.resetSystem(application);
                    break;
                case "network-job": // print or other (fax), then a request id
                    String[] job = arg.split("\\s+");
                    SdkService.requestExternalAuth(application, job[1], job[0], "network", "", "");
                    break;
                case "use": // copy, scan, print or fax, then PAGES [PAPER-SIZE e.g. iso_a4] [duplex] [color]
                    List<String> use = Arrays.asList(arg.split("\\s+"));
                    SdkService.reportUse(application, Arrays.asList("copy", "scan", "print", "fax").indexOf(use.get(0)),
                            Integer.parseInt(use.get(1)), use.size() > 2 ? use.get(2) : "iso_a4", use.contains("duplex"),
                            use.contains("color"));
                    break;
                case "originals": // PAGES placed on the scanner [SCANNER_JAM, MEMORY_OVER or CANNOT_DETECT_ORIGINAL_SIZE]
                    String[] originals = arg.split("\\s+");
                    ScanService.getService().placeOriginals(Integer.parseInt(originals[0]),
                            originals.length > 1 ? ScanJobStateReason.valueOf(originals[1]) : null);
                    break;
                case "permissions-request":
                    SdkService.requestPermissions(application);
                    break;
                case "panel-boot":
                    SdkService.bootPanel(application);
                    break;
                case "remote-config": // HOST PORT NAME [FINGERPRINT]
                    String[] remote = arg.split("\\s+");
                    SdkService.changeRemoteConfig(application, remote[0], Integer.parseInt(remote[1]), remote[2],
                            remote.length > 3 ? remote[3] : null);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            settle(line, 0);
        }
    }

    /** The card reader reads a card whose ID is these hex digits. */
    private void swipeCard(String cardId) {
        CisAccessor.attachCard(application, HexFormat.of().parseHex(cardId), "card-reader");
    }

    /**
     * Runs the main looper in step with real time, launching what the app starts, for at least
     * minMillis and until the screen has settled; prints each screen that stays up on the way, and
     * the settled one. Screens that differ only in their figures (a countdown) count as the same.
     */
    private void settle(String step, long minMillis) throws Exception {
        // Times are on the looper's clock, which delayed posts follow and which never runs ahead of
        // real time.
        long start = SystemClock.uptimeMillis();
        String screen = null;
        String printedHere = null;
        // A wait prints the screen it starts on only at its end.
        String waitedOn = minMillis > 0 ? settled : null;
        long screenSince = start;
        long idleSince = start;
        while (true) {
            Thread.sleep(TICK_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MILLIS));
            launchStarted();
            String shown = describe().replaceAll("\\d+", "#");
            long now = SystemClock.uptimeMillis();
            if (backgroundBusy()) {
                idleSince = now;
            }
            if (!shown.equals(screen)) {
                screen = shown;
                screenSince = now;
                continue;
            }
            long quiet = now - screenSince;
            boolean still = now - Math.max(screenSince, idleSince) >= QUIET_MILLIS || quiet >= STILL_MILLIS;
            if (now - start >= minMillis && (still || now - start >= minMillis + MAX_SETTLE_MILLIS)) {
                if (!screen.equals(printedHere)) {
                    print(step, describe());
                }
                settled = screen;
                return;
            }
            if (quiet >= SHOWN_MILLIS && !screen.equals(printedHere) && !screen.equals(waitedOn)) {
                print(step, describe());
                printedHere = screen;
            }
        }
    }

    private static boolean backgroundBusy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Creates the activities and services the app has started, and ends the finished ones. */
    private void launchStarted() throws Exception {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = componentClass(intent);
            if (type == null) {
                // The device's home screen: the app goes to the background.
                System.out.println("(started outside the app: " + intent + ")");
                if (!background && !activities.isEmpty()) {
                    top().pause().stop();
                }
                background = true;
                continue;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !activities.isEmpty()) {
                // The task's activities end before the new one starts.
                if (!background) {
                    top().pause().stop();
                }
                while (!activities.isEmpty()) {
                    activities.remove(activities.size() - 1).destroy();
                }
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !activities.isEmpty()
                    && type.isInstance(top().get())) {
                // The top activity takes the intent and comes to the front.
                (background ? top().restart() : top().pause()).newIntent(intent).resume();
                background = false;
                continue;
            }
            // Below the new one, an activity that was not in the background pauses.
            ActivityController<? extends Activity> below = activities.isEmpty() || background ? null : top();
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).create();
            // An activity that finishes in onCreate is destroyed without being started, as on a device.
            if (started.get().isFinishing()) {
                started.destroy();
                if (below != null) {
                    below.resume();
                }
                continue;
            }
            activities.add(started.start().postCreate(null).resume().visible());
            background = false;
            if (below != null) {
                below.stop();
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                activities.remove(i);
                // Those below the top were stopped when the next one started, and so was the top in the background.
                if (i == activities.size() && !background) {
                    controller.pause();
                    if (!activities.isEmpty()) {
                        top().restart().resume();
                    }
                    controller.stop();
                }
                controller.destroy();
            }
        }
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> type = componentClass(intent);
            if (type != null) {
                ServiceController<? extends Service> service = services.get(type.getName());
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type.getName(), service);
                }
                service.withIntent(intent).startCommand(0, 0);
            }
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service =
                    intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> componentClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName(), true,
                    application.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    /**
     * The top activity's window, then the app's other windows (dialogs, overlays) over it; in the
     * background, over the device's home screen, only its system windows (overlays).
     */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (activities.isEmpty()) {
            return windows;
        }
        if (!background) {
            windows.add(top().get().getWindow().getDecorView());
        }
        List<View> decors = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : activities) {
            decors.add(controller.get().getWindow().getDecorView());
        }
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.isShown() && !decors.contains(view) && (!background || ((WindowManager.LayoutParams)
                    view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW)) {
                windows.add(view);
            }
        }
        return windows;
    }

    private String describe() {
        StringBuilder text = new StringBuilder();
        if (!activities.isEmpty()) {
            text.append("[").append(background ? "device's home screen" : top().get().getClass().getSimpleName()).append("]\n");
        }
        for (View window : windows()) {
            texts(window, text);
        }
        return text.toString();
    }

    private void texts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            TextView field = (TextView) view;
            boolean empty = field.getText().length() == 0;
            text.append(idName(view).isEmpty() ? field.getHint() : idName(view)).append(": ")
                    .append(empty ? "(" + field.getHint() + ")" : field.getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView label = (TextView) view;
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            boolean button = view.isClickable() && mark.isEmpty();
            text.append(button ? "[" : "").append(mark).append(label.getText()).append(button ? "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), text);
            }
        }
    }

    private void print(String step, String screen) throws IOException {
        String name = String.format("%02d.png", shot++);
        System.out.println("=== " + name + " after: " + step);
        System.out.print(screen);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        System.out.flush();
        List<View> windows = windows();
        if (windows.isEmpty() || windows.get(0).getWidth() == 0) {
            return;
        }
        View screenView = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screenRect = new Rect(0, 0, screenView.getWidth(), screenView.getHeight());
        for (View window : windows) {
            int save = canvas.save();
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams && window != screenView) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                Rect place = new Rect();
                Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), screenRect, params.x, params.y, place);
                canvas.translate(place.left, place.top);
            }
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    /** The shown view that passes the test: in the topmost window first, and there the one in front. */
    private View find(Predicate<View> test, String key) {
        List<View> windows = windows();
        Collections.reverse(windows);
        for (View window : windows) {
            View found = find(window, test);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view shown with id, text or hint: " + key);
    }

    private View find(View view, Predicate<View> test) {
        if (!view.isShown()) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Later children are drawn over earlier ones.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return text == null ? null : text.toString().trim();
    }

    /** The shown field whose id name or hint (a text-input layout's label) the words start with. */
    private TextView field(String words) {
        return (TextView) find(view -> view instanceof EditText && fieldName((TextView) view, words) != null, words);
    }

    private static String fieldName(TextView field, String words) {
        for (String name : Arrays.asList(idName(field), String.valueOf(field.getHint()))) {
            if (!name.isEmpty() && words.regionMatches(true, 0, name, 0, name.length())
                    && (words.length() == name.length() || words.charAt(name.length()) == ' ')) {
                return name;
            }
        }
        return null;
    }

    private static String idName(View view) {
        // Generated ids (View.generateViewId) have no package byte and no name.
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** A finger down and up at the middle of the view, sent to its window. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
