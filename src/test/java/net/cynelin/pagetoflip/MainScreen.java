package net.cynelin.pagetoflip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.network.LoginTaskQueue;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as its launcher does, against the distribution-server stand-in, and plays the
 * device: runs the main looper and the services the app starts.
 */
public class MainScreen {
    private static MainScreen sLast;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    public ActivityController<CategoryBrowser> controller;
    public CategoryBrowser activity;

    /**
     * The main screen once the first sync has filled its grid.
     */
    public static MainScreen start() throws Exception {
        return start(null);
    }

    /**
     * The same, for the browser started with this intent.
     */
    public static MainScreen start(Intent intent) throws Exception {
        TestServer.start();
        // The app's start has just queued its sync; older ones are from earlier tests.
        while (SyncTaskQueue.getInstance().size() > 1)
            SyncTaskQueue.getInstance().remove();
        MainScreen screen = new MainScreen();
        sLast = screen;
        screen.controller = Robolectric.buildActivity(CategoryBrowser.class, intent).setup();
        screen.activity = screen.controller.get();
        screen.waitFor(() -> screen.find("Morning Edition") != null);
        return screen;
    }

    /**
     * Lets the syncs and logins the last test started end: their queues outlive the test. Its
     * browser ends too, so its rows take no progress of a later test's downloads.
     */
    public static void settle() throws Exception {
        if (sLast != null) {
            sLast.waitFor(() -> SyncTaskQueue.getInstance().size() == 0 && LoginTaskQueue.getInstance().size() == 0);
            if (!sLast.activity.isDestroyed())
                sLast.controller.pause().stop().destroy();
        }
        sLast = null;
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    public void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        runStartedServices();
    }

    /**
     * Plays the device for services: each started one gets its onStartCommand, on one instance
     * per service. Intents without a component are bindings to other apps' services.
     */
    public void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null)
                continue;
            String name = intent.getComponent().getClassName();
            if (!mServices.containsKey(name))
                mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            mServices.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    public Fragment overlay() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.overlay);
    }

    /**
     * The shown TextView with this text, or null.
     */
    public TextView find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Taps the view with this text, or its nearest clickable ancestor, such as a menu item.
     */
    public void click(String text) throws Exception {
        View view = find(text);
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /**
     * The grid cell (or list row) that shows this item's title: the view its adapter tagged with
     * the item.
     */
    public View cell(String title) {
        View view = find(title);
        while (view != null && !(view.getTag() instanceof Item))
            view = (View) view.getParent();
        return view;
    }

    /**
     * Whether the cell with this title is shown with the view of this id.
     */
    public boolean shows(String title, int id) {
        View cell = cell(title);
        return cell != null && cell.findViewById(id).isShown();
    }
}
