/*
 * Shows a configurable AlertDialog inside a DialogFragment, keeping every setting (title, icon,
 * message, custom layout, three buttons) in the arguments Bundle so that onCreateDialog rebuilds
 * the dialog from it each time. A static factory creates the fragment with a Bundle, the chained
 * setters write keys into it, and onCreateDialog reads them back, preferring literal strings over
 * resource ids and treating -1 or null as unset. Button presses and cancellation go to a
 * ButtonListener that comes either from setListener or from an attached context that implements
 * the interface. The setters must run after a factory call, because they write into
 * getArguments().
 */
package app.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Holds the layout inflated from customViewId; it stays null until onCreateDialog runs, and
     * also when no custom layout id was set.
     */
    View customView = null;

    /**
     * Each callback receives this fragment, so one listener can serve several dialogs and reach
     * getCustomView from a click.
     */
    public interface ButtonListener {
        void onPositiveClicked(AlertDialogFragment dialogFragment);
        void onNeutralClicked(AlertDialogFragment dialogFragment);
        void onNegativeClicked(AlertDialogFragment dialogFragment);
        void onCancelled(AlertDialogFragment dialogFragment);
    }

    /**
     * Not kept in the arguments Bundle, so after the fragment is recreated only onAttach can
     * supply it again, and only when the host implements ButtonListener.
     */
    ButtonListener listener;


    /**
     * With no keys set, onCreateDialog builds a dialog with no title, icon, message or buttons
     * until the setters fill them in.
     */
    public static AlertDialogFragment newInstance() {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * The parameters arrive as title, icon, message but are passed in createWithArguments' own
     * order. All three button ids are stored as -1, so the dialog has no buttons unless a button
     * setter is called afterwards.
     */
    public static AlertDialogFragment newInstanceWithIds(int titleId, int icon, int messageId) {
        return createWithArguments(null, messageId, icon, titleId, -1, -1, -1);
    }

    private static AlertDialogFragment createWithArguments(String message, int messageId,
                                                           int icon, int titleId, int ok, int neutral, int cancel) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("messageid", messageId);

        args.putInt("icon", icon);
        args.putInt("titleId", titleId);

        args.putInt("positiveButtonId", ok);
        args.putInt("neutralButtonId", neutral);
        args.putInt("negativeButtonId", cancel);

        frag.setArguments(args);
        return frag;
    }

    public View getCustomView() {
        return customView;
    }

    /**
     * A positive id makes the inflated layout replace any message, because onCreateDialog checks
     * customViewId first.
     */
    public AlertDialogFragment setCustomViewId(int customViewId) {
        getArguments().putInt("customViewId", customViewId);
        return this;
    }

    public AlertDialogFragment setMessageId(int messageId) {
        getArguments().putInt("messageid", messageId);
        return this;
    }

    /**
     * If the host context implements ButtonListener, it replaces any listener given earlier
     * through setListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ButtonListener) {
            this.listener = (ButtonListener) context;
        }
    }


    /**
     * Reached on a back press or a touch outside the dialog, not on button clicks, which have
     * their own callbacks.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onCancelled(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Absent keys come back as -1 or null, and each of those values skips the matching builder
        // call below.
        Bundle args = getArguments();
        String message = args.getString("message");
        int messageid = args.getInt("messageid", -1);
        int customViewId = args.getInt("customViewId", -1);

        int theme = args.getInt("theme", -1);
        int icon = args.getInt("icon", -1);

        String title = args.getString("title");
        int titleId = args.getInt("titleId", -1);

        int positiveButtonId = args.getInt("positiveButtonId", -1);
        String positiveButton = args.getString("positiveButton");
        int neutralButtonId = args.getInt("neutralButtonId", -1);
        String neutralButton = args.getString("neutralButton");
        int negativeButtonId = args.getInt("negativeButtonId", -1);
        String negativeButton = args.getString("negativeButton");


        // A theme is applied only when the key holds a non-negative value; otherwise the
        // single-argument builder takes its theme from the activity.
        AlertDialog.Builder builder;
        if (theme >= 0)
            builder = new AlertDialog.Builder(getActivity(), theme);
        else
            builder = new AlertDialog.Builder(getActivity());


        if (icon >= 0)
            builder.setIcon(icon);

        // A literal title wins over titleId: with both set, the string is shown. Each button below
        // uses the same string-before-id order.
        if (title != null)
            builder.setTitle(title);
        else if (titleId >= 0)
            builder.setTitle(titleId);

        // A button is added only when it has a label string or a non-negative id. The handler
        // checks listener at click time, so a listener set or attached after the dialog is created
        // still gets the event.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onPositiveClicked(AlertDialogFragment.this);
                }
            });
        } else if (positiveButtonId >= 0) {
            builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onPositiveClicked(AlertDialogFragment.this);
                }
            });
        }


        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNeutralClicked(AlertDialogFragment.this);
                }
            });
        } else if (neutralButtonId >= 0) {
            builder.setNeutralButton(neutralButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNeutralClicked(AlertDialogFragment.this);
                }
            });
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNegativeClicked(AlertDialogFragment.this);
                }
            });
        } else if (negativeButtonId >= 0) {
            builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNegativeClicked(AlertDialogFragment.this);
                }
            });
        }

        // Only one body is shown: a customViewId above 0 wins, then the message string, then
        // messageid whenever it is not -1.
        if (customViewId > 0) {
            // Inflated without a parent so the builder can attach it; the reference is kept for
            // getCustomView.
            customView = getActivity().getLayoutInflater().inflate(customViewId, null);
            builder.setView(customView);
        } else if (message != null) {
            builder.setMessage(message);
        } else if (messageid != -1) {
            builder.setMessage(messageid);
        }

        return (builder.create());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only an Activity listener is dropped, and onAttach supplies it again on the next attach;
        // a non-Activity listener from setListener is kept across detach.
        if (listener instanceof Activity)
            listener = null;
    }

    public AlertDialogFragment setMessage(String message) {
        getArguments().putString("message", message);
        return this;
    }

    public AlertDialogFragment setNegativeButtonId(int negativeButton) {
        getArguments().putInt("negativeButtonId", negativeButton);
        return this;
    }

    public AlertDialogFragment setNeutralButtonId(int neutralButton) {
        getArguments().putInt("neutralButtonId", neutralButton);
        return this;
    }

    /**
     * onAttach overwrites this value if the attaching context also implements ButtonListener.
     */
    public AlertDialogFragment setListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }

    public AlertDialogFragment setPositiveButtonId(int positiveButton) {
        getArguments().putInt("positiveButtonId", positiveButton);
        return this;
    }

    public AlertDialogFragment setPositiveButton(String positiveButton) {
        getArguments().putString("positiveButton", positiveButton);
        return this;
    }

    public AlertDialogFragment setTitleId(int titleId) {
        getArguments().putInt("titleId", titleId);
        return this;
    }

    public AlertDialogFragment setTitle(String title) {
        getArguments().putString("title", title);
        return this;
    }
}
