/*
 * Inflates the console, shows the three values read from LowSdkStrapSlnHelper, and on Continue
 * writes the edited values back and hands control to the splash activity's S2 step. Nothing is
 * saved until Continue is pressed. The fragment must sit in an AceSplashActivityAbstract, since
 * getAceSplashActivity casts its activity to that type.
 */
package com.telvetro.ace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvetro.acesdk.R;
import com.telvetro.logger.L;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;

/**
 * Debug console shown by the splash S1 when enter_debug.jdb exists: strap index, GM mode and
 * overwrite-token mode. Continue saves them and resumes the splash at S2.
 */
public class StrapConsoleFragment extends AceSplashActivitySubFragmentAbstract {
    private static final String TAG = StrapConsoleFragment.class.getSimpleName();

    private EditText etIndex;
    private CheckBox cbGmMode;
    private CheckBox cbOverwriteToken;

    public static StrapConsoleFragment newInstance() {
        return new StrapConsoleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_strap_console, container, false);

        etIndex = view.findViewById(R.id.strap_console_etIndex);
        cbGmMode = view.findViewById(R.id.strap_console_cbGmMode);
        cbOverwriteToken = view.findViewById(R.id.strap_console_cbOverwriteToken);
        Button btnContinue = view.findViewById(R.id.strap_console_btnContinue);

        // Reading first also fills the helper's caches, which its Save methods compare against.
        etIndex.setText(String.valueOf(LowSdkStrapSlnHelper.GetOrReadIndex()));
        cbGmMode.setChecked(LowSdkStrapSlnHelper.GetOrReadGmMode());
        cbOverwriteToken.setChecked(LowSdkStrapSlnHelper.GetOrReadOverwriteTokenMode());

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickContinue();
            }
        });

        return view;
    }

    private void OnClickContinue() {
        int iIndex;
        try {
            // trim lets " 3 " parse as 3; empty or non-numeric text such as "abc" falls back to
            // the formal index instead of failing.
            iIndex = Integer.parseInt(etIndex.getText().toString().trim());
        } catch (NumberFormatException e) {
            iIndex = LowSdkStrapSlnHelper.FORMAL_STRAP_SLN_INDEX;
        }
        L.d(TAG, "OnClickContinue().iIndex: " + iIndex + ", GmMode: " + cbGmMode.isChecked() + ", OverwriteTokenMode: " + cbOverwriteToken.isChecked());

        // All three values are stored before the S2 call, so they are in place when the splash
        // moves on.
        LowSdkStrapSlnHelper.SaveIndex(iIndex);
        LowSdkStrapSlnHelper.SaveGmMode(cbGmMode.isChecked());
        LowSdkStrapSlnHelper.SaveOverwriteTokenMode(cbOverwriteToken.isChecked());

        getAceSplashActivity().S2_SubmitTempAcitive();
    }
}
