/*
 * A one-question settings dialog. Picking a device kind saves it and recreates the activity, so
 * the new kind takes effect at once.
 */
package com.miroro.beetv;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/** Settings: the device kind. Auto, TV and Phone are saved as "isTV" -1, 1 and 0. */
public class SettingsDialog extends AppCompatDialogFragment {

    /**
     * Indexed by the picked row, so the order of R.array.device_kinds must match this array; for
     * example, row 2 saves 0.
     */
    private static final int[] IS_TV = {-1, 1, 0};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.device_kind)
                .setItems(R.array.device_kinds, (dialog, which) -> {
                    AppUtils.getPreferences(requireContext()).edit().putInt("isTV", IS_TV[which]).apply();
                    // PlayerActivity.onCreate decides the kind again from the saved choice.
                    AppUtils.isMobileDevice = null;
                    // apply updates the in-memory preferences immediately, so the recreated
                    // activity already reads the new value.
                    requireActivity().recreate();
                })
                .create();
    }
}
