/*
 * Unchecked exception that carries a FailureSource in its field.
 */
package com.garmerex.twodchat;

class WrappedRuntimeException extends RuntimeException {

    final FailureSource cause;

    WrappedRuntimeException(FailureSource e) {
        cause = e;
    }

}
