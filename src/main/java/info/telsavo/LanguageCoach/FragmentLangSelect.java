/*
 * Lets the user pick an interface language from twenty flag buttons and stores it in the default
 * shared preferences. A tap only highlights a button and records its tag as the pending locale.
 * The select button saves it as user_locale, applies it to the app resources and reports
 * ACTION_SELECT_LANG_DONE to the host, while reset removes user_locale and applies default_locale.
 * onActivityCreated sets the screen title, saves default_locale on first run and highlights the
 * button matching the saved choice.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentLangSelect extends Fragment implements IConstants
{
  public static final String TAG = "FragmentLangSelect";
  private OnActionListener actionListener;
  private TextView btnSelect;
  private TextView btnReset;
  private ArrayList<ImageButton> buttons;
  /**
   * Locale code from the tag of the highlighted button; null until one is tapped or restored from
   * preferences.
   */
  private String locale;

  private View.OnClickListener btnClick = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // Clears every button before highlighting the tapped one, so at most one is marked.
      for (ImageButton ib : buttons)
        ib.setBackgroundColor(0);
      ((ImageButton) v).setBackgroundColor(0xFF33B5E5);
      locale = v.getTag().toString();
    }
  };

  private View.OnClickListener selectClick = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // Nothing is saved or applied until a button has been chosen.
      if (locale == null)
        return;

      // Uses the same file name as the default preferences, and mode 0 is private. commit writes
      // synchronously, before the locale is changed.
      SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", 0);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("user_locale", locale);
      editor.commit();

      DisplayMetrics dm = getResources().getDisplayMetrics();
      Configuration conf = getResources().getConfiguration();
      // Changes the resources' locale in place, so later string lookups use it.
      conf.locale = new Locale(locale);
      getResources().updateConfiguration(conf, dm);

      Bundle args = new Bundle();
      args.putInt("action", ACTION_SELECT_LANG_DONE);
      actionListener.OnAction(args);
    }
  };

  private View.OnClickListener resetClick = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", 0);
      SharedPreferences.Editor editor = settings.edit();
      editor.remove("user_locale");
      editor.commit();

      DisplayMetrics dm = getResources().getDisplayMetrics();
      Configuration conf = getResources().getConfiguration();
      // Falls back to "en" if default_locale was never stored, which onActivityCreated normally
      // prevents.
      conf.locale = new Locale(settings.getString("default_locale", "en"));
      getResources().updateConfiguration(conf, dm);

      Bundle args = new Bundle();
      args.putInt("action", ACTION_SELECT_LANG_DONE);
      actionListener.OnAction(args);
    }
  };

  // attach() fires => onCreate() => onCreateView() => onActivityCreated()
  @Override public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Bundle args = new Bundle();
    args.putInt("action", ACTION_SET_TITLE);
    args.putString("title", getString(R.string.default_lang));
    actionListener.OnAction(args);

    SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", 0);
    String defaultLocale = settings.getString("default_locale", null);
    // Only on first run, stores the language the resources resolved to at that point, so reset can
    // return to it.
    if (defaultLocale == null)
    {
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("default_locale", getString(R.string.locale));
      editor.commit();
    }

    // Overwrites any unsaved tap, so after recreation only the stored choice is highlighted.
    locale = settings.getString("user_locale", null);
    if (locale != null)
    {
      // Uses buttons built in onCreateView, which runs earlier in the lifecycle order noted above.
      for (ImageButton ib : buttons)
      {
        if (ib.getTag().toString().equals(locale))
        {
          ib.setBackgroundColor(0xFF33B5E5);
          break;
        }
      }
    }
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
    // Keeps the fields across configuration changes, while buttons are rebuilt in onCreateView.
    setRetainInstance(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.lang_select, container, false);
    btnSelect = (TextView) v.findViewById(R.id.btnSelect);
    btnSelect.setOnTouchListener(Util.btnTouchListener);
    btnSelect.setOnClickListener(selectClick);
    btnReset = (TextView) v.findViewById(R.id.btnReset);
    btnReset.setOnTouchListener(Util.btnTouchListener);
    btnReset.setOnClickListener(resetClick);
    buttons = new ArrayList<ImageButton>();
    // Looks up ids btnLang1 to btnLang20 by name. The layout must define all twenty, since a
    // missing id yields a null view here.
    for (int i = 1; i <= 20; i++)
    {
      ImageButton ib = (ImageButton) v.findViewById(getResources().getIdentifier("btnLang" + i, "id", getActivity().getPackageName()));
      ib.setOnTouchListener(Util.btnTouchListener);
      ib.setOnClickListener(btnClick);
      buttons.add(ib);
    }
    return v;
  }

  public interface OnActionListener
  {
    void OnAction(Bundle args);
  }
}
