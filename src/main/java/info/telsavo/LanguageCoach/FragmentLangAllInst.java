/*
 * Lists the installed course languages and lets the user open or delete one. setup() reads the
 * LANGUAGES and LOCALES tables from the user database and keeps only rows whose versioned file
 * exists under the app path. It then sorts them and binds them through LangAdapter to the list,
 * whose footer opens an info web page. A tap on a ready row sets the app locale on the
 * LanguageCoach singleton and asks the host activity for the achievements screen. A long press
 * stores the row in selectedLang and opens AlertDialogFragment, whose confirm button finds this
 * fragment by tag to delete the files and rebuild the list.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.UserDatabaseHelper;
import info.telsavo.LanguageCoach.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FragmentLangAllInst extends Fragment implements IConstants
{
  public static final String TAG = "FragmentLangAllInst";
  /**
   * Dialog id passed to AlertDialogFragment.newInstance and matched in its onCreateDialog switch.
   */
  private static final int DIALOG_DELETE = 0;
  private OnActionListener actionListener;
  private ProgressBar progress;
  private ListView langListView;
  private ArrayList<Lang> langList;
  /**
   * Created in onAttach, so setup() cannot run before the fragment is attached.
   */
  private UserDatabaseHelper localDbHelper;
  /**
   * Root folder for language files, read from the singleton in onActivityCreated and used in
   * setup() to test whether each language's file exists.
   */
  private String path;
  /**
   * Row chosen by the last long press; deleteLang() reads it after the user confirms, so it is set
   * before the dialog is shown.
   */
  private Lang selectedLang;

  private AdapterView.OnItemClickListener langClick = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      if (position == langList.size()) // ListView footer row
      {
        // The footer sits one index past the last item, e.g. with three languages it has position
        // 3, and opens the configured info site.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.info_site_url)));
        startActivity(intent);
      }
      else if (langList.get(position).state == Lang.STATE_READY)
      {
        // Only ready rows react to a tap. The locale is set before the host handles
        // ACTION_ACHIEVEMENTS.
        LanguageCoach.getInstance().setLocale(langList.get(position).locale);
        Bundle args = new Bundle();
        args.putInt("action", ACTION_ACHIEVEMENTS);
        actionListener.OnAction(args);
      }
    }
  };

  private AdapterView.OnItemLongClickListener langLongClick = new AdapterView.OnItemLongClickListener()
  {
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      // The footer and non-ready rows return false, leaving the long press unhandled so no dialog
      // opens.
      if (position < langList.size() && langList.get(position).state == Lang.STATE_READY)
      {
        selectedLang = langList.get(position);
        showAlertDialog(DIALOG_DELETE);
        return true;
      }
      return false;
    }
  };

  private void deleteLang()
  {
    // Removes the language database file and, if present, its SQLite rollback journal, then
    // reloads the list so the row disappears.
    File f = new File(LanguageCoach.getInstance().getPath() + selectedLang.dbName);
    f.delete();
    f = new File(LanguageCoach.getInstance().getPath() + selectedLang.dbName + "-journal");
    if (f.exists())
      f.delete();
    setup();
  }

  private void showAlertDialog(int id)
  {
    DialogFragment frag = AlertDialogFragment.newInstance(id);
    // Not cancelable, so the dialog closes only through its buttons.
    frag.setCancelable(false);
    frag.show(getFragmentManager(), "dialog");
  }

  // attach() fires => onCreate() => onCreateView() => onActivityCreated()
  @Override public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    path = LanguageCoach.getInstance().getPath();
    // With the instance retained, an existing list is reused rather than replaced when the
    // activity is recreated.
    if (langList == null)
      langList = new ArrayList<Lang>();
    setup();
  }

  @Override public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try                             // check if parent implements OnActionListener
    {
      actionListener = (OnActionListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("Parent must implement On...SelectedListener");
    }
    localDbHelper = new UserDatabaseHelper(activity);
    // Retaining the instance keeps langList and the other fields across configuration changes,
    // while the views are still rebuilt by onCreateView.
    setRetainInstance(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.lang_all, container, false);
    progress = (ProgressBar) v.findViewById(R.id.progress);
    langListView = (ListView) v.findViewById(R.id.langListView);
    langListView.setOnItemClickListener(langClick);
    langListView.setOnItemLongClickListener(langLongClick);
    ((TextView) v.findViewById(R.id.caption)).setText(R.string.lang_installed);
    View footer = getActivity().getLayoutInflater().inflate(R.layout.item_lang_footer, null);
    // The footer is added here, before setup() calls setAdapter, because older platform versions
    // require addFooterView to come first. It takes the position just after the last language.
    langListView.addFooterView(footer);
    return v;
  }

  /**
   * Rebuilds langList from scratch, hides the progress bar, shows the list and replaces its
   * adapter. It needs localDbHelper, path and the views, so it runs from onActivityCreated and
   * after a deletion.
   */
  public void setup()
  {
    langList.clear();
    SQLiteDatabase db = localDbHelper.getReadableDatabase();
    String userLocale = getString(R.string.locale);
    // A region suffix is stripped to the two-letter language, e.g. "pt_BR" becomes "pt", so both
    // LIKE patterns become "pt%".
    if (userLocale.contains("_"))
      userLocale = userLocale.substring(0, 2);
    int flagSize = LanguageCoach.getInstance().getFlagSize();
    // Leaves out the user's own language and joins the LOCALES row whose text is in the user's
    // language. DISTINCT drops duplicate rows from the join.
    Cursor cursor = db.rawQuery("SELECT DISTINCT t1.locale, t2.text, t1.flag, t1.size, t1.version " +
        " FROM LANGUAGES t1 JOIN LOCALES t2 ON t1.locale = t2.lang" +
        " WHERE t1.locale NOT LIKE ? AND t2.locale LIKE ?",
        new String[]{userLocale + "%", userLocale + "%"});
    // On an empty result isAfterLast is already true, so the loop is skipped and the list shows
    // only the footer.
    cursor.moveToFirst();
    while (!cursor.isAfterLast())
    {
      // A language counts as installed only if a file named locale plus "." plus version exists,
      // e.g. path + "de.3" for locale de at version 3.
      File file = new File(path + cursor.getString(0) + "." + cursor.getInt(4));
      String download = getString(R.string.url) + cursor.getString(0) + "." + cursor.getString(4);
      if (file.exists())
      {
        // Columns are read as locale, name text, flag blob, size and version; the size also gets a
        // display string from Util.convertSize.
        langList.add(new Lang(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(3), cursor.getInt(4),
            true, download, Util.convertSize(getActivity(), cursor.getInt(3)), flagSize));
      }
      cursor.moveToNext();
    }
    cursor.close();
    db.close();
    // Sorting uses Lang's natural ordering, and both click listeners index langList by the
    // resulting row positions.
    Collections.sort(langList);
    progress.setVisibility(View.GONE);
    langListView.setVisibility(View.VISIBLE);
    // A fresh adapter is set on each reload so the list redraws.
    langListView.setAdapter(new LangAdapter());
  }

  /**
   * Static, so the framework can recreate it. It holds no reference to the list fragment and finds
   * it by TAG, which requires that fragment to have been added with TAG.
   */
  public static class AlertDialogFragment extends DialogFragment
  {
    public static AlertDialogFragment newInstance(int id)
    {
      AlertDialogFragment frag = new AlertDialogFragment();
      Bundle args = new Bundle();
      args.putInt("id", id);
      frag.setArguments(args);
      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      // The id comes from the arguments bundle, so it survives recreation; an unknown id returns
      // null.
      int id = getArguments().getInt("id");
      switch (id)
      {
        case DIALOG_DELETE:
          return new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_delete).setMessage(R.string.dialog_delete).setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener()
          {
            // Both calls look up the list fragment by TAG. The negative button has no listener and
            // only dismisses the dialog.
            public void onClick(DialogInterface dialog, int id)
            {
              ((FragmentLangAllInst) getFragmentManager().findFragmentByTag(TAG)).deleteLang();
              ((FragmentLangAllInst) getFragmentManager().findFragmentByTag(TAG)).setup();
            }
          }).setNegativeButton(R.string.dialog_cancel, null).create();
      }
      return null;
    }
  }

  /**
   * Caches a row's child views in the row's tag so recycled rows skip findViewById.
   */
  static class ViewHolder
  {
    int id;
    TextView text1;
    TextView text2;
    TextView btnAction;
    TextView progressText;
    ImageView picture;
    ImageView arrow;
    View layoutProgress;
    ProgressBar progressBar;
  }

  /**
   * Backed by langList itself, so getView reads whatever setup() last put there.
   */
  class LangAdapter extends ArrayAdapter<Lang>
  {
    LangAdapter()
    {
      super(FragmentLangAllInst.this.getActivity(), R.layout.item_lang, langList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View row = convertView;
      ViewHolder holder;
      // A new row is inflated and its holder built only when no recycled view is passed in.
      if (row == null)
      {
        row = getActivity().getLayoutInflater().inflate(R.layout.item_lang, parent, false);
        holder = new ViewHolder();
        holder.text1 = (TextView) row.findViewById(R.id.text1);
        holder.text2 = (TextView) row.findViewById(R.id.text2);
        holder.picture = (ImageView) row.findViewById(R.id.picture);
        holder.arrow = (ImageView) row.findViewById(R.id.arrow);
        holder.btnAction = (TextView) row.findViewById(R.id.btnAction);
        holder.layoutProgress = row.findViewById(R.id.layoutProgress);
        holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
        holder.progressText = (TextView) row.findViewById(R.id.progressText);
        row.setTag(holder);
      }
      else
        holder = (ViewHolder) row.getTag();
      Lang langItem = langList.get(position);
      holder.id = position;
      holder.text1.setText(langItem.lang);
      holder.picture.setImageBitmap(langItem.flag);
      // Each state sets the visibility of the size text, action button, progress area and arrow;
      // ready rows show only name, flag and arrow.
      if (langItem.state == Lang.STATE_READY)
      {
        holder.text2.setVisibility(View.GONE);
        holder.btnAction.setVisibility(View.GONE);
        holder.layoutProgress.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.VISIBLE);
      }
      else if (langItem.state == Lang.STATE_LOAD)
      {
        holder.layoutProgress.setVisibility(View.GONE);
        holder.text2.setVisibility(View.VISIBLE);
        holder.text2.setText(langItem.sizeText);
        holder.btnAction.setVisibility(View.VISIBLE);
        holder.btnAction.setText(R.string.btn_load);
        holder.arrow.setVisibility(View.GONE);
      }
      else if (langItem.state == Lang.STATE_LOADING)
      {
        holder.text2.setVisibility(View.GONE);
        holder.layoutProgress.setVisibility(View.VISIBLE);
        holder.btnAction.setVisibility(View.VISIBLE);
        holder.btnAction.setText(R.string.dialog_cancel);
        holder.progressBar.setProgress(langItem.downloadedPercent);
        // The percentage is shown as text beside the bar, e.g. 42 becomes "42%".
        holder.progressText.setText("" + langItem.downloadedPercent + "%");
      }
      else if (langItem.state == Lang.STATE_INSTALLING)
      {
        holder.text2.setVisibility(View.GONE);
        holder.layoutProgress.setVisibility(View.VISIBLE);
        holder.btnAction.setVisibility(View.VISIBLE);
        holder.btnAction.setText(R.string.dialog_cancel);
        holder.btnAction.setEnabled(false);
        // An installing row shows a full bar with a setup caption instead of a percentage, and its
        // action button is disabled.
        holder.progressBar.setProgress(100);
        holder.progressText.setText(R.string.language_setup);
      }
      return row;
    }
  }

  /**
   * The host activity must implement this, as onAttach checks; args carry an "action" int from
   * IConstants.
   */
  public interface OnActionListener
  {
    void OnAction(Bundle args);
  }
}
