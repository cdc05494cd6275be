/*
 * A single callback that receives the relogin result as a plain string.
 */
package com.rensatra.tick.Util;

/**
 * Utilities.relogin reports the outcome of a ReloginServlet request here.
 */
public interface ReLoginListener
{
    void onReLoginResult(String result);
}
