package com.garmerex.twodchat;

/**
 * Whatever a WrappedRuntimeException carries: the activity whose sync met a failure that needs a
 * login.
 */
interface FailureSource {
}
