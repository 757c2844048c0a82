package com.zenrotro.meteotask.receivers;

import android.os.Bundle;

import weather.request.RequestDispatcher;

/**
 * Checks a host's bundle with the request set of its operation: the actions that FireReceiver
 * runs or the conditions that QueryReceiver answers. An operation of the other set finds no case
 * in the receiver's switch, so it changes nothing.
 */
final class ConditionValidator {
    private static final RequestDispatcher ACTIONS = new RequestDispatcher(true);
    private static final RequestDispatcher CONDITIONS = new RequestDispatcher(false);

    static boolean isBundleValid(Bundle extras) {
        return ACTIONS.validate(extras) || CONDITIONS.validate(extras);
    }
}
