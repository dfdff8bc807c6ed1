/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): the applet's life cycle state.
 * NOT_PERSONALIZED covers a new card and an erased one.
 */
package uz.yt.idcard.applet.dto;

public enum State {
    NOT_PERSONALIZED,
    PERSONALIZED
}
