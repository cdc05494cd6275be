/*
 * SessionManager calls onLogout when a ping result is "logout", ignoring case.
 */
package com.rensatra.tick.Util;

public interface LogoutListener
{
    void onLogout();
}
