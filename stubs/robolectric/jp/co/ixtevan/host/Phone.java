/*
 * Stand-in for the phone that hosts the app (Android's activity manager, touch screen, camera,
 * network, telephony and the user's browser), on Robolectric. It starts the launcher activity
 * from the manifest, keeps the back stack of the activities the app starts, runs the main looper
 * so that delayed work happens, and carries out one command at a time as a user or the far side
 * would. It supplies no screen, layout or class of the app's own.
 */
package jp.co.ixtevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.call.CallDispatcher;
import app.call.CallSession;
import app.call.notify.IncomingCallNotifier;
import app.media.call.MediaCallSession;
import app.prefs.AppPrefs;
import call.dispatch.TimerRegistry;
import jp.co.ixtevan.aiacclibjni.AiacclibModule;
import jp.co.ixtevan.ixgsystem.RecordingRepository;
import jp.co.ixtevan.ixgsystem.UnitManager;
import jp.co.ixtevan.middle.videounit.VideoModule;
import jp.co.ixtevan.stubs.FarSide;
import jp.co.ixtevan.util.CryptoHelper;
import jp.co.ixtevan.util.VibratorHelper;

public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final PrintStream out;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private String lastToast;
    /** What the app handed to another app (browser, system settings). */
    public final List<Intent> external = new ArrayList<>();

    public Phone(PrintStream out) {
        this.out = out;
        // 電話機のストレージは使える状態
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FarSide.install();
        freshInstall();
    }

    /**
     * A new install: each test has a new Application with empty data, but the JVM keeps the app's
     * static fields, so those still bound to the previous install's data are bound anew.
     */
    private void freshInstall() {
        // Unlike a new Android process, which starts every static field afresh, the JVM keeps the
        // app's statics between tests; only the fields reset below are bound anew, and any other
        // static keeps the previous install's value.
        try {
            Field prefs = AppPrefs.class.getDeclaredField("sharedPreferences");
            prefs.setAccessible(true);
            prefs.set(null, app.getSharedPreferences("Ixgsystem", Context.MODE_PRIVATE));
            Field key = CryptoHelper.class.getDeclaredField("secretKey");
            key.setAccessible(true);
            key.set(null, null);
            // 録画・履歴の一覧は前のインストールのものを覚えている
            Field records = RecordingRepository.class.getDeclaredField("instance");
            records.setAccessible(true);
            records.set(null, null);
            // 通話の振り分けは前のアプリに接続状態の受信を登録している: 最初の通話で作り直させる
            Field calls = CallDispatcher.class.getDeclaredField("instance");
            calls.setAccessible(true);
            endTimers((CallDispatcher) calls.get(null));
            calls.set(null, null);
            AiacclibModule.getInstance().setDispatcher(null);
            // 映像・音声のモジュールも前のプロセスの通話のもの: 止めて作り直させる
            VideoModule.getInstance().videoModuleStop(true);
            Field media = VideoModule.class.getDeclaredField("instance");
            media.setAccessible(true);
            media.set(null, null);
            // アプリ内の放送は前のアプリの画面の受信者を覚えている: 新しいアプリが起動時に登録した分だけで作り直す
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            IncomingCallNotifier.start();
            // 着信の振動中という覚えも前のプロセスのもの
            Field vibrating = VibratorHelper.class.getDeclaredField("vibrating");
            vibrating.setAccessible(true);
            vibrating.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        UnitManager.getInstance().setToken("");
        UnitManager.getInstance().setItems(new LinkedHashMap<>());
    }

    /**
     * The previous process's calls die with it: their reply waits, talk timers and media receive
     * checks do not fire in this one.
     */
    @SuppressWarnings("unchecked")
    private static void endTimers(CallDispatcher old) throws ReflectiveOperationException {
        if (old == null) {
            return;
        }
        Field held = CallDispatcher.class.getDeclaredField("calls");
        held.setAccessible(true);
        Field waits = CallSession.class.getDeclaredField("responseWaiter");
        waits.setAccessible(true);
        Method talk = CallSession.class.getDeclaredMethod("cancelTalkTimer");
        talk.setAccessible(true);
        Method check = MediaCallSession.class.getDeclaredMethod("stopRtcpCheck");
        check.setAccessible(true);
        for (CallSession call : ((Map<String, CallSession>) held.get(old)).values()) {
            ((TimerRegistry) waits.get(call)).cancelAll();
            talk.invoke(call);
            if (call instanceof MediaCallSession) {
                check.invoke(call);
            }
        }
    }

    /** Starts the launcher activity as the home screen does. */
    public Phone start() {
        return launch(null);
    }

    /** Starts the launcher activity, with the extras a notification tap carries. */
    public Phone launch(Intent extras) {
        PackageManager pm = app.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            intent.setComponent(new ComponentName(app, pm.resolveActivity(intent, 0).activityInfo.name));
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        open(intent);
        settle(200);
        return this;
    }

    /** A new install taken through the first run to the main menu, as examples/first-run.txt does. */
    public Phone register() throws Exception {
        start();
        for (String step : new String[] {"wait 1000", "tap English", "tap OK", "tap agreebutton",
                "tap registrationButton", "allow", "scan " + FarSide.state().roomCode, "tap Phone 1",
                "tap registrationButton", "tap OK", "wait 1000", "consent agree", "tap OK", "allow",
                "tap OK", "allow", "tap Cancel"}) {
            await(step);
            run(step);
        }
        // 重なって残った「他のアプリの上に表示」の確認も閉じる
        settle(500);
        if (ready("tap dialog_check")) {
            run("tap Cancel");
        }
        return this;
    }

    /** 人と同じく画面が出るまで待つ（サーバーの応答は別スレッドで実時間がかかる）: 実時間で最大10秒 */
    private void await(String step) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!ready(step) && System.nanoTime() < end) {
            settle(50);
        }
    }

    /** The button, the permission request or the web page the step needs is shown. */
    private boolean ready(String step) {
        if (step.startsWith("tap ")) {
            try {
                find(step.substring(4));
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        if (step.equals("allow")) {
            ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
            return r != null && r != answeredRequest;
        }
        if (step.startsWith("consent")) {
            for (View root : roots()) {
                if (firstWebView(root) != null) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** Lets the app run until done holds, at most 10 s of real time, as a user waits for a screen. */
    public void until(String what, BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("no " + what + "\n" + screen());
            }
            settle(100);
        }
    }

    /** The screen on top is of that class. */
    public boolean on(Class<?> screen) {
        return top() != null && top().getClass() == screen;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for ms of app time, letting the app's other threads work too. */
    public void settle(long ms) {
        long done = 0;
        do {
            // The main looper runs ahead of the wall clock here: each step of up to 100 ms of app
            // time gets only 15 ms of real sleep, so the app's other threads see far less time
            // pass than its main thread, where a phone keeps both clocks together.
            long step = Math.min(100, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(step, 0)));
            pump();
            try {
                Thread.sleep(step > 0 ? 15 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            done += Math.max(step, 1);
        } while (done < ms);
    }

    /** Carries out one script command and returns what the screen shows afterwards. */
    public String run(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        String arg = line.trim().contains(" ") ? line.trim().substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "tap": tap(arg); break;
            case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
            case "drag": drag(arg); break;
            case "check": check(arg); break;
            case "back": back(); break;
            case "menu": menu(arg); break;
            case "wait": settle(Long.parseLong(arg)); return screen();
            case "allow": answerPermission(true); break;
            case "deny": answerPermission(false); break;
            case "rotate": rotate(); break;
            case "scan": scan(arg); break;
            case "ring": FarSide.ring(Integer.parseInt(arg)); break;
            case "cancel": FarSide.cancel(); break;
            case "hangup": FarSide.hangup(); break;
            case "transfer": FarSide.transfer(); break;
            case "unregister": FarSide.unregister(); break;
            case "network": network("up".equals(arg)); break;
            case "phonecall": phoneCall(arg); break;
            case "background": background(); break;
            case "foreground": foreground(); break;
            case "push": launch(new Intent().putExtra("pushURL", arg)); break;
            case "consent": consent("agree".equals(arg)); break;
            case "shot": shot(arg); break;
            case "storage": storage("full".equals(arg)); break;
            default: throw new IllegalArgumentException("unknown command: " + line);
        }
        settle(600);
        return screen();
    }

    // ---- activities -------------------------------------------------------------------

    private void pump() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                changed = true;
                continue;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() || a.isDestroyed()) {
                    close(i);
                    changed = true;
                    break;
                }
            }
        }
    }

    private void open(Intent intent) {
        ComponentName cn = intent.getComponent();
        // Android answers a permission request with the system's permission screen; here it opens
        // nothing and stays pending until an allow or deny command answers it.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return;
        }
        // An intent with no explicit component is not resolved against the manifest, as Android
        // would do, so an implicit intent that one of the app's own activities handles is recorded
        // as leaving the app instead of opening it.
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            out.println("  [opens outside the app] " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        Class<? extends Activity> cls;
        int launchMode;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            launchMode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        }
        // Only singleTop, by flag or launch mode, is honoured: singleTask and singleInstance
        // activities, and flags such as FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_REORDER_TO_FRONT,
        // get a new instance pushed on the one stack, where Android would reuse an existing
        // instance or start another task.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                while (stack.size() > found + 1) {
                    destroy(stack.remove(stack.size() - 1));
                }
                if (!singleTop) {
                    destroy(stack.remove(found));
                }
            }
        }
        Activity top = top();
        if (top != null && top.getClass() == cls && singleTop) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            if (c.get().isFinishing()) {
                destroy(stack.remove(stack.size() - 1));
            } else {
                c.newIntent(intent);
                c.resume();
                return;
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        showTask(cn);
        c.setup();
        if (below != null && !below.get().isDestroyed()) {
            below.stop();
        }
    }

    private void close(int index) {
        boolean wasTop = index == stack.size() - 1;
        ActivityController<? extends Activity> gone = stack.remove(index);
        showTask(top() == null ? null : top().getComponentName());
        destroy(gone);
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            if (!c.get().isFinishing()) {
                c.restart().resume();
            }
        }
    }

    /** The task list the system keeps: its top activity, as ActivityManager.getAppTasks() gives it. */
    private void showTask(ComponentName top) {
        // Android can keep several tasks with full task info; here there is always one task, and
        // its info holds only the top activity, so fields such as baseActivity stay at their
        // defaults.
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = top;
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        // 一番下の画面だけがタスクのルート（Robolectric の既定ではどの画面もルート）
        for (int i = 0; i < stack.size(); i++) {
            shadowOf(stack.get(i).get()).setIsTaskRoot(i == 0);
        }
    }

    private void destroy(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        if (a.isDestroyed()) {
            return;
        }
        try {
            c.pause();
        } catch (RuntimeException ignored) {
            // 既に停止中
        }
        try {
            c.stop();
        } catch (RuntimeException ignored) {
            // 既に停止中
        }
        c.destroy();
    }

    // ---- input --------------------------------------------------------------------------

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog d : dialogs()) {
            roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * The dialogs on the screen, each once (a dialog shown again after a stop is listed twice);
     * a dialog of a screen under the top one is hidden behind it.
     */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = d.getOwnerActivity();
            if (d.isShowing() && d.getWindow() != null && !shown.contains(d)
                    && (owner == null || owner == top())) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** A view by id name, or else the last shown view whose text is that text. */
    public View find(String what) {
        int id = id(what);
        View found = null;
        for (View root : roots()) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v != null && v.isShown()) {
                found = v;
            }
        }
        if (found == null) {
            for (View root : roots()) {
                View v = byText(root, what);
                if (v != null) {
                    found = v;
                }
            }
        }
        for (View root : roots()) {
            if (found == null) {
                found = scrollTo(root, what);
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("nothing shown is called " + what);
        }
        return found;
    }

    /** The view a command acts on, once it is shown (a user waits for it). */
    private View shown(String what) {
        await("tap " + what);
        return find(what);
    }

    /** A list row out of sight with that text, scrolled into view as a finger would. */
    private static View scrollTo(View v, String what) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof AbsListView) {
            AbsListView list = (AbsListView) v;
            for (int pos = 0; pos < list.getCount(); pos++) {
                list.setSelection(pos);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View row = byText(list, what);
                if (row != null) {
                    return row;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = scrollTo(g.getChildAt(i), what);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private static View byText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View r = byText(g.getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private void tap(String what) {
        View v = shown(what);
        if (clickRow(v) || clickTab(v)) {
            return;
        }
        View target = v;
        while (!target.isClickable() && !hasTouchListener(target) && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.isClickable() && !hasTouchListener(target)) {
            target = v;
        }
        touch(target);
    }

    private static boolean hasTouchListener(View v) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object li = info.get(v);
            if (li == null) {
                return false;
            }
            Field t = li.getClass().getDeclaredField("mOnTouchListener");
            t.setAccessible(true);
            return t.get(li) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        // The events go straight to the view at its own centre instead of entering the window at
        // screen coordinates, so a view lying over it, or a parent's onInterceptTouchEvent, does
        // not see the tap as it would on a phone.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Robolectric's TabHost keeps each tab's indicator as a plain child: a touch on one picks its tab. */
    private static boolean clickTab(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof TabHost) {
                TabHost host = (TabHost) child.getParent();
                try {
                    Field f = ShadowTabHost.class.getDeclaredField("tabSpecs");
                    f.setAccessible(true);
                    List<?> specs = (List<?>) f.get(shadowOf(host));
                    for (int i = 0; i < specs.size(); i++) {
                        if (shadowOf((TabHost.TabSpec) specs.get(i)).getIndicatorAsView() == child) {
                            host.setCurrentTab(i);
                            return true;
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }

    /** A row of a list is tapped through its list, as a touch on it would be. */
    private static boolean clickRow(View v) {
        View child = v;
        while (child.getParent() instanceof View) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(child);
                if (pos == AdapterView.INVALID_POSITION) {
                    return false;
                }
                if (v instanceof CompoundButton && v.isClickable()) {
                    return false;
                }
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                return true;
            }
            child = parent;
        }
        return false;
    }

    /** A finger drags the view to the right end of the view it lies in (a slider's knob along its bar). */
    private void drag(String what) {
        View v = shown(what);
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        float to = x + ((View) v.getParent()).getWidth() - v.getRight();
        long now = SystemClock.uptimeMillis();
        MotionEvent[] moves = {MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, to, y, 0),
                MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, to, y, 0)};
        for (MotionEvent e : moves) {
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void type(String what, String text) {
        View v = shown(what);
        if (v instanceof SeekBar) {
            SeekBar bar = (SeekBar) v;
            SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
            if (l != null) {
                l.onStartTrackingTouch(bar);
            }
            bar.setProgress(Integer.parseInt(text));
            if (l != null) {
                l.onProgressChanged(bar, bar.getProgress(), true);
                l.onStopTrackingTouch(bar);
            }
            return;
        }
        EditText edit = (EditText) v;
        edit.requestFocus();
        // The text is set directly instead of being keyed in, so no key events are sent and an
        // OnKeyListener on the field never sees the typing.
        edit.setText("");
        edit.append(text);
    }

    /** An action-bar item tapped; an item that shows a view of its own gets the tap on that view. */
    private void menu(String item) {
        MenuItem mi = menuItem(top().getWindow().getDecorView(), id(item));
        if (mi != null && mi.getActionView() != null) {
            mi.getActionView().performClick();
        } else {
            shadowOf(top()).clickMenuItem(id(item));
        }
    }

    private static MenuItem menuItem(View v, int id) {
        if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(id) != null) {
            return ((ActionMenuView) v).getMenu().findItem(id);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                MenuItem mi = menuItem(g.getChildAt(i), id);
                if (mi != null) {
                    return mi;
                }
            }
        }
        return null;
    }

    private void check(String what) {
        View v = shown(what);
        if (v instanceof CompoundButton || !clickRow(v)) {
            v.performClick();
        }
    }

    private void back() {
        List<Dialog> shown = dialogs();
        if (!shown.isEmpty()) {
            // 最前面のダイアログがキーを受ける（キーリスナーが止めることもある）
            Dialog d = shown.get(shown.size() - 1);
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        Activity a = top();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void answerPermission(boolean allow) {
        Activity a = top();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || r == answeredRequest) {
            throw new IllegalStateException("no permission request is pending");
        }
        answeredRequest = r;
        // Every permission in the request gets the same answer, whereas a user on a phone can
        // grant some of them and deny others.
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(r.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(r.requestedPermissions);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    private void rotate() throws Exception {
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        ActivityInfo info = app.getPackageManager().getActivityInfo(c.get().getComponentName(), 0);
        // On Android, an app targeting API 13 or later keeps its activity through a rotation only
        // if configChanges declares screenSize as well as orientation; here orientation alone is
        // enough. Activities below the top are never recreated, where Android relaunches them with
        // the new configuration when they return to the top.
        if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            c.configurationChange(new Configuration(app.getResources().getConfiguration()));
        } else {
            ActivityController<? extends Activity> fresh = c.recreate();
            stack.set(stack.size() - 1, fresh);
        }
    }

    // ---- the world around the phone ------------------------------------------------------

    /** The camera of the screen on top sees a QR code holding text. */
    private void scan(String text) throws Exception {
        Camera camera = null;
        for (Class<?> k = top().getClass(); k != null && camera == null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getType() == Camera.class) {
                    f.setAccessible(true);
                    camera = (Camera) f.get(top());
                }
            }
        }
        if (camera == null) {
            throw new IllegalStateException("no camera is open on " + top().getClass().getSimpleName());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size != null ? size.width : 640;
        int h = size != null ? size.height : 480;
        int side = Math.min(w, h) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[w * h * 3 / 2];
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean dark = x >= x0 && y >= y0 && x < x0 + side && y < y0 + side && m.get(x - x0, y - y0);
                nv21[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        for (int i = w * h; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        // A real camera sends frames over and over; this hands the preview callback a single
        // frame, with the code centred and the colour planes set to carry no colour.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private void network(boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setDefaultNetworkActive(up);
        // Android's connectivity broadcast comes from the system and carries extras such as
        // EXTRA_NO_CONNECTIVITY; this one is sent through the app's own context with no extras, so
        // a receiver learns the state only by querying ConnectivityManager.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void phoneCall(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Only the ringing and idle states are sent: any other argument gives idle, the off-hook
        // state of an answered call never occurs, and no incoming number is attached.
        intent.putExtra(TelephonyManager.EXTRA_STATE, "ringing".equals(state)
                ? TelephonyManager.EXTRA_STATE_RINGING : TelephonyManager.EXTRA_STATE_IDLE);
        app.sendBroadcast(intent);
    }

    private void background() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.userLeaving().pause().stop();
    }

    private void foreground() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        if (c.get().isDestroyed() || c.get().isFinishing()) {
            pump();
            return;
        }
        c.restart().resume();
    }

    /** The phone's storage is full (nothing can be written to the app's folder there) or free again. */
    private void storage(boolean full) throws Exception {
        // Only the public external directory changes: the storage state still reads mounted and
        // the app's own files and cache directories still take writes, where a full phone would
        // refuse those too.
        ShadowEnvironment.setExternalStoragePublicDirectory(full
                ? java.nio.file.Files.createTempFile("full", ".storage").resolve("files") : null);
    }

    /** The user answers on the consent page: the page posts the answer and loads the reply. */
    private void consent(boolean agree) {
        WebView web = null;
        for (View root : roots()) {
            if (web == null) {
                web = firstWebView(root);
            }
        }
        if (web == null) {
            throw new IllegalStateException("no web page is shown");
        }
        String url = FarSide.consent(agree);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A WebView would load the page itself and call onPageStarted before onPageFinished; here
        // the view makes no request, the answer from shouldInterceptRequest is ignored,
        // onPageStarted is never called, and onPageFinished follows 300 ms of app time later.
        client.shouldInterceptRequest(web, mainFrame(url));
        settle(300);
        client.onPageFinished(web, url);
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebView firstWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = firstWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        int w = Math.max(decor.getWidth(), 1);
        int h = Math.max(decor.getHeight(), 1);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (View root : roots()) {
            if (root != decor) {
                canvas.save();
                // Each dialog is drawn at the middle of the screen whatever its gravity, and
                // without the dimming a phone puts behind a dialog.
                canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("  [picture] " + file);
    }

    // ---- output ---------------------------------------------------------------------------

    /** The activity on top and the texts shown on it and on any dialog. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            texts(a.getWindow().getDecorView(), sb, "  ");
        }
        for (Dialog d : dialogs()) {
            sb.append("  [dialog]\n");
            texts(d.getWindow().getDecorView(), sb, "    ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            sb.append("  [toast] ").append(toast).append('\n');
            lastToast = toast;
        }
        if (a != null) {
            ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            if (r != null && r != answeredRequest) {
                sb.append("  [permission request] ").append(String.join(", ", r.requestedPermissions)).append('\n');
            }
        }
        return sb.toString();
    }

    private void texts(View v, StringBuilder sb, String indent) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (t.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) {
                t = "(" + ((EditText) v).getHint() + ")";
            }
            if (!t.isEmpty()) {
                sb.append(indent).append(label(v)).append(t.replace("\n", " / "));
                if (v instanceof CompoundButton) {
                    sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
                }
                sb.append('\n');
            }
        } else if (v instanceof AbsListView) {
            sb.append(indent).append(label(v)).append("(list)\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb, v instanceof AbsListView ? indent + "  " : indent);
            }
        }
    }

    private String label(View v) {
        if (v.getId() == View.NO_ID) {
            return "";
        }
        try {
            return app.getResources().getResourceEntryName(v.getId()) + ": ";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
