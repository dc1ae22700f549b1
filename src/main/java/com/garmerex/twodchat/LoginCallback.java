/*
 * Receives the outcome of one login started through LoginActivity.startLogin.
 */
package com.garmerex.twodchat;

public interface LoginCallback {
    void onLoginSuccess();
    void onLoginFailure();
}
