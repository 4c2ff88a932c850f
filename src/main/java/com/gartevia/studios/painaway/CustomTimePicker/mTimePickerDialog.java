/*
 * A DialogFragment built by newInstance with a listener, the preset time, the 12/24-hour flag and
 * a mode, then configured through setters before it is shown. The setters only store fields that
 * onCreateView reads, so they must be called before the view is created. The header takes the
 * accent colour, title, client name and image. The body shows either the time list (mode 1) or a
 * text field whose hint depends on the mode. Both buttons dismiss the dialog, and OK then calls
 * the one listener method that matches the mode.
 */
package com.gartevia.studios.painaway.CustomTimePicker;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartevia.studios.painaway.R;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

/**
 * The admin's dialog, with the client's name and image in its header. Mode 1 chooses one of the
 * selectable times, mode 0 asks for the decline message and mode 2 for the client code. OK hands
 * the result to the listener; Cancel closes without a callback.
 */
public class mTimePickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Only one method is called per OK press, chosen by mode.
     */
    public interface OnInfoSetListener {
        /**
         * The second argument is always passed as 0.
         */
        void onTimeSet(mRadialPickerLayout view, int hourOfDay, int minute, int second);

        void onNotesSet(String notes);

        void onClientCodeSet(String clientCode);
    }

    private OnInfoSetListener callback;
    private int hourOfDay, minute, mode, accentColor;
    private boolean is24HourMode;
    private String title, okText, cancelText, clientName, clientImage;
    /**
     * Empty until setSelectableTimes is called; mode 1 lists whatever this holds.
     */
    private Timepoint[] selectableTimes = {};
    private mRadialPickerLayout timePicker;
    private EditText infoText;

    public static mTimePickerDialog newInstance(OnInfoSetListener callback, int hourOfDay, int minute, boolean is24HourMode, int mode) {
        mTimePickerDialog dialog = new mTimePickerDialog();
        dialog.callback = callback;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        dialog.mode = mode;
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelectableTimes(Timepoint[] selectableTimes) {
        this.selectableTimes = selectableTimes;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * A URL of the client's photo, or null for the default avatar.
     */
    public void setClientImage(String clientImage) {
        this.clientImage = clientImage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the window's own title bar, so the layout header carries the
        // title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_time_picker, container, false);

        // accentColor stays 0 when setAccentColor is never called, and the header and buttons then
        // get colour 0.
        view.findViewById(R.id.time_picker_header).setBackgroundColor(accentColor);
        ((TextView) view.findViewById(R.id.time_picker_title)).setText(title);
        ((TextView) view.findViewById(R.id.info_name)).setText(clientName);

        ImageView infoImage = view.findViewById(R.id.info_image);
        if (clientImage != null) {
            Glide.with(getActivity())
                    .load(clientImage)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .circleCrop()
                            .error(R.drawable.default_avatar))
                    .into(infoImage);
        } else {
            infoImage.setImageResource(R.drawable.default_avatar);
        }

        timePicker = view.findViewById(R.id.time_picker);
        infoText = view.findViewById(R.id.info_text);
        // Mode 1 shows the time list and hides the text field; every other mode does the reverse.
        if (mode == 1) {
            timePicker.setTimes(selectableTimes, hourOfDay, minute, is24HourMode);
            infoText.setVisibility(View.GONE);
        } else {
            timePicker.setVisibility(View.GONE);
            // Mode 0 asks for notes; any mode other than 0 or 1 gets the client-code hint.
            infoText.setHint(mode == 0 ? R.string.timepicker_notes_hint : R.string.timepicker_client_code_hint);
        }

        Button ok = view.findViewById(R.id.ok);
        ok.setText(okText);
        ok.setTextColor(accentColor);
        ok.setOnClickListener(this);

        Button cancel = view.findViewById(R.id.cancel);
        cancel.setText(cancelText);
        cancel.setTextColor(accentColor);
        cancel.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on both buttons; the views are still read afterwards through the
        // fields kept from onCreateView.
        dismiss();
        if (v.getId() != R.id.ok) return;

        // Mode 1 reports the checked time, mode 0 the text as notes, and every other mode the text
        // as a client code.
        if (mode == 1) callback.onTimeSet(timePicker, timePicker.getHours(), timePicker.getMinutes(), 0);
        else if (mode == 0) callback.onNotesSet(infoText.getText().toString());
        else callback.onClientCodeSet(infoText.getText().toString());
    }
}
