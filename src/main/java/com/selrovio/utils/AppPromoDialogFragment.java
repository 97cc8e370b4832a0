package com.selrovio.utils;

import app.prefs.ItemIds;
import app.prefs.ItemLayout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

@Deprecated
public class AppPromoDialogFragment extends DialogFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Interface for dismiss dialog event
     *
     */
    public static interface DismissListener {
        void onDismiss();
    }

    /**
     * A simple CursorAdapter that binds name and description to Views
     *
     */
    public class PromoAdapter extends ResourceCursorAdapter {
        public PromoAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textView;
            // The column names must match the aliases in PromotionDatabase.queryPromotions. The
            // package-name tag is what onItemClick reads.
            textView = (TextView) view.findViewById(ItemIds.name);
            textView.setText(cursor.getString(cursor.getColumnIndex("name")));
            textView = (TextView) view.findViewById(ItemIds.description);
            textView.setText(cursor.getString(cursor.getColumnIndex("description")));
            view.setTag(cursor.getString(cursor.getColumnIndex("package_name")));
        }
    }

    /**
     * Adapter required for the ListView
     */
    PromoAdapter adapter = null;

    /**
     * Child view for this dialog
     */
    ListView listView;

    /**
     * Flag to determine what to load
     */
    private boolean allApps = false;

    private WeakReference<DismissListener> listenerRef = null;

    /**
     * Create a new ListView, set its Adapter, callbacks, and start the loader
     */
    private void setupList(Context context) {
        // Starts without a cursor; rows appear only once the loader delivers one.
        adapter = new PromoAdapter(context, ItemLayout.promoItem, null, 0);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
        // Called from onCreateDialog, so the list and adapter are rebuilt for every dialog. Loader
        // id 0 is the only one used.
        getLoaderManager().initLoader(0, null, this);
    }

    public static AppPromoDialogFragment newInstance(boolean allApps) {
        AppPromoDialogFragment fragment = new AppPromoDialogFragment();

        // Add key/value arguments to the fragment
        Bundle args = new Bundle();
        // Kept in arguments so the flag survives fragment recreation. Without arguments, onCreate
        // leaves it false.
        args.putBoolean("all_apps", allApps);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Notify listener about dismiss
     */
    private void notifyListener() {
        // Does nothing when no listener was set or it has been collected.
        DismissListener listener = null;
        if (listenerRef != null) {
            listener = listenerRef.get();
        }
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // We're using a loader that is a wrapper for the PromotionDatabase.queryPromotions method
        return new PromoCursorLoader(getActivity(), new PromoCursorLoader.CursorProvider() {
            @Override
            public Cursor provideCursor() {
                // allApps true disables the shown-count filter, so promotions already shown are
                // listed too.
                return PromotionDatabase.getInstance().queryPromotions(!allApps);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Remove the Cursor reference from the adapter
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // New Cursor about to be set, bind it to the adapter
        adapter.swapCursor(cursor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the arguments that were passed in when creating the fragment
        if (getArguments() != null) {
            allApps = getArguments().getBoolean("all_apps");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity parentActivity = getActivity();
        setupList(parentActivity);

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        // Build the dialog
        builder.setView(listView)
                .setTitle("Try out this Apps!")
                .setPositiveButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks every promotion shown, not just the visible ones. The dismiss
                        // listener is not called for this button.
                        PromotionDatabase.getInstance().markShown();
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Counts stay unchanged, so the same promotions remain pending next time.
                        notifyListener();
                    }
                });

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item's tag holds the package name of the promoted app
        String packageName = view.getTag().toString();
        // Empty package names are ignored.
        if (packageName != null && !packageName.isEmpty()) {
            ARLabsApp.openStore(getActivity(), packageName);
        }
    }

    public void setListener(DismissListener listener) {
        // Held weakly: the caller must keep the listener reachable.
        listenerRef = new WeakReference<DismissListener>(listener);
    }
}
