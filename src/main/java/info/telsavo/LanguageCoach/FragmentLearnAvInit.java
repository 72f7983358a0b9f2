/*
 * Offers to download the user-language database and shows the download's progress. The Load button
 * checks the network and queues a task on the shared DataLoader, and Cancel removes that task.
 * Between onResume and onPause the fragment is registered as a DataLoader listener. OnAction then
 * either updates the progress bar or, when the download finishes, renames the downloaded file and
 * passes ACTION_LEARN_AV_LOADED to the host with the same level, code and sort arguments.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.telsavo.LanguageCoach.R;
import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DataLoader;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.Util;

import java.io.File;
import java.util.Locale;

public class FragmentLearnAvInit extends Fragment implements IConstants, DataLoader.OnActionListener {
    public static final String TAG = "LearnAvInit";
    /**
     * Id given to the dialog fragment; the dialog always shows the connection-failure message.
     */
    private static final int DIALOG_CONN_FAIL = 0;
    private OnActionListener actionListener;
    private TextView progressText;
    private ProgressBar progressBar;
    private Button btnLoad;
    private View layoutProgress;
    private View layoutLoad;
    private Lang userLang;

    /**
     * The dialog cannot be cancelled, so only its Close button dismisses it.
     */
    private void showAlertDialog(int id) {
        DialogFragment newFragment = FragmentLearnAvInit.AlertDialogFragment.newInstance(id);
        newFragment.setCancelable(false);
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void OnAction(final Bundle data) {
        if (data.getString("finish") != null && !getActivity().isFinishing()) {
            // The finished download, stored under the database name plus ".done", is renamed to
            // the database name before the host is told.
            new File(LanguageCoach.getInstance().getPath() + userLang.dbName + ".done")
                    .renameTo(new File(LanguageCoach.getInstance().getPath() + userLang.dbName));
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle buildBundle = new Bundle();
                    buildBundle.putInt("action", ACTION_LEARN_AV_LOADED);
                    // Passes on this fragment's level, code and sort arguments so the next screen
                    // selects the same phrases.
                    buildBundle.putInt("level", getArguments().getInt("level"));
                    buildBundle.putString("code", getArguments().getString("code"));
                    buildBundle.putString("sort", getArguments().getString("sort"));
                    actionListener.OnAction(buildBundle);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(data.getInt("percent"));
                    // A percent of 42 shows as "42%"; Locale.ENGLISH keeps ASCII digits.
                    progressText.setText(String.format(Locale.ENGLISH, "%d%%", data.getInt("percent")));
                }
            });
        }
    }

    /**
     * Shared by both buttons, which are told apart by their view tag, "load" or "cancel".
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = v.getTag().toString();
            if (tag.equals("load")) {
                if (!Util.checkNetwork(getActivity())) {
                    showAlertDialog(DIALOG_CONN_FAIL);
                    return;
                }
                btnLoad.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                // Queues the download to the database path under the user language's URL and
                // expected size; Cancel removes it by the same URL.
                LanguageCoach.getInstance().getDataLoader().addTask(
                        "lang",
                        LanguageCoach.getInstance().getPath() + userLang.dbName,
                        userLang.url,
                        userLang.size
                );
            } else if (tag.equals("cancel")) {
                btnLoad.setVisibility(View.VISIBLE);
                layoutProgress.setVisibility(View.GONE);
                LanguageCoach.getInstance().getDataLoader().removeTask(userLang.url);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putString("action", "title");
        bundle.putString("title", getString(R.string.learn_av));
        actionListener.OnAction(bundle);
        // If a download is already running, for example after rotation, the progress view is shown
        // at once instead of the Load button.
        if (LanguageCoach.getInstance().getDataLoader().getCurrentTask() != null) {
            layoutLoad.setVisibility(View.VISIBLE);
            btnLoad.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Activity)) {
            throw new RuntimeException("Fragment not implemented in context");
        }
        Activity activity = (Activity)context;
        try {
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException ignored) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.learn_av_init, container, false);
        // userLang is read here, before either button can use it.
        userLang = Main.getInstance().getUserLang();
        btnLoad = (Button)view.findViewById(R.id.btnLoad);
        btnLoad.setOnTouchListener(Util.btnTouchListener);
        btnLoad.setOnClickListener(btnClick);
        Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
        btnCancel.setOnTouchListener(Util.btnTouchListener);
        btnCancel.setOnClickListener(btnClick);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        layoutLoad = view.findViewById(R.id.layoutLoad);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        progressText = (TextView)view.findViewById(R.id.progressText);
        TextView infoText = (TextView)view.findViewById(R.id.infoText);
        infoText.setText(R.string.learn_av_text_full);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is delivered only while the fragment is resumed; onResume registers it again.
        LanguageCoach.getInstance().getDataLoader().removeCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LanguageCoach.getInstance().getDataLoader().addCallback(this);
    }

    public static  class AlertDialogFragment extends DialogFragment {
        /**
         * Stores the id in the arguments; onCreateDialog does not read it.
         */
        public static FragmentLearnAvInit.AlertDialogFragment newInstance(int id) {
            FragmentLearnAvInit.AlertDialogFragment fragment = new FragmentLearnAvInit.AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_error)
                    .setMessage(R.string.dialog_conn_fail)
                    .setNeutralButton(R.string.dialog_close, null)
                    .create();
        }
    }

    /**
     * The host receives the title update and the loaded action through this interface.
     */
    public interface OnActionListener {
        void OnAction(Bundle bundle);
    }
}
