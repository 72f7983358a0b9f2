/*
 * Lists the groups below a chosen code that hold phrases of a chosen level and have images, and
 * lets the user open one or start learning. The caller must set the arguments "code" and "level";
 * they drive the queries in setup, the Learn button and item clicks. setup reads nesting-2 rows
 * under the code that have a nesting-3 child at that level, keeps those with images, wraps each in
 * a Group, then sets the title from the code's own source text. Results go to the host activity as
 * OnActionListener bundles carrying an action, a code and a level.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Group;
import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;

import java.util.ArrayList;

public class FragmentGroups extends Fragment implements IConstants {

    public static final String TAG = "FragmentGroups";

    /**
     * Rebuilt by setup; the adapter and item clicks both index it by list position.
     */
    private ArrayList<Group> objectList;
    private ListView objectListView;

    /**
     * Read from a string resource; "ar" or "he" mirrors the row drawables.
     */
    private String appLocale;

    private OnActionListener actionListener;

    public FragmentGroups() {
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
            // The host must be an Activity implementing OnActionListener, or attaching throws.
            actionListener = (OnActionListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

        setRetainInstance(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, because setup sets the adapter on objectListView.
        setup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.groups, container, false);

        objectListView = (ListView) layout.findViewById(R.id.objectsListView);
        objectListView.setOnItemClickListener(objectClick);

        View mBtnLearn = layout.findViewById(R.id.btnLearn);

        // Forwards the fragment's own level and code arguments unchanged with ACTION_LEARN.
        OnClickListener mClickBtnLearn = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("action", ACTION_LEARN);
                intent.putExtra("level", getArguments().getInt("level"));
                intent.putExtra("code", getArguments().getString("code"));
                actionListener.OnAction(intent.getExtras());
            }
        };

        mBtnLearn.setOnClickListener(mClickBtnLearn);

        return layout;
    }

    private void setup() {
        appLocale = getString(R.string.locale);

        int previewSize = LanguageCoach.getInstance().getPreviewSize();
        Lang lang = new Lang(getActivity(), LanguageCoach.getInstance().getLocale(), LanguageCoach.getInstance().getPath());

        objectList = new ArrayList<>();

        SQLiteDatabase dbImages = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
        SQLiteDatabase dbLanguage = DatabaseHelper.getReadableDatabase(lang.dbName);

        if (dbLanguage != null && dbImages != null) {
            // The pattern code + ".%" matches direct and deeper descendants, and the subquery
            // keeps a group only when a nesting-3 row at the level lies under it. For example,
            // with code "3", row "3.1" is kept if a row such as "3.1.5" has that level.
            Cursor cursor = dbLanguage.rawQuery(
                    "SELECT code, source FROM PHRASES t1 WHERE nesting = 2 AND code LIKE ? AND " +
                            "(SELECT COUNT(*) FROM PHRASES WHERE nesting = 3 AND level = ? AND code LIKE t1.code || '.%') > 0",
                    new String[] {getArguments().getString("code") + ".%", String.valueOf(getArguments().getInt("level"))}
            );

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // GLOB uses "*" and is case-sensitive; a group is kept only if some image row
                // under its code has image1 set. COUNT always returns one row.
                Cursor c_img = dbImages.rawQuery(
                        "SELECT COUNT(*) AS N FROM images WHERE code GLOB ? AND image1 IS NOT NULL",
                        new String[] {cursor.getString(0) + ".*"}
                );

                c_img.moveToFirst();

                if (c_img.getInt(0) > 0) {
                    objectList.add(new Group(dbImages, getResources(), cursor.getString(0), cursor.getString(1), previewSize));
                }

                c_img.close();
            }

            cursor.close();

            // The title comes from the chosen code's own row; if no row matches, no title is sent.
            cursor = dbLanguage.rawQuery(
                    "SELECT source FROM PHRASES WHERE code = ?",
                    new String[] {getArguments().getString("code")}
            );

            if (cursor.moveToFirst()) {
                Intent intent = new Intent();
                intent.putExtra("action", ACTION_SET_TITLE);
                intent.putExtra("title", cursor.getString(0));
                actionListener.OnAction(intent.getExtras());
            }
            cursor.close();
        }

        // Each database that opened is closed. Unless both opened, the list stays empty.
        if (dbLanguage != null)
            dbLanguage.close();
        if (dbImages != null)
            dbImages.close();

        // The adapter is set even when the list is empty or the databases failed to open.
        objectListView.setAdapter(new DataAdapter());
    }

    private OnItemClickListener objectClick = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent();
            intent.putExtra("action", ACTION_PHRASES);
            // No header or footer is added to this list, so the click position indexes objectList
            // directly.
            intent.putExtra("code", objectList.get(position).code);
            intent.putExtra("level", getArguments().getInt("level"));
            actionListener.OnAction(intent.getExtras());
        }
    };

    class DataAdapter extends ArrayAdapter<Group> {
        DataAdapter() {
            super(getActivity(), R.layout.item_group, objectList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_group, parent, false);

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Group group = objectList.get(position);
            holder.id = position;
            holder.text.setText(group.group);

            // For right-to-left locales the arrow goes on the left and the picture on the right;
            // other locales get the reverse.
            if (appLocale.equals("ar") || appLocale.equals("he")) {
                //noinspection deprecation
                holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.arrow_left), null, group.picture, null);
            } else {
                //noinspection deprecation
                holder.text.setCompoundDrawablesWithIntrinsicBounds(group.picture, null, getResources().getDrawable(R.drawable.arrow_right), null);
            }

            return convertView;
        }
    }

    /**
     * id is the bound position, refreshed on every getView call.
     */
    static class ViewHolder {
        TextView text;
        int id;
    }
}
