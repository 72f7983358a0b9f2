/*
 * Shows how many phrases sit at each of five learning levels, and lets the user open a level or
 * reset all progress. setup builds one Level per level index. It first counts qualifying phrases
 * in the language database joined with the attached images database, then adds matching rows from
 * the custom database, and finally binds the list to the ListView through DataAdapter. A row click
 * reports to the host activity through OnActionListener, while the confirmation dialog calls setup
 * again with reset true. The levelList and colors fields are shared by setup, the adapter and the
 * touch listener, all indexed by level position.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentAchievements extends Fragment implements IConstants {

    public static final String TAG = "FragmentAchievements";
    /**
     * Dialog ids are passed to AlertDialogFragment in its arguments; DIALOG_DELETE_RES also serves
     * as the default branch there.
     */
    private static final int DIALOG_DB_FAIL = 0;
    private static final int DIALOG_DELETE_RES = 1;

    /**
     * Holds one entry per level index from 0 to 4, so list position, level index and Level.num all
     * match; the adapter reads this list directly.
     */
    private ArrayList<Level> levelList;
    private ListView achievementListView;
    /**
     * Row background colours indexed by level; the touch listener reads it again to restore a row
     * after a press.
     */
    private String[] colors;

    /**
     * The host activity, cast in onAttach; every action bundle this fragment produces goes through
     * it.
     */
    private OnActionListener actionListener;

    public FragmentAchievements() {
    }

    public interface OnActionListener {
        void OnAction(Bundle extras);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an Activity that implements OnActionListener, otherwise attaching fails
        // with an exception.
        if (! (context instanceof Activity)) {
            throw new RuntimeException("Fragment not implemented in context");
        }

        Activity act = (Activity) context;

        try {
            actionListener = (OnActionListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

        // The retained instance keeps fields such as levelList and colors across configuration
        // changes, while views are recreated.
        setRetainInstance(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setup needs achievementListView and the activity, so it runs here after onCreateView;
        // false keeps stored levels untouched.
        setup(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.achievements, container, false);

        // A fresh list is made on each view creation, before setup fills it.
        levelList = new ArrayList<>();

        achievementListView = (ListView) layout.findViewById(R.id.achievementListView);

        // The footer is added here, before setup sets the adapter.
        View footer = getActivity().getLayoutInflater().inflate(R.layout.achievement_footer, null, false);
        achievementListView.addFooterView(footer);

        return layout;
    }

    /**
     * The title is sent first, so it appears even when the language database fails and setup
     * returns early.
     */
    private void setup(boolean reset) {
        Intent intent;

        intent = new Intent();
        intent.putExtra("action", ACTION_SET_TITLE);
        intent.putExtra("title", getString(R.string.achievements));
        actionListener.OnAction(intent.getExtras());

        Lang lang = new Lang(getActivity(), LanguageCoach.getInstance().getLocale(), LanguageCoach.getInstance().getPath());

        // A Lang without a locale stops the build; the error dialog's only button backs out of the
        // screen.
        if (lang.locale == null) {
            showAlertDialog(DIALOG_DB_FAIL);
            return;
        }

        // The loops below run over levelName.length, so colors must have at least as many entries.
        String[] levelName = {
                getString(R.string.achievement_level_1),
                getString(R.string.achievement_level_2),
                getString(R.string.achievement_level_3),
                getString(R.string.achievement_level_4),
                getString(R.string.achievement_level_5)
        };

        colors = new String[] {
                "#C9C4A4",
                "#F5D9A7",
                "#FFF3C3",
                "#B9D7CD",
                "#D8E394"
        };

        // Clearing prevents a second setup run, after a reset, from appending a duplicate set of
        // levels.
        levelList.clear();

        DatabaseHelper.upgradeDatabase(lang.dbName);

        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(lang.dbName);

        if (reset) {
            ContentValues cv = new ContentValues();
            cv.put("level", 0);
            // A null where clause updates every row, so every phrase goes back to level 0.
            db.update("PHRASES", cv, null, null);
        }

        // Builds the images database path as the OBB directory, a slash, then the database name,
        // so it can be attached under the alias dbImages and joined in one query.
        String statement = String.format(
                Locale.getDefault(),
                "%s/%s",
                getActivity().getObbDir(),
                LanguageCoach.getInstance().getImagesDatabase()
        );

        db.execSQL("ATTACH DATABASE '" + statement + "' as dbImages");

        // For level i, counts nesting-3 phrases at that level whose code has a non-null image1.
        // COUNT always yields one row, so moveToFirst and getInt(0) give 0 when nothing matches.
        for (int i = 0, n = levelName.length; i < n; i++) {
            Cursor cursor = db.rawQuery(
                    "SELECT COUNT(t1.code) FROM PHRASES t1 JOIN dbImages.images t2 ON t1.code = t2.code " +
                            "WHERE t1.level = ? AND t1.nesting = 3 AND t2.image1 IS NOT NULL",
                    new String[] {String.valueOf(i)}
            );

            cursor.moveToFirst();
            Level level = new Level(i, levelName[i], cursor.getInt(0), colors[i]);
            levelList.add(level);
            cursor.close();
        }

        // The language handle is closed before the variable is reused for the custom database.
        db.close();

        db = DatabaseHelper.getWritableDatabase(CUSTOM_DB);
        SQLiteDatabase dbImages = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());

        // The custom pass only adds to counts already set by the first pass; if either database is
        // missing, the first counts stand.
        if (db != null && dbImages != null) {

            if (reset) {
                ContentValues cv = new ContentValues();
                cv.put("level", 0);
                db.update("PHRASES", cv, null, null);
            }

            // Custom phrases are filtered by level and by the current locale.
            for (int i = 0, n = levelName.length; i < n; i++) {
                String[] selectionArgs = new String[2];
                selectionArgs[0] = String.valueOf(i);
                selectionArgs[1] = LanguageCoach.getInstance().getLocale();

                Cursor cursor = db.rawQuery(
                        "SELECT code FROM phrases WHERE level = ? AND locale = ?",
                        selectionArgs
                );

                for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Codes containing a dot count only when Util.phraseHasImage accepts them, and
                    // codes without a dot always count. For example, at level 2 a row "1.4" with
                    // no image adds nothing, while a row "x" adds 1.
                    if (cursor.getString(0).contains(".")) {
                        if (Util.phraseHasImage(dbImages, cursor.getString(0))) {
                            levelList.get(i).count++;
                        }
                    } else {
                        levelList.get(i).count++;
                    }
                }

                cursor.close();
            }
        }

        if (db != null) db.close();
        if (dbImages != null) dbImages.close();

        // A new adapter on each run makes the list show the refreshed counts.
        achievementListView.setAdapter(new DataAdapter());
    }

    private View.OnClickListener levelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // holder.id is the row position, which equals the level index, so it picks the
            // matching Level.
            ViewHolder holder = (ViewHolder) v.getTag();

            Intent intent = new Intent();
            intent.putExtra("action", ACTION_THEMES);
            Level level = levelList.get(holder.id);
            intent.putExtra("level", level.num);
            actionListener.OnAction(intent.getExtras());
        }
    };

    /**
     * The row turns a press colour on down and gets its level colour back on up or cancel.
     * Returning false lets the same touch still reach the click listener.
     */
    private View.OnTouchListener levelTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder holder = (ViewHolder) v.getTag();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(Color.parseColor("#AFBBCC"));
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundColor(Color.parseColor(colors[holder.id]));
            }
            return false;
        }
    };

    class DataAdapter extends ArrayAdapter<Level> {
        DataAdapter() {
            super(getActivity(), R.layout.item_achievement, levelList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_achievement, parent, false);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.rowLayout);

                holder.name.setTypeface(LanguageCoach.getInstance().getFont());
                holder.count.setTypeface(LanguageCoach.getInstance().getFont());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Level level = levelList.get(position);
            // Set on every bind, because a recycled row view can move to a different position.
            holder.id = position;
            holder.name.setText(level.name);
            holder.count.setText(String.valueOf(level.count));
            holder.rowLayout.setBackgroundColor(Color.parseColor(level.color));

            // Only levels with at least one phrase get listeners; empty levels are greyed out and
            // not clickable.
            if (level.count > 0) {
                holder.name.setTextColor(Color.BLACK);
                holder.count.setTextColor(Color.BLACK);
                convertView.setOnTouchListener(levelTouchListener);
                convertView.setOnClickListener(levelClickListener);
            } else {
                holder.name.setTextColor(Color.GRAY);
                holder.count.setTextColor(Color.GRAY);
                // A recycled row may still carry the listeners of a level with phrases.
                convertView.setOnTouchListener(null);
                convertView.setOnClickListener(null);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        TextView name, count;
        LinearLayout rowLayout;
        int id;
    }

    /**
     * Only asks for confirmation; the actual reset runs when the user answers yes.
     */
    public void clearResults() {
        showAlertDialog(DIALOG_DELETE_RES);
    }

    @SuppressWarnings("ConstantConditions")
    private void showAlertDialog(int id) {
        DialogFragment alert = AlertDialogFragment.newInstance(id);
        // A non-cancelable dialog can only be closed by one of its buttons.
        alert.setCancelable(false);
        alert.show(getFragmentManager(), "dialog");
    }

    public static class AlertDialogFragment extends DialogFragment {

        /**
         * The id travels in the arguments so the dialog can rebuild itself if it is recreated.
         */
        public static AlertDialogFragment newInstance(int id) {
            AlertDialogFragment frag = new AlertDialogFragment();

            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);

            return frag;
        }

        @NonNull
        @SuppressWarnings("ConstantConditions")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int id = getArguments().getInt("id");

            Dialog dialog;

            // Any id other than DIALOG_DB_FAIL gets the delete confirmation.
            switch(id) {
                case DIALOG_DB_FAIL:
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_error)
                            .setMessage(R.string.dialog_db_fail)
                            .setNeutralButton(R.string.dialog_close,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().onBackPressed();
                                        }
                                    }
                            )
                            .create();
                    break;

                case DIALOG_DELETE_RES:
                default:
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.achievements_delete)
                            .setMessage(R.string.achievements_delete_confirm)
                            .setPositiveButton(R.string.btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The nested class is static and has no outer
                                            // reference, so it finds the screen by TAG; the
                                            // fragment must have been added under that tag.
                                            FragmentAchievements fr = (FragmentAchievements) getFragmentManager().findFragmentByTag(TAG);
                                            fr.setup(true);
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.btn_no, null)
                            .create();
                    break;
            }

            return dialog;
        }
    }

    /**
     * count starts from the first query in setup and is raised in the custom database pass; num
     * equals the list index.
     */
    private class Level {
        public int num, count;
        public String name, color;

        Level(int num, String name, int count, String color) {
            this.num = num;
            this.name = name;
            this.count = count;
            this.color = color;
        }
    }
}
