// Stand-in for androidx.core.app.TaskStackBuilder (androidx.core, not served here): only the
// members that ServiceVideoProcessing calls, handing on to android.app.TaskStackBuilder.
package androidx.core.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(Context context) {
        stack = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        stack.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        stack.addNextIntent(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, flags);
    }
}
