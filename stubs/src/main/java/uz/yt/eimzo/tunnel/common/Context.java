/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): the context of one tunnel
 * connection, handed to the callbacks of a handshake.
 */
package uz.yt.eimzo.tunnel.common;

public class Context {
}
