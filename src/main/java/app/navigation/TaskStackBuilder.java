package app.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds a synthetic activity back stack from a series of {@link Intent} objects
 * and starts it with {@link #startActivities()}.
 */
public final class TaskStackBuilder implements Iterable<Intent> {
    /**
     * Intents are kept in start order: index 0 becomes the root of the new task and the last one
     * ends up on top.
     */
    private final ArrayList<Intent> intents = new ArrayList<>();
    private final Context context;

    private TaskStackBuilder(Context context) {
        this.context = context;
    }

    /**
     * Return a new TaskStackBuilder from the given context.
     *
     * @param context the context that will be used to start the built task stack
     *
     * @return a new TaskStackBuilder
     */
    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    /**
     * Add a new Intent to the task stack. The most recently added Intent will invoke
     * the Activity at the top of the final task stack.
     *
     * @param nextIntent the Intent to add to the task stack
     *
     * @return This TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addIntent(Intent nextIntent) {
        intents.add(nextIntent);
        return this;
    }

    /**
     * Add the Intents of the back stack implied from the given activity to this TaskStackBuilder.
     * If the Activity implements {@link TaskStackBuilder.IntentProvider}, the provided Intent
     * is used as the base Intent for this stack; otherwise the activity's parent Intent is used.
     *
     * @param sourceActivity The Activity to construct a synthetic stack for
     *
     * @return This TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addFromActivity(Activity sourceActivity) {
        // An IntentProvider's intent takes precedence. ParentIntentResolver is consulted only when
        // there is no provider or it returns null. If both give null, nothing is added.
        Intent parent = null;
        if (sourceActivity instanceof IntentProvider) {
            parent = ((IntentProvider) sourceActivity).getStackParentIntent();
        }
        if (parent == null) {
            parent = ParentIntentResolver.forActivity(sourceActivity);
        }
        if (parent != null) {
            ComponentName target = parent.getComponent();
            // An implicit parent intent is resolved through the PackageManager, so its ancestors
            // can still be looked up.
            if (target == null) {
                target = parent.resolveActivity(context.getPackageManager());
            }
            // Ancestors go in before the parent intent itself, so the stack reads root, …, parent.
            addParentActivities(target);
            addIntent(parent);
        }
        return this;
    }

    /**
     * Insert intents for each parent of the target activity, ahead of the intents
     * already added.
     *
     * @param target the ComponentName of the target activity
     *
     * @return This TaskStackBuilder for method chaining
     * @throws IllegalArgumentException if a component in the parent chain cannot be found
     */
    public TaskStackBuilder addParentActivities(ComponentName target) {

        // Every ancestor is inserted at this same fixed index, after the intents already present.
        // Each new one pushes the nearer ones back, so the farthest ends first. Example: existing
        // [A], target C whose parent is B and B's is R: [A, B], then [A, R, B].
        final int insertAt = intents.size();
        try {
            Intent parent = ParentIntentResolver.forComponent(context, target);
            // The walk stops only when the resolver returns null for the current component.
            while (parent != null) {
                intents.add(insertAt, parent);
                parent = ParentIntentResolver.forComponent(context, parent.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            // Intents inserted before the failure stay in the list.
            throw new IllegalArgumentException(e);
        }

        return this;
    }

    /**
     * Start the task stack constructed by this builder.
     */
    public void startActivities() {
        startActivitiesWithOptions(null);
    }

    /**
     * Start the task stack constructed by this builder with the given options.
     * If the whole stack cannot be started, only the top Intent is started in a new task.
     */
    public void startActivitiesWithOptions(Bundle options) {
        // An empty builder cannot start anything, so this is an error rather than a no-op.
        if (intents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        }

        Intent[] intentsCopy = intents.toArray(new Intent[0]);
        // Only the copy of the root intent gets the flags, so the builder's stored intents stay
        // unchanged and can be started again. NEW_TASK|CLEAR_TASK replaces any existing task;
        // TASK_ON_HOME makes back from the root return to home.
        intentsCopy[0] = new Intent(intentsCopy[0]).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        if (!androidx.core.content.ContextCompat.startActivities(
                context, intentsCopy, options)) {
            // Fallback when the whole stack could not be started. Only the top intent is started,
            // and NEW_TASK lets a non-activity context start it.
            Intent topIntent = new Intent(intentsCopy[intentsCopy.length - 1]);
            topIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(topIntent);
        }
    }

    /**
     * @return an iterator over the Intents added to this TaskStackBuilder
     */
    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        // Returns the live list's iterator, so remove() changes this builder.
        return intents.iterator();
    }

    /**
     * Defines methods for providing Intents for TaskStackBuilder.
     */
    public interface IntentProvider {
        /**
         * @return Intent for TaskStackBuilder
         */
        Intent getStackParentIntent();
    }
}
