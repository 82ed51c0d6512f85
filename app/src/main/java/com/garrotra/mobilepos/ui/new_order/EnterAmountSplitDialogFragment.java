/*
 * A dialog that takes either a money amount or a split count, depending on the isFromCount
 * argument. onViewCreated reads the arguments first, then initViews fills the title and the
 * prefilled text, and setListeners wires the buttons. Confirm checks the input and passes the
 * parsed float to the DialogDismissListenerChargers callback; Cancel passes null. Both then
 * dismiss the dialog. The callback has to be set before a button is pressed, or the result is
 * dropped.
 */
package com.garrotra.mobilepos.ui.new_order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.garrotra.mobilepos.R;
import com.garrotra.mobilepos.interface_package.DialogDismissListenerChargers;
import com.garrotra.mobilepos.ui.base.MyApp;
import com.garrotra.mobilepos.utils.MoneyTextWatcher;
import com.garrotra.mobilepos.utils.Validators;

public class EnterAmountSplitDialogFragment extends DialogFragment {
    private AppCompatEditText etAmount;
    private MaterialButton btnConfirm, btnCancel;
    private boolean isFromCount = false;
    private int split_count = 1;
    private float amount;
    private String title;

    @Override
    public int getTheme() {
        return R.style.MyDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back presses and outside taps cannot close the dialog, so it closes only through Confirm
        // or Cancel, each of which reports to the listener.
        this.getDialog().setCancelable(false);
        this.getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Optional. When it is null, both buttons just dismiss the dialog without reporting.
     */
    private DialogDismissListenerChargers dialogDismissListener;


    public void setDialogDismissListener(DialogDismissListenerChargers dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_enter_amount, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Without arguments the defaults are amount 0, no title, amount mode and a split count
            // of 1.
            if (getArguments() != null) {
                amount = getArguments().getFloat("amount", 0);
                title = getArguments().getString("title");
                isFromCount = getArguments().getBoolean("isFromCount",false);
                split_count = getArguments().getInt("split_count",1);
            }
            // The arguments must be read before initViews, because it branches on isFromCount and
            // title.
            initViews(view);
            setListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        try {
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            btnConfirm = view.findViewById(R.id.btnConfirm);
            btnCancel = view.findViewById(R.id.btnCancel);
            etAmount = view.findViewById(R.id.etAmount);
            if(!isFromCount){
                if (!Validators.isNullOrEmpty(title)) {
                    // In amount mode the title is followed by the formatted maximum, and the field
                    // is prefilled with that maximum.
                    tvTitle.setText(title + MyApp.df.INSTANCE.format(amount));
                    etAmount.setHint(title);
                }
                etAmount.setText(MyApp.df.INSTANCE.format(amount));
            }else {
                if (!Validators.isNullOrEmpty(title)) {
                    tvTitle.setText(title);
                    etAmount.setHint(title);
                }
                // In count mode the field is prefilled with the split count as plain integer text.
                etAmount.setText(split_count+"");
            }


            // Puts the cursor after the prefilled text so the user can edit from the end.
            etAmount.setSelection(etAmount.getText().toString().length());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        try {
            if(!isFromCount) {
                // The money watcher is attached only in amount mode. Its formatting can add
                // commas, which is why every parse below strips them first.
                etAmount.addTextChangedListener(new MoneyTextWatcher(etAmount));
            }
            btnConfirm.setOnClickListener(view -> {

                // Clears any earlier error so a stale message does not stay once the input is
                // valid.
                etAmount.setError(null);
                if (Validators.isNullOrEmpty(etAmount.getText().toString())) {
                    if (!Validators.isNullOrEmpty(title)) {
                        if(isFromCount) {
                            etAmount.setError(title.toLowerCase());
                        }else {
                            etAmount.setError("Please "+title.toLowerCase());
                        }
                    } else {
                        etAmount.setError("Please enter amount");
                    }
                    return;
                }
                // Count mode has no range check, so any parseable number is reported.
                if (!isFromCount) {
                    // The input is accepted only when it is above 0 and no more than
                    // roundTo(amount). The negated comparisons also reject NaN. With an amount of
                    // 50, "0" and "60" are rejected and "50.00" passes.
                    if (!(Float.parseFloat(etAmount.getText().toString().replaceAll(",", "")) > 0) || !(Float.parseFloat(etAmount.getText().toString().replaceAll(",", "")) <= MyApp.ourInstance.roundTo(amount))) {
                        etAmount.setError(title + MyApp.df.INSTANCE.format(amount));
                        return;
                    }
                }

                if (dialogDismissListener != null) {
                    // The value goes out as a float, with an empty string and 0 as the other two
                    // arguments.
                    dialogDismissListener.onDialogDismiss(Float.parseFloat(etAmount.getText().toString().replaceAll(",", "")), "", 0);
                }

                this.dismiss();
            });
            btnCancel.setOnClickListener(view -> {
                if (dialogDismissListener != null) {
                    // Cancel reports null, which lets the listener tell it apart from a confirmed
                    // value.
                    dialogDismissListener.onDialogDismiss(null, "", 0);
                }
                this.dismiss();
            });
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeStatus() {
    }
}
