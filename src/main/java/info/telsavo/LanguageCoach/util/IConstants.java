/*
 * Shared integer codes: action identifiers, language list modes, level directions, in-app purchase
 * states and a search limit, plus the custom database file name. The constants are compared by
 * value, so each group's numbers must stay distinct within that group.
 */
package info.telsavo.LanguageCoach.util;

public interface IConstants {
    /**
     * Interface fields are implicitly public, static and final, so these action codes are
     * constants like the ones that declare it.
     */
    public int 	ACTION_SET_TITLE 			= 0;

    public int 		ACTION_SHOW_LANG			= 1;

    public int 		ACTION_THEMES				= 2;

    public int 		ACTION_GROUPS				= 3;

    public int 		ACTION_PHRASES				= 4;

    public int 		ACTION_PHRASE_VIEW			= 5;

    /**
     * The value 6 is not used by any action code.
     */
    public int 		ACTION_PHRASE_LANG			= 7;

    public int 		ACTION_FAVORITE				= 8;

    public int 		ACTION_LEARN				= 9;

    public int 		ACTION_ONE_FRAGMENT			= 10;

    public int 		ACTION_BOUGHT				= 11;

    public int 		ACTION_BACK_AND_BUY			= 12;

    public int 		ACTION_ACHIEVEMENTS			= 13;

    /**
     * ACTION_LEARN_1 to ACTION_LEARN_8 take the consecutive values 14 to 21.
     */
    public int 		ACTION_LEARN_1				= 14;

    public int 		ACTION_LEARN_2				= 15;

    public int 		ACTION_LEARN_3				= 16;

    public int 		ACTION_LEARN_4				= 17;

    public int 		ACTION_LEARN_5				= 18;

    public int 		ACTION_LEARN_6				= 19;
    
    public int 		ACTION_LEARN_7				= 20;
    
    public int 		ACTION_LEARN_8				= 21;

    public int 		ACTION_LEARN_AV				= 22;    
    
    public int 		ACTION_LEARN_AV_LOADED		= 23;

    public int		ACTION_3_PHRASES			= 24;

    public int		ACTION_NO_PHRASES			= 25;

    public int 		ACTION_LEARN_FINISH			= 26;

    public int 		ACTION_INFO					= 27;

    public int 		ACTION_SELECT_LANG			= 28;

    public int 		ACTION_SELECT_LANG_DONE		= 29;
    
    public int 		ACTION_EDITOR				= 30;

    public int 		ACTION_SELECT_PHRASES		= 31;    
    
    public int 		ACTION_SETTINGS				= 32;
    
    public int 		ACTION_SYNC					= 33;
    
    public int 		ACTION_REG					= 34;
    // Languages
    public static final String CUSTOM_DB			= "custom.db";
    
    /**
     * Three list modes, numbered 0 to 2.
     */
    public static final int LANG_ALL				= 0;

    public static final int LANG_AVAILABLE			= 1;

    public static final int LANG_INSTALLED			= 2;

    public static final int LEVEL_UP				= 1;

    public static final int LEVEL_DOWN				= 2;

    /**
     * Purchase state codes, numbered 0 to 2.
     */
    public static final int INAPP_STATUS_NONE		= 0;
    public static final int INAPP_STATUS_ERROR		= 1;
    public static final int INAPP_STATUS_DONE		= 2;
    
    public static final int MAX_SEARCH_COUNT	 	= 100;
}
