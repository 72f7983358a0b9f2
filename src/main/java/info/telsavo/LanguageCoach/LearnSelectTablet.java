/*
 * Hosts the learning screens in a single fragment container. The select fragment is added once
 * when the activity is first created. Every screen then reports back through OnAction with a
 * Bundle whose "action" int picks what happens next: usually a new fragment replaces the current
 * one and is pushed on the back stack. The finish action hands the bundle to the Main instance and
 * closes the activity. The Back key first tells the numbered learning screen it finds to finish
 * its session, then the default back handling runs.
 */
package info.telsavo.LanguageCoach;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.ILearn;

@SuppressLint("NewApi")
public class LearnSelectTablet extends FragmentActivity implements IConstants,
														FragmentLearnSelect.OnActionListener,
														FragmentLearnOne.OnActionListener,
														FragmentLearnTwo.OnActionListener,
														FragmentLearnThree.OnActionListener,
														FragmentLearnFour.OnActionListener,
														FragmentLearnFive.OnActionListener,
														FragmentLearnSix.OnActionListener,
														FragmentLearnSeven.OnActionListener,
														FragmentLearnEight.OnActionListener,
														FragmentLearnAv.OnActionListener,
														FragmentLearnAvInit.OnActionListener {

	/**
	 * The Main instance cast to this activity's OnActionListener in onCreate; it is used only to
	 * pass the finish bundle out of this activity.
	 */
	private OnActionListener actionListener;
	
	/**
	 * Callback the Main instance must implement to receive bundles that leave this activity.
	 */
	public interface OnActionListener
	{
		public void OnAction(Bundle bundle);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learning);
				
		// setFinishOnTouchOutside only exists from API 11, so older devices skip the call.
		if (Build.VERSION.SDK_INT >=11) {
			this.setFinishOnTouchOutside(false);
		}
		
		try
		{
			// If Main.getInstance() does not implement OnActionListener, the cast fails and
			// onCreate rethrows, so the activity cannot start.
			actionListener = (OnActionListener) Main.getInstance();
		}
		catch (ClassCastException e)
		{throw new ClassCastException("Parent must implement On...SelectedListener");}
		
		// After a recreation the fragment manager restores the fragments and back stack itself;
		// adding here again would put a second select fragment in the container.
		if (savedInstanceState == null)
		{
			FragmentLearnSelect fragmentLearnSelect = new FragmentLearnSelect();
			// The select screen receives the launching intent's extras as its arguments.
			fragmentLearnSelect.setArguments(getIntent().getExtras());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The select screen is added without a back stack entry, so it stays at the bottom.
			// Actions 24 and 25 pop the whole stack and look it up by this tag.
			ft.add(R.id.fragmentContainer, fragmentLearnSelect, "FragmentLearnSelect");
			ft.commit();
		}
	}
	
	@SuppressLint("NewApi") @Override
	public void OnAction(Bundle bundle) {
		
		// Each branch compares the value with a constant from IConstants; an action that matches
		// none of them does nothing.
		int action = bundle.getInt("action");
		
		// finish this activity
		if (action == ACTION_LEARN_FINISH)
		{
			// The parent gets the same bundle, action included, before this activity closes.
			this.actionListener.OnAction(bundle);
			this.finish();
		}
		else if (action == ACTION_3_PHRASES)
		{
			// return to first learning screen, which has no back stack entry of its own
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// The lookup still finds the select fragment because it stays in the fragment manager,
			// and popBackStack is asynchronous, so the pop itself runs later on the event loop.
			FragmentLearnSelect fragmentLearnSelect = (FragmentLearnSelect)getSupportFragmentManager().findFragmentByTag("FragmentLearnSelect");

			// show message
			fragmentLearnSelect.dialogThreePhrases();
		}
		else if (action == ACTION_NO_PHRASES)
		{
			// return to first learning screen, which has no back stack entry of its own
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentLearnSelect fragmentLearnSelect = (FragmentLearnSelect)getSupportFragmentManager().findFragmentByTag("FragmentLearnSelect");

			// show message
			fragmentLearnSelect.dialogNoPhrases();
		}
		else if (action == ACTION_LEARN_1)
		{
			// Each numbered screen follows this pattern: it receives the whole action bundle as
			// arguments and replaces whatever is in the container. It is pushed under its own tag,
			// so Back returns to the previous screen and actionFinishLearn can find it by that
			// tag.
			FragmentLearnOne fragmentLearnOne = new FragmentLearnOne();
			fragmentLearnOne.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnOne, "FragmentLearnOne");
			ft.addToBackStack("FragmentLearnOne");
			ft.commit();
		}
		else if (action == ACTION_LEARN_2)
		{
			FragmentLearnTwo fragmentLearnTwo = new FragmentLearnTwo();
			fragmentLearnTwo.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnTwo, "FragmentLearnTwo");
			ft.addToBackStack("FragmentLearnTwo");
			ft.commit();
		}
		else if (action == ACTION_LEARN_3)
		{
			FragmentLearnThree fragmentLearnThree = new FragmentLearnThree();
			fragmentLearnThree.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnThree, "FragmentLearnThree");
			ft.addToBackStack("FragmentLearnThree");
			ft.commit();
		}
		else if (action == ACTION_LEARN_4)
		{
			FragmentLearnFour fragmentLearnFour = new FragmentLearnFour();
			fragmentLearnFour.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnFour, "FragmentLearnFour");
			ft.addToBackStack("FragmentLearnFour");
			ft.commit();
		}
		else if (action == ACTION_LEARN_5)
		{
			FragmentLearnFive fragmentLearnFive = new FragmentLearnFive();
			fragmentLearnFive.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnFive, "FragmentLearnFive");
			ft.addToBackStack("FragmentLearnFive");
			ft.commit();
		}
		else if (action == ACTION_LEARN_6)
		{
			FragmentLearnSix fragmentLearnSix = new FragmentLearnSix();
			fragmentLearnSix.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnSix, "FragmentLearnSix");
			ft.addToBackStack("FragmentLearnSix");
			ft.commit();
		}
		else if (action == ACTION_LEARN_7)
		{
			FragmentLearnSeven fragmentLearnSeven = new FragmentLearnSeven();
			fragmentLearnSeven.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnSeven, "FragmentLearnSeven");
			ft.addToBackStack("FragmentLearnSeven");
			ft.commit();
		}
		else if (action == ACTION_LEARN_8)
		{
			FragmentLearnEight fragmentLearnEight = new FragmentLearnEight();
			fragmentLearnEight.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnEight, "FragmentLearnEight");
			ft.addToBackStack("FragmentLearnEight");
			ft.commit();
		}
		else if (action == ACTION_INFO)
		{
			// The info screen gets no arguments.
			FragmentInfo fragmentInfo = new FragmentInfo();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentInfo, "FragmentInfo");
			ft.addToBackStack("FragmentInfo");
			ft.commit();
		}
		else if (action == ACTION_LEARN_AV)
		{
			Main.getInstance().checkUserLangDb();
			// The user language's exists flag decides the path: FragmentLearnAv opens directly, or
			// FragmentLearnAvInit opens first.
			boolean isSound = Main.getInstance().getUserLang().exists;
			if (isSound)
			{
				FragmentLearnAv fragmentLearnAv = new FragmentLearnAv();
				fragmentLearnAv.setArguments(bundle);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragmentContainer, fragmentLearnAv, "FragmentLearnAv");
				ft.addToBackStack("FragmentLearnAv");
				ft.commit();
			}
			else
			{
				FragmentLearnAvInit fragmentLearnAvInit = new FragmentLearnAvInit();
				fragmentLearnAvInit.setArguments(bundle);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// This tag is "LearnAvInit", not the class name, so any lookup by tag must use
				// this string.
				ft.replace(R.id.fragmentContainer, fragmentLearnAvInit, "LearnAvInit");
				ft.addToBackStack("LearnAvInit");
				ft.commit();
			}
		}
		else if (action == ACTION_LEARN_AV_LOADED)
		{
			// onBackPressed pops the top back stack entry before FragmentLearnAv is pushed, so
			// Back from the AV screen does not land on that popped screen. Calling it directly
			// bypasses onKeyDown, so actionFinishLearn is not triggered here.
			onBackPressed();
			FragmentLearnAv fragmentLearnAv = new FragmentLearnAv();
			fragmentLearnAv.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragmentLearnAv, "FragmentLearnAv");
			ft.addToBackStack("FragmentLearnAv");
			ft.commit();
		}
	}
	
	/**
	 * Checks the tags of the eight numbered screens in the fixed order One to Eight and tells only
	 * the first fragment found to finish its session; if none is found, nothing happens.
	 */
	private void actionFinishLearn()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnOne");

		if (fragment == null) {
			fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnTwo");
		}

		if (fragment == null)
		{
			fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnThree");
		}
		
		if (fragment == null)
		{
			fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnFour");
		}
		
		if (fragment == null)
		{
			fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnFive");
		}
		
		if (fragment == null)
		{
			fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnSix");
		}
		
		if (fragment == null)
		{
			fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnSeven");
		}
		
		if (fragment == null)
		{
			fragment = getSupportFragmentManager().findFragmentByTag("FragmentLearnEight");
		}

		if (fragment != null) {
			// Each numbered screen must implement ILearn, or this cast throws.
			ILearn learnFragment = (ILearn)fragment;
			learnFragment.actionFinishLearn();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs before the default key handling, which then pops the back stack or finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			actionFinishLearn();
		
		return super.onKeyDown(keyCode, event);
	}
}
