/*
 * Shows a single-choice dialog of the named airports from the shared Status's AirportCollection,
 * with the collection's current index preselected. Tapping an entry maps the position back to its
 * AirportWeatherData and hands it to the host MainActivity's BarometerService, then closes the
 * dialog. The names array and the airports field are filled in the same order, so a list position
 * identifies the airport directly. The title is a custom TextView styled with a per-API-level
 * call, and Cancel only closes the dialog.
 */
package app.chart;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.selrovio.barometer.R;
import com.selrovio.barometer.AirportCollection;
import com.selrovio.barometer.BarometerService;
import com.selrovio.barometer.MainActivity;
import com.selrovio.barometer.Status;

import java.util.ArrayList;

public class AirportChoiceDialogFragment extends DialogFragment {
    public static AirportChoiceDialogFragment newInstance() {
        return new AirportChoiceDialogFragment();
    }

    private AlertDialog dialog;
    /**
     * Filled in onCreateDialog and read later by the click callback. Its index i matches
     * airportNames[i].
     */
    ArrayList<AirportCollection.AirportWeatherData> airports;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AirportChoiceDialog);

        Status status = Status.getInstance();
        AirportCollection collection = status.getAirportCollection();

        // Load airports and get array
        airports = collection.getNamedAirports();
        // The array is sized to the list, and the loop fills it in list order. For example, three
        // airports give names at positions 0, 1 and 2.
        CharSequence[] airportNames = new CharSequence[airports.size()];
        int i=0;
        for(AirportCollection.AirportWeatherData airport : airports){
            airportNames[i]=airport.mAirport.mFullname;
            i++;
        }

        // Single-choice list of airports
        builder.setSingleChoiceItems(airportNames, collection.getCurrentAirportIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AirportCollection.AirportWeatherData airport = airports.get(which);

                // The cast requires the host to be a MainActivity. If the service is null the
                // selection is skipped, but the dialog is still dismissed.
                MainActivity activity = (MainActivity) getActivity();
                BarometerService service=activity.getBarometerService();
                if (service!=null){
                    service.selectAirport(airport);
                }
                dialog.dismiss();
            }
        });

        // Custom title view
        FragmentActivity activity = getActivity();
        TextView title = new TextView(getActivity());
        title.setText(R.string.airport_choice_title);
        final int padding = getResources().getDimensionPixelSize(R.dimen.dialog_title_padding);
        final int topPadding = getResources().getDimensionPixelSize(R.dimen.dialog_title_top_padding);
        title.setPadding(padding, topPadding, padding, topPadding);
        // Below API 23 only the overload taking a Context exists. From 23 on, the single-argument
        // form is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            title.setTextAppearance(getActivity(), android.R.style.TextAppearance_Material_DialogWindowTitle);
        else
            title.setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);

        title.setBackgroundColor(ContextCompat.getColor(activity, R.color.dialog_title_background));
        title.setTextColor(ContextCompat.getColor(activity, R.color.dialog_title_text));
        builder.setCustomTitle(title);

        // A null listener means the button just closes the dialog without changing the selection.
        builder.setNegativeButton(R.string.airport_choice_cancel, null);
        // Create the AlertDialog object and return it
        dialog = builder.create();
        return dialog;
    }
}
