/*
 * Runs the app's single activity, which swaps fragments in one main container in response to
 * action bundles that its fragments send back through OnAction, each keyed by an "action" int.
 * Every navigation step replaces the main container and records a back stack entry named after the
 * fragment's tag. A back stack listener turns the top entry's name into a menu type, redraws the
 * options menu, toggles the up arrow and, on tablets, shows the right pane only at the root.
 * onCreate detects a tablet from the layout, derives shared sizes from the screen and initialises
 * the shared LanguageCoach singleton once per process. On learn screens, Back and up are routed
 * through ILearn so the current exercise is finished rather than simply popped.
 */
package info.telsavo.LanguageCoach;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DataLoader;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.ILearn;
import info.telsavo.LanguageCoach.util.UserDatabaseHelper;
import info.telsavo.LanguageCoach.util.Util;

import java.io.File;
import java.util.Locale;

public class Main extends FragmentActivity implements IConstants, FragmentStart.OnActionListener, FragmentLangAll.OnActionListener, FragmentLangAllInst.OnActionListener,
	FragmentAchievements.OnActionListener, FragmentThemes.OnActionListener, FragmentGroups.OnActionListener, FragmentPhrases.OnActionListener,
	FragmentPhrasesEditor.OnActionListener, FragmentPhraseSelect.OnActionListener, FragmentPhraseView.OnActionListener, FragmentLearnSelect.OnActionListener, 
	FragmentLearnOne.OnActionListener, FragmentLearnTwo.OnActionListener, FragmentLearnThree.OnActionListener, FragmentLearnFour.OnActionListener, 
	FragmentLearnFive.OnActionListener, FragmentLearnSix.OnActionListener, FragmentLearnSeven.OnActionListener, FragmentLearnEight.OnActionListener, 
	FragmentInfo.OnActionListener, FragmentLangSelect.OnActionListener, FragmentLearnAv.OnActionListener, FragmentLearnAvInit.OnActionListener,
	FragmentSettings.OnActionListener, FragmentSync.OnActionListener, FragmentReg.OnActionListener, LearnSelectTablet.OnActionListener
{
	/**
	 * Set true when state is saved and reset in onResume; onDestroy destroys the shared data
	 * loader only while this is false, so a destroy that follows a state save, as on rotation,
	 * keeps the loader alive.
	 */
	private boolean isRotate;
	/**
	 * Menu selector from 0 to 5, derived from the top back stack entry; onCreateOptionsMenu picks
	 * the menu from it, and the value 3 also makes Back and up finish the current learn exercise.
	 */
	private int menuType;
	/**
	 * Name of the top back stack entry as last read by setMenuType or the listener; it is not
	 * cleared when the stack empties.
	 */
	private String topFragmentTag;
	/**
	 * Title TextView inside the custom action bar view inflated in onCreate; setAbTitle writes to
	 * it.
	 */
	private TextView actionBarView;
	/**
	 * Filled by checkUserLangDb and stays null until that method has run once.
	 */
	private Lang userLang;
	/**
	 * Static pointer to the most recently created instance, set in onCreate; it is null before the
	 * first onCreate.
	 */
	private static Main self;
	/**
	 * Second pane that only tablet layouts contain, so a null value here means a phone.
	 */
	private View rightContainer;
	private boolean isTablet;
	/**
	 * Static, so it is shared by every instance in the process; set on tablets when
	 * ACTION_LEARN_FINISH arrives and consumed by onResume, which then pops back to the
	 * achievements screen.
	 */
	private static boolean isLearnFinished;
	
	/**
	 * Returns the instance stored by the latest onCreate, which may be null before any activity
	 * has been created.
	 */
	public static Main getInstance()
	{
		return self;
	}

	/**
	 * The text is copied into a final local so the anonymous Runnable can capture it, and the
	 * update is posted through runOnUiThread so callers on any thread can change the title.
	 */
	private void setAbTitle(String text)
	{
		final String t = text;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				actionBarView.setText(t);
			}
		});
	}
	
	/**
	 * Acts only on tablets, where rightContainer exists; it hides the second pane and drops the up
	 * arrow, and the action bar is null-checked because the window may have none.
	 */
	@SuppressLint("NewApi")
	private void hideRightFragment()
	{
		if (rightContainer != null)
		{
			rightContainer.setVisibility(View.GONE);
			
			if(getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}
	
	/**
	 * Maps the top back stack entry to a menu: 1 for languages or an empty stack, 2 for
	 * achievements, 3 for the learn screens, 4 for phrases, 5 for the phrases editor, and 0 for
	 * everything else, which means no menu. The tags must match those used in OnAction.
	 */
	private void setMenuType(int backStackCount)
	{
		menuType = 0;
		
		if (backStackCount == 0)
		{
			menuType = 1;
		}
		else
		{
			// The top entry sits at index count minus one; for example, with three entries and a
			// top entry named "FragmentLearnFive", index 2 is read and menuType becomes 3.
			topFragmentTag = getSupportFragmentManager().getBackStackEntryAt(backStackCount-1).getName();
	
	    	if(topFragmentTag.equals("FragmentLangAll"))
	    	{
	    		menuType = 1;
	    	}
	    	else if(topFragmentTag.equals("FragmentAchievements"))
	    	{
	    		menuType = 2;
	    	}
	    	else if(topFragmentTag.equals("FragmentLearnOne") || topFragmentTag.equals("FragmentLearnTwo") || topFragmentTag.equals("FragmentLearnThree")
	    			|| topFragmentTag.equals("FragmentLearnFour") || topFragmentTag.equals("FragmentLearnFive") || topFragmentTag.equals("FragmentLearnSix")
	    			|| topFragmentTag.equals("FragmentLearnSeven") || topFragmentTag.equals("FragmentLearnEight"))
	    	{
	    		menuType = 3;
	    	}
	    	else if(topFragmentTag.equals("FragmentPrases"))
	    	{
	    		menuType = 4;
	    	}
	    	else if(topFragmentTag.equals("FragmentPhrasesEditor"))
	    	{
	    		menuType = 5;
	    	}
		}
	}
	
	/**
	 * Reloads userLang for the UI language: takes the locale string resource, queries the user
	 * database for that language joined to its name in the same locale, and records whether the
	 * language's file is already present on disk.
	 */
	public void checkUserLangDb()
	{
		UserDatabaseHelper dbAdapter_ = new UserDatabaseHelper(this);
		SQLiteDatabase userDb_ = dbAdapter_.getReadableDatabase(); 
		String userLocale_ = getString(R.string.locale);
		Cursor cursor_;
        File file_;
        String url_;
        
        // A regional locale is cut to its first two letters, so "pt_BR" is looked up as "pt".
        if(userLocale_.contains("_"))
		{
			userLocale_ = userLocale_.substring(0, 2);
		}
		
		cursor_ = userDb_.rawQuery("SELECT DISTINCT t1.locale, t2.text, t1.size, t1.version " +
				" FROM LANGUAGES t1 JOIN LOCALES t2 ON t1.locale = t2.lang " + 
				"WHERE t1.locale = ? AND t2.locale = ?", new String[]{userLocale_, userLocale_});
		// The first row is read without checking the result of moveToFirst, so a matching
		// LANGUAGES and LOCALES row must exist.
		cursor_.moveToFirst();
		
		// Locale and version make up the file name, so locale "de" at version 3 is looked for as
		// the LanguageCoach path followed by "de.3"; exists() on this file becomes the Lang's
		// installed flag.
		file_ = new File(LanguageCoach.getInstance().getPath() + cursor_.getString(0) + "." + cursor_.getInt(3));
		// The download URL uses the same locale.version suffix, appended to the url string
		// resource.
		url_ = getString(R.string.url) + cursor_.getString(0) + "." + cursor_.getString(3);
		userLang = new Lang(cursor_.getString(0), cursor_.getString(1), null,
								cursor_.getInt(2), cursor_.getInt(3), file_.exists(), url_, Util.convertSize(this, cursor_.getInt(2)), 0);
		// Cursor and database are both closed here; userLang holds only the values already read.
		cursor_.close();
		userDb_.close();
	}
	
	public Lang getUserLang()
	{
		return userLang;
	}
	
	@SuppressLint("NewApi")
	@Override 
	protected void onCreate(Bundle savedInstanceState)
    {
        int passHeight_;
        int sideWidth_;
        int catHeight_;
        int w_;
        int h_;
        Display display_;
        DisplayMetrics metrics_ = new DisplayMetrics();
    	
    	// The action bar feature has to be requested before any content is set, which is why this
    	// call comes before super.onCreate and setContentView.
    	this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		self = this;
		// Only tablet layouts include the right container, so finding it is the sole test that
		// sets isTablet.
		rightContainer = findViewById(R.id.fragmentContainerRight); 
		
		if(rightContainer != null)
		{
			//TABLET
			isTablet = true;
		}
		else
		{
			// Phones are locked to portrait, so the phone branch of the size calculation always
			// sees portrait metrics.
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		
		display_ = getWindowManager().getDefaultDisplay();
    	display_.getMetrics(metrics_);
    	
        w_  = metrics_.widthPixels;
        h_ = metrics_.heightPixels;
        
        // Integer sizes for LanguageCoach.init: a 1280x800 landscape tablet gets 106, 91 and 400;
        // an 800x1280 portrait tablet gets 133, 80 and 600; a 720-wide phone gets 120, 120 and
        // 540.
        if(isTablet)
        {
	        if(w_ > h_)
	        {
	        	passHeight_ = (w_/2)/6;
	        	sideWidth_ = (w_/2)/7;
	        	catHeight_ = h_/2;
	        }
	        else
	        {
	        	passHeight_ = w_/6;
	        	sideWidth_ = w_/10;
	        	catHeight_ = (w_/4) * 3;
	        }
        }
        else
        {
        	passHeight_ = w_/6;
        	sideWidth_ = passHeight_;
        	catHeight_ = (w_/4) * 3;
        }
        
        // The singleton is initialised only while it has no DataLoader, so a recreated activity,
        // as after rotation, reuses the earlier setup, including sizes computed for the first
        // orientation.
        if(LanguageCoach.getInstance().getDataLoader() == null)
        {
        	// Name of the first expansion file found, empty if there is none
        	String mainObb_ = "";
        	
        	// Versions are tried in array order and the first existing file wins; for version 5
        	// the name is main.5 followed by the package name and ".obb", and Locale.ENGLISH keeps
        	// the digits ASCII whatever the device locale.
        	for(int v_ : getResources().getIntArray(R.array.version))
        	{
        		if(new File(String.format(Locale.ENGLISH, "%s/main.%d.%s.obb", getObbDir(), v_, getPackageName())).exists())
        		{
        			mainObb_ = String.format(Locale.ENGLISH, "main.%d.%s.obb", v_, getPackageName());
        			break;
        		}
        	}
        	
        	// The files directory path is passed with a trailing slash, together with the
        	// expansion file name, which may be empty, a bold font from assets, the three sizes,
        	// the tablet flag and a new DataLoader.
        	LanguageCoach.getInstance().init(getFilesDir().getPath() + "/", mainObb_, 
        			"CHANGE_ME", Typeface.createFromAsset(getAssets(), "fonts/FreeSansBold.ttf"), 
        			passHeight_, sideWidth_, catHeight_, isTablet, new DataLoader());
        }
        
        // Database paths are set on every create, not only when the singleton is first
        // initialised.
        DatabaseHelper.setPath(getFilesDir().getPath() + "/", getObbDir().getPath() + "/");
        DatabaseHelper.checkCustomDatabase(CUSTOM_DB);
        
        // Registered on each onCreate; it runs after every push or pop and keeps the menu, the up
        // arrow and the tablet pane in step with the stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() 
        {
            public void onBackStackChanged()
            {
                int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
                setMenuType(backStackCount);
                if (backStackCount > 0)
                {
                	topFragmentTag = getSupportFragmentManager().getBackStackEntryAt(backStackCount-1).getName();
                	
                	if(topFragmentTag.equals("FragmentLangAll"))
                	{
                		menuType = 1;
                	}
                	else if(topFragmentTag.equals("FragmentAchievements"))
                	{
                		menuType = 2;
                	}
                	else if(topFragmentTag.equals("FragmentLearnOne") || topFragmentTag.equals("FragmentLearnTwo") || topFragmentTag.equals("FragmentLearnThree")
                			|| topFragmentTag.equals("FragmentLearnFour") || topFragmentTag.equals("FragmentLearnFive") || topFragmentTag.equals("FragmentLearnSix")
                			|| topFragmentTag.equals("FragmentLearnSeven") || topFragmentTag.equals("FragmentLearnEight"))
                	{
                		menuType = 3;
                	}
                	else if(topFragmentTag.equals("FragmentPrases"))
                	{
                		menuType = 4;
                	}
                	else if(topFragmentTag.equals("FragmentPhrasesEditor"))
                	{
                		menuType = 5;
                	}
                }
                else
                {
                	menuType = 1;
                }
                
                // Forces onCreateOptionsMenu to run again so the inflated menu matches the new
                // menuType.
                invalidateOptionsMenu();
                
                ActionBar ab_ = getActionBar();
                
                if(ab_ != null)
                {
                	// The up arrow is shown whenever there is an entry to pop and hidden at the
                	// root.
                	if(backStackCount == 0)
            		{
                		ab_.setDisplayHomeAsUpEnabled(false);
            		}
                	else
                	{
                		ab_.setDisplayHomeAsUpEnabled(true);
            		}
                }
                
                // On tablets the right pane is visible only at the root; any pushed screen takes
                // the whole window.
                if(isTablet)
        		{
	                if (backStackCount == 0)
	                {
	                	rightContainer.setVisibility(View.VISIBLE);
	                }
	                else
	                {
	                	rightContainer.setVisibility(View.GONE);
	                }
        		}
            }
        });
        
        // ACTION BAR ////////////////////
        LayoutInflater inflater_ = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; only its title TextView is kept, for setAbTitle.
		View customView_ = inflater_.inflate(R.layout.action_bar, null);
		actionBarView = (TextView)customView_.findViewById(R.id.title);
		
		ActionBar ab_ = getActionBar();
		
		if(ab_ != null)
		{
			// The custom view replaces the built-in title, which is hidden on the next line.
			ab_.setDisplayShowCustomEnabled(true);
			ab_.setDisplayShowTitleEnabled(false);
			
			try
			{
				// Devices whose ActionBar lacks setIcon throw NoSuchMethodError, which is
				// swallowed so the default icon stays.
				ab_.setIcon(R.drawable.ic_ab);
			}
			catch(NoSuchMethodError e)
			{
				
			}
            
			ab_.setDisplayShowCustomEnabled(true);
			// Centered layout params place the custom title in the middle of the bar.
			ab_.setCustomView(customView_, new ActionBar.LayoutParams(Gravity.CENTER));
		}
		//////////////////////////////////
        
        if(savedInstanceState == null)
        {
	        // Only on a fresh start is the start screen added, outside the back stack; when state
	        // is restored the fragment manager brings back the previous fragments.
	        FragmentTransaction ft_ = getSupportFragmentManager().beginTransaction();

			ft_.add(R.id.fragmentContainer, new FragmentStart(), "FragmentStart");
	        ft_.commit();
        }
        else if(isTablet)
        {
        	// After a restore this block re-applies the pane visibility, menu type and up arrow
        	// that the listener would set for the restored stack depth.
        	int count_ = getSupportFragmentManager().getBackStackEntryCount();
        	
			rightContainer.setVisibility(count_ == 0 ? View.VISIBLE : View.GONE);
			
			setMenuType(count_);
			invalidateOptionsMenu();
			
			if(ab_ != null)
        	{
				if(count_ == 0)
            	{
					ab_.setDisplayHomeAsUpEnabled(false);
            	}
            	else
            	{
            		ab_.setDisplayHomeAsUpEnabled(true);
            	}
        	}
        }
    }
	
	@SuppressLint("NewApi")
	@Override
	public void OnAction(Bundle actionData)
	{
		// A bundle without "action" yields 0, and an action matching no branch does nothing; most
		// branches pass the whole bundle on as the new fragment's arguments.
		int action = actionData.getInt("action");
		Fragment f; 
		FragmentManager fm_ = getSupportFragmentManager();
		FragmentTransaction ft_;
		String tag_;
		
		if(action == ACTION_SET_TITLE)
		{
			setAbTitle(actionData.getString("title"));
		}
		else if(action == ACTION_SHOW_LANG)
		{
			menuType = 1;
			Bundle args_ = new Bundle();
			
			// Tablets list only available languages here and show the installed list in the right
			// pane; phones list every language.
			args_.putInt("filter", isTablet ? LANG_AVAILABLE : LANG_ALL);
			f = new FragmentLangAll();
	        f.setArguments(args_);
	        ft_ = fm_.beginTransaction();
	        ft_.replace(R.id.fragmentContainer, f, "FragmentLangAll");
	        // This replace is not added to the back stack. It, and the tablet's second pane, may be
	        // committed after state was saved, and that loss is accepted.
	        ft_.commitAllowingStateLoss();
	        
	        if(isTablet)
	        {
		        rightContainer.setVisibility(View.VISIBLE);
		        f = new FragmentLangAllInst();
		        ft_ = fm_.beginTransaction();
		        ft_.add(R.id.fragmentContainerRight, f, "FragmentLangAllInst");
		        ft_.commitAllowingStateLoss();
	        }
			
			invalidateOptionsMenu();
		}
		else if(action == ACTION_ONE_FRAGMENT)
		{
			hideRightFragment();
		}
		else if(action == ACTION_LEARN_FINISH)
		{	
			// On tablets learning runs in the LearnSelectTablet activity, so the pop is deferred
			// to onResume; on phones flag 0 pops back to the achievements entry and keeps it.
			if(isTablet)
			{
				isLearnFinished = true;
			}
			else
			{
				fm_.popBackStackImmediate("FragmentAchievements", 0);
			}
		}
		else if(action == ACTION_3_PHRASES)
		{
			// Flag 0 keeps the FragmentLearnSelect entry itself, and that fragment, found by tag
			// and cast, must be present for the dialog to be shown.
			fm_.popBackStack("FragmentLearnSelect", 0);
			((FragmentLearnSelect)fm_.findFragmentByTag("FragmentLearnSelect")).dialogThreePhrases();
		}
		else if(action == ACTION_NO_PHRASES)
		{
			fm_.popBackStack("FragmentLearnSelect", 0);
			((FragmentLearnSelect)fm_.findFragmentByTag("FragmentLearnSelect")).dialogNoPhrases();
		}
		else if(action == ACTION_ACHIEVEMENTS)
		{
			f = new FragmentAchievements();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentAchievements");
			ft_.addToBackStack("FragmentAchievements");
			ft_.commit();
		}
		else if(action == ACTION_THEMES)
		{
			f = new FragmentThemes();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentThemes");
			ft_.addToBackStack("FragmentThemes");
			ft_.commit();
		}
		else if(action == ACTION_GROUPS)
		{
			f = new FragmentGroups();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentGroups");
			ft_.addToBackStack("FragmentGroups");
			ft_.commit();
		}
		else if(action == ACTION_PHRASES)
		{
			f = new FragmentPhrases();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			// The tag and back stack name here are the ones setMenuType and onCreateOptionsMenu
			// look up for menu type 4.
			ft_.replace(R.id.fragmentContainer, f, "FragmentPrases");
			ft_.addToBackStack("FragmentPrases");
			ft_.commit();
		}
		else if(action == ACTION_PHRASE_VIEW)
		{
			f = new FragmentPhraseView();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentPhraseView");
			ft_.addToBackStack("FragmentPhraseView");
			ft_.commit();
		}
		else if(action == ACTION_EDITOR)
		{
			f = new FragmentPhrasesEditor();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentPhrasesEditor");
			ft_.addToBackStack("FragmentPhrasesEditor");
			ft_.commit();
		}
		else if(action == ACTION_SELECT_PHRASES)
		{
			f = new FragmentPhraseSelect();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentPhraseSelect");
			ft_.addToBackStack("FragmentPhraseSelect");
			ft_.commit();
		}
		else if(action == ACTION_LEARN)
		{
			if(!isTablet)
			{
				f = new FragmentLearnSelect();
				f.setArguments(actionData);
				ft_ = fm_.beginTransaction();
				ft_.replace(R.id.fragmentContainer, f, "FragmentLearnSelect");
				ft_.addToBackStack("FragmentLearnSelect");
				ft_.commit();
			}
			else
			{
				// Tablets open learn selection as a separate activity with request code 0 instead
				// of a fragment.
				Intent i = new Intent(Main.this, LearnSelectTablet.class);
				i.putExtras(actionData);
				startActivityForResult(i, 0);
			}
		}
		else if(action == ACTION_LEARN_1)
		{
			f = new FragmentLearnOne();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnOne");
			ft_.addToBackStack("FragmentLearnOne");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_2)
		{
			f = new FragmentLearnTwo();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnTwo");
			ft_.addToBackStack("FragmentLearnTwo");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_3)
		{
			f = new FragmentLearnThree();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnThree");
			ft_.addToBackStack("FragmentLearnThree");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_4)
		{
			f = new FragmentLearnFour();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnFour");
			ft_.addToBackStack("FragmentLearnFour");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_5)
		{
			f = new FragmentLearnFive();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnFive");
			ft_.addToBackStack("FragmentLearnFive");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_6)
		{
			f = new FragmentLearnSix();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnSix");
			ft_.addToBackStack("FragmentLearnSix");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_7)
		{
			f = new FragmentLearnSeven();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnSeven");
			ft_.addToBackStack("FragmentLearnSeven");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_8)
		{
			f = new FragmentLearnEight();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, f, "FragmentLearnEight");
			ft_.addToBackStack("FragmentLearnEight");
			ft_.commit();
		}
		else if(action == ACTION_LEARN_AV)
		{
			// userLang is reloaded each time, so the check below sees whether the language file
			// exists right now, choosing the learn screen or its setup screen.
			checkUserLangDb();
			
			if(userLang.exists)
			{
				f = new FragmentLearnAv();
				f.setArguments(actionData);
				ft_ = fm_.beginTransaction();
				ft_.replace(R.id.fragmentContainer, f, "FragmentLearnAv");
				ft_.addToBackStack("FragmentLearnAv");
				ft_.commit();
			}
			else
			{
				f = new FragmentLearnAvInit();
				f.setArguments(actionData);
				ft_ = fm_.beginTransaction();
				ft_.replace(R.id.fragmentContainer, f, "LearnAvInit");
				ft_.addToBackStack("LearnAvInit");
				ft_.commit();
			}
		}
		else if(action == ACTION_LEARN_AV_LOADED)
		{
			// Back is pressed first so the screen on top, such as the setup screen, is popped
			// before FragmentLearnAv is pushed.
			onBackPressed();
			f = new FragmentLearnAv();
			f.setArguments(actionData);
			ft_ = fm_.beginTransaction();
			tag_ = "FragmentLearnAv";
			ft_.replace(R.id.fragmentContainer, f, tag_);
			ft_.addToBackStack(tag_);
			ft_.commit();
		}
		else if(action == ACTION_INFO)
		{
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, new FragmentInfo(), "FragmentInfo");
			ft_.addToBackStack("FragmentInfo");
			ft_.commit();
		}
		else if(action == ACTION_SETTINGS)
		{
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, new FragmentSettings(), "FragmentSettings");
			ft_.addToBackStack("FragmentSettings");
			ft_.commit();
		}
		else if(action == ACTION_SYNC)
		{
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, new FragmentSync(), "FragmentSync");
			ft_.addToBackStack("FragmentSync");
			ft_.commit();
		}
		else if(action == ACTION_REG)
		{
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, new FragmentReg(), "FragmentReg");
			ft_.addToBackStack("FragmentReg");
			ft_.commit();
		}
		else if(action == ACTION_SELECT_LANG)
		{
			ft_ = fm_.beginTransaction();
			ft_.replace(R.id.fragmentContainer, new FragmentLangSelect(), "FragmentLangSelect");
			ft_.addToBackStack("FragmentLangSelect");
			ft_.commit();
		}
		else if(action == ACTION_SELECT_LANG_DONE)
		{
			// Starts a new Main with CLEAR_TOP and NEW_TASK, marked with the "restart" extra, and
			// finishes this one, so navigation begins again from FragmentStart.
			Intent i_ = new Intent(this, Main.class);
			
			i_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i_.putExtra("restart", true);
			startActivity(i_);
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Fragment frag_;
		
		// Menu type 0 or any value outside 1 to 5 leaves the menu empty; true is still returned.
		switch(menuType)
		{
			case 1:
				getMenuInflater().inflate(R.menu.menu_lang, menu);
				
				break;
			case 2:
				getMenuInflater().inflate(R.menu.menu_achievements, menu);
				
				break;
			case 3:
				getMenuInflater().inflate(R.menu.menu_learn, menu);
				
				break;
			case 4:
				frag_ = getSupportFragmentManager().findFragmentByTag("FragmentPrases");
				
				// The phrases menu appears only when that fragment is found and reports that it
				// can display it.
				if(frag_ != null && ((FragmentPhrases)frag_).canDisplayMenu())
				{
					getMenuInflater().inflate(R.menu.menu_phrases, menu);
				}
				break;
			case 5:
				getMenuInflater().inflate(R.menu.menu_phrases_editor, menu);
				break;
		}
		
		return true;
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
	    // call superclass to save any view hierarchy
	    super.onSaveInstanceState(savedInstanceState);
	    // Stores a "rotate" marker and sets isRotate so the onDestroy that may follow keeps the
	    // shared data loader.
	    savedInstanceState.putBoolean("rotate", true);
	    isRotate = true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(!isRotate)
		{
			// Reached only when no state save came after the last resume, so the shared data
			// loader is destroyed.
			LanguageCoach.getInstance().getDataLoader().destroy();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // On learn screens Back finishes the exercise instead of popping, and the event is
	    // consumed by returning true.
	    if((keyCode == KeyEvent.KEYCODE_BACK) && (menuType == 3))
	    {
	        actionFinishLearn();
	        
	        return true;
	    }
	    else
	    {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	/**
	 * Checks the eight learn tags in order and calls actionFinishLearn on the first fragment
	 * found, so each learn fragment must implement ILearn; if none is found nothing happens.
	 */
	private void actionFinishLearn()
	{
		FragmentManager fm_ = getSupportFragmentManager();
		Fragment frag_;
		
		frag_ = fm_.findFragmentByTag("FragmentLearnOne");
		if(frag_ == null)
		{
			frag_ = fm_.findFragmentByTag("FragmentLearnTwo");
		}
		if(frag_ == null)
		{
			frag_ = fm_.findFragmentByTag("FragmentLearnThree");
		}
		if(frag_ == null)
		{
			frag_ = fm_.findFragmentByTag("FragmentLearnFour");
		}
		if(frag_ == null)
		{
			frag_ = fm_.findFragmentByTag("FragmentLearnFive");
		}
		if(frag_ == null)
		{
			frag_ = fm_.findFragmentByTag("FragmentLearnSix");
		}
		if(frag_ == null)
		{
			frag_ = fm_.findFragmentByTag("FragmentLearnSeven");
		}
		if(frag_ == null)
		{
			frag_ = fm_.findFragmentByTag("FragmentLearnEight");
		}
		if(frag_ != null)
		{
			((ILearn)frag_).actionFinishLearn();
		}
	}
	
	private void actionClearResults()
	{
		// Clears results only when the achievements fragment is present.
		Fragment frag_ = getSupportFragmentManager().findFragmentByTag("FragmentAchievements");
		
		if(frag_ != null)
		{
			((FragmentAchievements)frag_).clearResults();
		}
	}
	
	/**
	 * This helper and the two after it wrap an action into a bundle and reuse OnAction, so
	 * menu-driven navigation takes the same path as fragment requests.
	 */
	private void actionEditUserDict()
	{
		Bundle b_ = new Bundle();
		
		b_.putInt("action", ACTION_EDITOR);
		OnAction(b_);
	}
	
	private void actionInfo()
	{
		Bundle b_ = new Bundle();
		
		b_.putInt("action", ACTION_INFO);
		OnAction(b_);
	}
	
	private void displaySettings()
	{
		Bundle b_ = new Bundle();
		
		b_.putInt("action", ACTION_SETTINGS);
		OnAction(b_);
	}	
	
	private void actionAddUserDict()
	{
		// Adds a phrase only when the editor fragment is present.
		Fragment frag_ = getSupportFragmentManager().findFragmentByTag("FragmentPhrasesEditor");
		
		if(frag_ != null)
		{
			((FragmentPhrasesEditor)frag_).addPhrase();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch(item.getItemId())
	    {
	    	case R.id.menu_info:
	    		actionInfo();
	    		break;
	    	// The up arrow finishes the exercise on learn screens, as Back does, and otherwise
	    	// behaves like Back.
	    	case android.R.id.home:
	    		if(menuType == 3)
	    		{
	    			actionFinishLearn();
	    		}
	    		else
	    		{
	    			this.onBackPressed();
	    		}
	    		break;
	    	case R.id.menu_default_lang:
	    		displaySettings();
	    		break;
	    	case R.id.menu_finish:
	    		actionFinishLearn();
	    		break;
	    	case R.id.menu_achievements:
	    		actionClearResults();
	    		break;
	        case R.id.menu_add:
	        	actionAddUserDict();
	            break;
	        case R.id.menu_edit:
	        	actionEditUserDict();
	            break;
	    }
	    return false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A state saved when the app went to the background no longer counts once it is back.
		isRotate = false;
		
		// Set while learning ran in the tablet activity; on return the stack is popped to the
		// achievements entry, keeping it, and the flag is cleared so this happens once.
		if (isLearnFinished)
		{
			getSupportFragmentManager().popBackStackImmediate("FragmentAchievements", 0);
			isLearnFinished = false;
		}
	}
}
