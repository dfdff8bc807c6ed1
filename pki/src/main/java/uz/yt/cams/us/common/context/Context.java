package uz.yt.cams.us.common.context;

/**
 * Ma'lumotlar konteksti
 */
public class Context {
}
