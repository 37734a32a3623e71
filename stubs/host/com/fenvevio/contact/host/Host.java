/*
 * Host set-up, shared by the start and the tests: what Android does around the app, under
 * Robolectric. It starts each activity that the app starts and destroys each that finishes, idles
 * the main looper while background work finishes, registers the billing stand-in as the device's
 * billing service, and taps a view with a real touch.
 */
package com.fenvevio.contact.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Idles the main looper until no background task and no posted work is left (20 s at most). */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = SystemClock.uptimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && SystemClock.uptimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes what runs and starts the intent, as the home screen or a link would; null is the launcher. */
    public Activity launch(Intent intent) {
        close();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        start(intent);
        return follow();
    }

    /** Destroys every activity that runs, as when its task is closed. */
    public void close() {
        for (ActivityController<? extends Activity> c : running) {
            if (c == running.get(running.size() - 1)) c.pause().stop();
            c.destroy();
        }
        running.clear();
    }

    /** Starts each activity that the app started and destroys each that finished; returns the top one. */
    public Activity follow() {
        settle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; settle()) {
            if (!running.isEmpty()) running.get(running.size() - 1).pause().stop();
            start(next);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                if (c == running.get(running.size() - 1)) c.pause().stop();
                c.destroy();
                running.remove(c);
            }
        }
        settle();
        return current();
    }

    public Activity current() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    private void start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            running.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The billing stand-in answers the billing service's bind intent from now on. */
    public void registerBilling(BillingStandIn billing) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingStandIn.class.getName()), billing);
    }

    /** The visible TextViews under the view, in drawing order. */
    public static List<TextView> shownTexts(View view, List<TextView> texts) {
        if (!view.isShown()) return texts;
        if (view instanceof TextView) texts.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** The visible view under the given one that shows this text, or null. */
    public static View find(View view, String text) {
        for (TextView shown : shownTexts(view, new ArrayList<TextView>())) {
            if (text.contentEquals(shown.getText())) return shown;
        }
        return null;
    }

    /** A finger down and up on the middle of the view, through the window's touch dispatch. */
    public static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
