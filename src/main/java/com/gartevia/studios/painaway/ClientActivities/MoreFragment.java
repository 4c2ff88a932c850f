/*
 * Shows a contact-and-settings screen whose rows each start an external intent or open a dialog,
 * all through one click handler. onCreateView inflates the layout, registers this fragment as the
 * listener on every tappable row, sets the notifications switch from UserPrefs and fills the
 * version label. onClick switches on the tapped view's id. It reads the phone number and the
 * switch through the static view field, so onCreateView must have stored the layout there first.
 * Toggling notifications writes the preference through UserPrefs and then calls
 * MyApplication.initializeNotifications.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gartevia.studios.painaway.MyApplication;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.gartevia.studios.painaway.Utils.UserPrefs;

public class MoreFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept from onCreateView so onClick can inflate the terms and licenses dialog layouts; it
     * stays null until onCreateView runs.
     */
    LayoutInflater inflater;

    public MoreFragment() {
    }

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    /**
     * Coordinates placed into the geo: URI that the location row opens.
     */
    Double latitude = 13.7365;
    Double longitude = 100.5617;

    /**
     * Static, so every instance shares it and it holds the layout most recently inflated by any of
     * them; onClick looks views up through it, because onClick's own parameter of the same name
     * shadows it.
     */
    private static View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_contact, container, false);
        view.findViewById(R.id.moreInfoPhone).setOnClickListener(this);
        view.findViewById(R.id.moreInfoWeb).setOnClickListener(this);
        view.findViewById(R.id.moreInfoEmail).setOnClickListener(this);
        view.findViewById(R.id.moreInfoFb).setOnClickListener(this);
        view.findViewById(R.id.moreInfoLoc).setOnClickListener(this);
        view.findViewById(R.id.about_text).setOnClickListener(this);
        view.findViewById(R.id.rate_text).setOnClickListener(this);
        view.findViewById(R.id.terms_text).setOnClickListener(this);
        view.findViewById(R.id.licenses_text).setOnClickListener(this);
        view.findViewById(R.id.notif_text).setOnClickListener(this);
        // The switch is registered too, so a direct tap on it reaches the notif_switch case and
        // saves its new checked state.
        view.findViewById(R.id.notif_switch).setOnClickListener(this);
        Switch swt = view.findViewById(R.id.notif_switch);
        // Starts the switch from the stored preference so it shows the saved value.
        swt.setChecked(UserPrefs.getNotifsEnabled(getActivity()));
        TextView tv = view.findViewById(R.id.version_text);
        tv.setText(getResources().getString(R.string.contact_version) + " 3.6.0");
        return view;
    }


    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.moreInfoPhone:
                // ACTION_DIAL only opens the dialer with the number filled in and places no call;
                // Uri.fromParts escapes the displayed text into the tel: URI.
                String phoneNumber = ((TextView) MoreFragment.view.findViewById(R.id.activeInfoPhone)).getText().toString();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                startActivity(intent);
                break;
            case R.id.moreInfoWeb:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.reliefpoint.example/")));
                break;
            case R.id.moreInfoEmail:
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_SUBJECT, "Re: Relief Point");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@reliefpoint.example"});
                startActivity(email);
                break;
            case R.id.moreInfoFb:
                try {
                    // getPackageInfo throws when the Facebook app is not installed, which sends
                    // control to the catch to open the same page in a browser; the catch also
                    // covers a failure to start the fb: link.
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/" + this.getResources().getString(R.string.contact_fb_link))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + this.getResources().getString(R.string.contact_fb_link))));
                }
                break;
            case R.id.moreInfoLoc:
                // %f prints six decimals, so latitude 13.7365 becomes 13.736500 in a locale with a
                // dot separator; the separator comes from LocaleHelper.getDefault().
                String format = String.format(LocaleHelper.getDefault(), "geo:%f,%f?q=Relief+Point+Center", latitude, longitude);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(format)));
                break;
            case R.id.about_text:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Relief Point");
                builder.setMessage(Html.fromHtml("This app was built and designed Brightleaf Apps<br/><br/>For more info and inquiries, email us at <b>hello@brightleaf.example</b>"));
                builder.setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("message/rfc822");
                        email.putExtra(Intent.EXTRA_SUBJECT, "Re: Relief Point Android App");
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"hello@brightleaf.example"});
                        startActivity(email);
                    }
                });
                builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null)
                            dialog.dismiss();

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.rate_text:
                // The market: scheme needs an installed store app; if none handles it,
                // startActivity throws ActivityNotFoundException and the catch opens the web store
                // page for the same package id.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
                break;
            case R.id.terms_text:
                AlertDialog.Builder terms = new AlertDialog.Builder(getActivity());
                terms.setTitle("Relief Point");
                // Uses the inflater saved in onCreateView, with a null parent because the dialog
                // supplies its own container.
                terms.setView(inflater.inflate(R.layout.dialog_terms, null));
                terms.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null)
                            dialog.dismiss();

                    }
                });
                AlertDialog termsDialog = terms.create();
                termsDialog.show();
                break;
            case R.id.licenses_text:
                AlertDialog.Builder licenses = new AlertDialog.Builder(getActivity());
                licenses.setTitle("Licenses");
                licenses.setView(inflater.inflate(R.layout.dialog_licenses, null));
                licenses.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null)
                            dialog.dismiss();

                    }
                });
                AlertDialog licensesDialog = licenses.create();
                licensesDialog.show();
                break;
            case R.id.notif_text:
                // A tap on the label flips the switch, and callOnClick re-enters onClick with the
                // switch's id, which saves the state and reinitializes notifications. The
                // fall-through below then does both a second time with the same value.
                Switch itemSwitch = MoreFragment.view.findViewById(R.id.notif_switch);
                itemSwitch.toggle();
                MoreFragment.view.findViewById(R.id.notif_switch).callOnClick();
                // falls through to store the new switch state
            case R.id.notif_switch:
                // Reads isChecked after any toggle, so the stored value is the switch's current
                // state.
                UserPrefs.setNotifsEnabled(getActivity(), ((Switch) MoreFragment.view.findViewById(R.id.notif_switch)).isChecked());
                MyApplication.initializeNotifications();
                break;
        }

    }


}
