/*
 * One-method contract that returns the component's state as a StateMap, to be saved with the
 * session.
 */
package app.utils;

import t3.utils.state.StateMap;

/**
 * A component whose state is saved with the session as a {@link StateMap}.
 */
public interface StateProvider {

    StateMap getSavedState();
}
