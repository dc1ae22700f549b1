/*
 * Shows the smiley picker as an alert dialog wrapping a RecyclerView grid. SmileAdapter and
 * SmileViewHolder read this fragment's fields, and the holder calls dismiss once a smiley is
 * picked.
 */
package com.garmerex.twodchat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

/**
 * Dialog showing list of smiles.
 */
public class SmileDialogFragment extends AppCompatDialogFragment {

    LayoutInflater inflater;
    String[] smiles;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Loaded once per fragment instance and reused if the dialog is created again; the adapter
        // built below reads both fields.
        if (smiles == null) {
            smiles = getResources().getStringArray(R.array.values_smiles);
        }
        if (inflater == null) {
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        RecyclerView smilesView = new RecyclerView(getContext());
        smilesView.setLayoutManager(new AutoSpanGridLayoutManager(getContext()));
        smilesView.setAdapter(new SmileAdapter(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(smilesView);
        // A null listener means the button only closes the dialog.
        builder.setNegativeButton(R.string.dismiss, null);

        return builder.create();
    }

}
