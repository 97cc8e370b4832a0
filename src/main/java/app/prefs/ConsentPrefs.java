/*
 * Reads and updates consent flags stored as strings of '0' and '1' characters in the default
 * shared preferences under IABTCF_ keys. Position n, counted from 1, is the character at index
 * n-1, and a position past the end of a string counts as not set. applyDefaultConsents turns on a
 * fixed set of purpose and vendor positions, and hasBasicConsent checks purposes 1 and 2.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.selrovio.utils.ARLabsApp;

import java.util.Arrays;
import java.util.List;

public class ConsentPrefs {

    /**
     * Indices start at 1 and must be at least 1. Example: "101" has positions 1 and 3 set, and
     * position 4 lies past the end, so it reads as false.
     */
    private static boolean isConsentSet(String consents, int bitIndex) {
        return !(consents.length() < bitIndex) && consents.charAt(bitIndex - 1) == '1';
    }

    private static boolean allConsentsSet(List<Integer> bitIndices, String consents) {
        for (Integer bitIndex : bitIndices) {
            if (!isConsentSet(consents, bitIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Setting a bit pads the string with '0' up to the index, so "1" with index 3 becomes "101".
     * Clearing a bit past the end leaves the string unchanged, because an absent position already
     * reads as unset.
     */
    private static String setConsentBit(String consents, int bitIndex, boolean bitValue) {
        if(bitValue) {
            StringBuilder consentsBuilder = new StringBuilder(consents);
            while (consentsBuilder.length() < bitIndex) {
                consentsBuilder.append('0');
            }
            consentsBuilder.setCharAt(bitIndex - 1, '1');
            consents = consentsBuilder.toString();
        } else if(consents.length() >= bitIndex){
            StringBuilder consentsBuilder = new StringBuilder(consents);
            consentsBuilder.setCharAt(bitIndex - 1, '0');
            consents = consentsBuilder.toString();
        }
        return consents;
    }

    private static String setConsentBits(String bits, List<Integer> newBits) {
        for(Integer bit: newBits) {
            bits = setConsentBit(bits, bit, true);
        }
        return bits;
    }

    public static void applyDefaultConsents() {
        Context appContext = ARLabsApp.getAppContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        String purposeConsents = sharedPref.getString("IABTCF_PurposeConsents", "");
        String purposeLI = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");
        String vendorConsents = sharedPref.getString("IABTCF_VendorConsents", "");
        String vendorLI = sharedPref.getString("IABTCF_VendorLegitimateInterests", "");

        // Bits are only ever switched on, so positions already set in the stored strings are kept.
        purposeConsents = setConsentBits(purposeConsents, Arrays.asList(1, 2));
        purposeLI = setConsentBits(purposeLI, Arrays.asList(2, 7, 9, 10));
        vendorConsents = setConsentBit(vendorConsents, 755, true);

        editor.putString("IABTCF_PurposeConsents", purposeConsents);
        editor.putString("IABTCF_PurposeLegitimateInterests", purposeLI);
        editor.putString("IABTCF_VendorConsents", vendorConsents);
        // commit writes before it returns, so the new strings are stored once this method ends.
        editor.commit();
    }

    public static boolean hasBasicConsent() {
        Context appContext = ARLabsApp.getAppContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String purposeConsents = sharedPref.getString("IABTCF_PurposeConsents", "");
        // An empty or missing string gives false.
        return allConsentsSet(Arrays.asList(1, 2), purposeConsents);
    }
}
