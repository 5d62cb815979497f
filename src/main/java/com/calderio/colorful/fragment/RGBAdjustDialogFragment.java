/*
 * Shows a dialog where the user picks a colour with three bars, one each for red, green and blue,
 * and reports the result through OnExitListener. The starting values travel from newInstance
 * through the argument Bundle into the r, g and b fields in onCreate. After that, the fields and
 * the bars stay in step: the plus and minus buttons move a field and then the bar, and every bar
 * change writes back to the field and repaints the labels and the swatch. The OK and Cancel
 * buttons set buttonDismiss before dismissing, so onDismiss can tell a button close apart from a
 * back-press or an outside touch and report exactly one outcome.
 */
package com.calderio.colorful.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;

public class RGBAdjustDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private OnExitListener onExitListener;
    private TextView rPercentText, gPercentText, bPercentText;
    private TextView rText, gText, bText;
    private SeekBar rPercentSeekBar, gPercentSeekBar, bPercentSeekBar;
    private Button bOK, bCancel;
    private View rMinusButton, gMinusButton, bMinusButton;
    private View rPlusButton, gPlusButton, bPlusButton;
    /**
     * Current channel values; they are seeded from the arguments and are what onOK reports.
     */
    private int r, g, b;
    private View colorIndicatorView;
    /**
     * Screen width in pixels, measured once in onCreate and used in onResume to size the dialog
     * window.
     */
    private int screenWidth;
    /**
     * Set by the OK or Cancel handlers just before dismiss(); onDismiss reads it and then resets
     * it, so a button close does not also report a cancel.
     */
    private boolean buttonDismiss;
    private ImageView ivBg;

    /**
     * Stores the channels in the argument Bundle rather than in fields, so onCreate can restore
     * them when the system recreates the fragment.
     */
    public static RGBAdjustDialogFragment newInstance(int r, int g, int b) {
        RGBAdjustDialogFragment fragment = new RGBAdjustDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("r", r);
        bundle.putInt("g", g);
        bundle.putInt("b", b);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            r = bundle.getInt("r");
            g = bundle.getInt("g");
            b = bundle.getInt("b");
        }
        // The width is read here because onResume sets the window layout from it, and the dialog
        // window only exists by then.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        setStyle(STYLE_NORMAL, R.style.rgb_ajust_dialog_fragment);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rgb_adjust, container, false);
        bOK = view.findViewById(R.id.id_cb_ok);
        bCancel = view.findViewById(R.id.id_cb_cancel);
        bOK.setOnClickListener(this);
        bCancel.setOnClickListener(this);

        rPercentSeekBar = view.findViewById(R.id.id_sb_r_change);
        gPercentSeekBar = view.findViewById(R.id.id_sb_g_change);
        bPercentSeekBar = view.findViewById(R.id.id_sb_b_change);
        ivBg = view.findViewById(R.id.id_iv_bg);
        rPercentSeekBar.setOnSeekBarChangeListener(this);
        gPercentSeekBar.setOnSeekBarChangeListener(this);
        bPercentSeekBar.setOnSeekBarChangeListener(this);

        rPercentText = view.findViewById(R.id.id_tv_r_percent);
        gPercentText = view.findViewById(R.id.id_tv_g_percent);
        bPercentText = view.findViewById(R.id.id_tv_b_percent);
        rText = view.findViewById(R.id.id_tv_r_text);
        gText = view.findViewById(R.id.id_tv_g_text);
        bText = view.findViewById(R.id.id_tv_b_text);

        rMinusButton = view.findViewById(R.id.id_fl_r_minus);
        gMinusButton = view.findViewById(R.id.id_fl_g_minus);
        bMinusButton = view.findViewById(R.id.id_fl_b_minus);
        rPlusButton = view.findViewById(R.id.id_fl_r_plus);
        gPlusButton = view.findViewById(R.id.id_fl_g_plus);
        bPlusButton = view.findViewById(R.id.id_fl_b_plus);
        rMinusButton.setOnClickListener(this);
        gMinusButton.setOnClickListener(this);
        bMinusButton.setOnClickListener(this);
        rPlusButton.setOnClickListener(this);
        gPlusButton.setOnClickListener(this);
        bPlusButton.setOnClickListener(this);

        colorIndicatorView = view.findViewById(R.id.id_v_color_indicator);

        // Each call that changes a bar's value runs onProgressChanged, which sets the numeric
        // labels, the label colours and the swatch from the starting channels; SeekBar also caps a
        // value above its max.
        rPercentSeekBar.setProgress(r);
        gPercentSeekBar.setProgress(g);
        bPercentSeekBar.setProgress(b);

        // The skin values 0 to 3 each pick a background image; any other value leaves whatever
        // image the layout declares.
        switch (CurrentModeBean.getSkin(getActivity())) {
            case 0:
                ivBg.setImageResource(R.drawable.ic_bg);
                break;
            case 1:
                ivBg.setImageResource(R.drawable.ic_bright);
                break;
            case 2:
                ivBg.setImageResource(R.drawable.ic_girl);
                break;
            case 3:
                ivBg.setImageResource(R.drawable.ic_boys);
                break;
        }
        return view;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and OK both raise buttonDismiss before dismissing, so onDismiss skips its own
            // onCancel and the listener hears only the button's outcome.
            case R.id.id_cb_cancel:
                buttonDismiss = true;
                dismiss();
                if (onExitListener != null) {
                    onExitListener.onCancel();
                }
                break;
            case R.id.id_cb_ok:
                buttonDismiss = true;
                dismiss();
                if (onExitListener != null) {
                    onExitListener.onOK(r, g, b);
                }
                break;
            // Minus steps below 0 are undone and return early without touching the bar; for
            // example r = 0 becomes -1, is reset to 0 and nothing else changes.
            case R.id.id_fl_r_minus:
                r--;
                if (r < 0) {
                    r = 0;
                    return;
                }
                // Moving the bar fires onProgressChanged, which writes the same value back into
                // the field and repaints the labels and swatch.
                rPercentSeekBar.setProgress(r);
                break;
            case R.id.id_fl_g_minus:
                g--;
                if (g < 0) {
                    g = 0;
                    return;
                }
                gPercentSeekBar.setProgress(g);
                break;
            case R.id.id_fl_b_minus:
                b--;
                if (b < 0) {
                    b = 0;
                    return;
                }
                bPercentSeekBar.setProgress(b);
                break;
            // Plus steps are capped at the bar's own max rather than a fixed 255, so the cap
            // follows whatever maximum the layout gives the bar.
            case R.id.id_fl_r_plus:
                r++;
                if (r > rPercentSeekBar.getMax()) {
                    r = rPercentSeekBar.getMax();
                    return;
                }
                rPercentSeekBar.setProgress(r);
                break;
            case R.id.id_fl_g_plus:
                g++;
                if (g > gPercentSeekBar.getMax()) {
                    g = gPercentSeekBar.getMax();
                    return;
                }
                gPercentSeekBar.setProgress(g);
                break;
            case R.id.id_fl_b_plus:
                b++;
                if (b > bPercentSeekBar.getMax()) {
                    b = bPercentSeekBar.getMax();
                    return;
                }
                bPercentSeekBar.setProgress(b);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!buttonDismiss) {
            if (onExitListener != null) {
                onExitListener.onCancel();
            }
        } else {
            buttonDismiss = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == this.rPercentSeekBar) {
            r = progress;
            rPercentText.setText(progress + "");
            rPercentText.setTextColor(Color.argb(255, r, 0, 0));
            rText.setTextColor(Color.argb(255, r, 0, 0));
        } else if (seekBar == gPercentSeekBar) {
            g = progress;
            gPercentText.setText(progress + "");
            gPercentText.setTextColor(Color.argb(255, 0, g, 0));
            gText.setTextColor(Color.argb(255, 0, g, 0));
        } else if (seekBar == bPercentSeekBar) {
            b = progress;
            bPercentText.setText(progress + "");
            bPercentText.setTextColor(Color.argb(255, 0, 0, b));
            bText.setTextColor(Color.argb(255, 0, 0, b));
        }
        colorIndicatorView.setBackgroundColor(Color.argb(255, r, g, b));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Without a listener the dialog still closes, but no result is delivered.
     */
    public void setOnExitListener(OnExitListener onExitListener) {
        this.onExitListener = onExitListener;
    }

    /**
     * Makes the window 96% of the screen width; for example, 1080 px gives (int) 1036.8 = 1036 px,
     * with the height left to wrap its content.
     */
    @Override public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        window.setLayout((int) (screenWidth * 0.96f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * onOK receives the channel values as they stood when OK was pressed; onCancel covers both the
     * Cancel button and any other dismissal.
     */
    interface OnExitListener {
        void onCancel();

        void onOK(int r, int g, int b);
    }
}
