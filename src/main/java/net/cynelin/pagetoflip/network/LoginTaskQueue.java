package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

/**
 * The pending logins, run one after another by LoginTaskService.
 */
public class LoginTaskQueue extends TaskQueue<LoginTask> {
    private static LoginTaskQueue sInstance;

    public static LoginTaskQueue getInstance() {
        if (sInstance == null)
            sInstance = new LoginTaskQueue(new InMemoryObjectQueue<LoginTask>());
        return sInstance;
    }

    public static void startWith(final Context context) {
        context.startService(new Intent(context, LoginTaskService.class));
    }

    private LoginTaskQueue(ObjectQueue<LoginTask> delegate) {
        super(delegate);
    }

    public void add(LoginTask entry, Context context) {
        super.add(entry);
        startWith(context);
    }

    /**
     * Called when a login got its token. Nothing else waits for logins yet.
     */
    public void onSuccess() {
    }

    /**
     * Called when a login failed; the service keeps a task that failed for want of a network.
     */
    public void onError() {
    }
}
