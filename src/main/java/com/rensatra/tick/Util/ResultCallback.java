/*
 * The failure names arrive as ordinary strings, in the same parameter as a body.
 */
package com.rensatra.tick.Util;

/**
 * ServerRequestTask hands every reply to onResult on the UI thread: the body, or on failure one of
 * "NoInterNet", "ClientProtocolException", "IOException" or "Exception".
 */
public interface ResultCallback
{
    String onResult(String result);
}
