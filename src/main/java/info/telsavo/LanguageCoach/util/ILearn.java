/*
 * Declares one callback, actionFinishLearn, with no arguments or result.
 */
package info.telsavo.LanguageCoach.util;

public interface ILearn {
    public void actionFinishLearn();
}
