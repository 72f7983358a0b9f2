/*
 * Shows the about screen, with entries for the website, email and privacy policy and an about text
 * that includes the current year. onActivityCreated sends the title to the host activity through
 * OnActionListener. One click listener serves all three entries and picks its action from the
 * clicked view's tag.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import info.telsavo.LanguageCoach.util.IConstants;

import java.util.Calendar;
import java.util.Locale;

public class FragmentInfo extends Fragment implements IConstants {

    public static final String TAG = "FragmentInfo";

    private OnActionListener actionListener;

    public FragmentInfo() {
    }

    public interface OnActionListener {
        void OnAction(Bundle extras);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (! (context instanceof Activity)) {
            throw new RuntimeException("Fragment not implemented in context");
        }

        Activity act = (Activity) context;

        try {
            actionListener = (OnActionListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

        // Keeps the instance across configuration changes; only the views are rebuilt.
        setRetainInstance(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = new Intent();
        intent.putExtra("action", ACTION_SET_TITLE);
        intent.putExtra("title", getString(R.string.info));
        actionListener.OnAction(intent.getExtras());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.info, container, false);

        layout.findViewById(R.id.layoutSite).setOnClickListener(mClickListener);

        layout.findViewById(R.id.layoutEmail).setOnClickListener(mClickListener);

        layout.findViewById(R.id.layoutPrivacy).setOnClickListener(mClickListener);

        TextView about = (TextView) layout.findViewById(R.id.about);
        // The current calendar year is passed as an integer, so the about_text2 resource needs a
        // matching integer placeholder.
        about.setText(
                String.format(
                        Locale.getDefault(),
                        getString(R.string.about_text2),
                        Calendar.getInstance().get(Calendar.YEAR)
                )
        );

        return layout;
    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent;

            // Each view registered with this listener needs a tag of "site", "email" or "privacy";
            // any other tag does nothing.
            switch (v.getTag().toString()) {
                case "site":
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.about_url)));
                    startActivity(intent);
                    break;

                case "email":
                    String appName = getString(R.string.app_name);
                    String versionName;
                    // The version gets a leading space so the subject reads as the app name, a
                    // space, then the version. Any failure leaves it empty, and the subject is
                    // just the app name.
                    try {
                        versionName = " " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
                    } catch (Exception e) {
                        versionName = "";
                    }

                    // A mailto SENDTO intent targets email apps only, and the chooser lets the
                    // user pick one under the about_message caption.
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.about_email),null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, appName + versionName);
                    startActivity(Intent.createChooser(intent, getString(R.string.about_message)));

                    break;

                case "privacy":
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.about_url_privacy)));
                    startActivity(intent);
            }
        }
    };
}
