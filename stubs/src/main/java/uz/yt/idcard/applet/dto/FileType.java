/*
 * Stand-in for the maker's ID-card library uz.yt.idcard.applet (not available): the files the E-IMZO applet keeps.
 */
package uz.yt.idcard.applet.dto;

public enum FileType {
    SERIAL_NUMBER,
    VALIDITY,
    X500_NAME,
    USER_CERTIFICATE,
    CA_CERTIFICATE,
    ROOT_CERTIFICATE
}
