/*
 * Each constant is a loading state that handles started, error and finished events by calling
 * StateChanger.setState, and on the first error after a start it also requests the error page.
 * Unexpected events are only logged in IDLE and STARTED, while ERROR ignores them.
 */
package ch.ergon.easyapp.loading;

import android.util.Log;

public enum State implements EventHandler {
	
	IDLE {
		public void started(ActionHandler actionHandler, StateChanger stateChanger) {
			stateChanger.setState(STARTED);
		}
		public void error(ActionHandler actionHandler, StateChanger stateChanger, ErrorPayload payload) {
			Log.e(TAG, "error(" + payload + ") called in state IDLE");
		}
		public void finished(ActionHandler actionHandler, StateChanger stateChanger) {
			Log.e(TAG, "finished() called in state IDLE");
		}
	},
	STARTED {
		public void started(ActionHandler actionHandler, StateChanger stateChanger) {
			Log.e(TAG, "started() called in state STARTED");
		}
		public void error(ActionHandler actionHandler, StateChanger stateChanger, ErrorPayload payload) {
			// Switching to ERROR before showing the page means any event arriving during display
			// is handled by ERROR.
			stateChanger.setState(ERROR);
			actionHandler.showErrorPage(payload);
		}
		public void finished(ActionHandler actionHandler, StateChanger stateChanger) {
			// A load that ends without an error returns to IDLE, ready for the next start.
			stateChanger.setState(IDLE);
		}
	},
	ERROR {
		public void started(ActionHandler actionHandler, StateChanger stateChanger) {
			// A new load leaves the error state, so a later error can show the page again.
			stateChanger.setState(STARTED);
		}
		public void error(ActionHandler actionHandler, StateChanger stateChanger, ErrorPayload payload) {
			// further errors are ignored; stay on the error page until started is called
		}
		public void finished(ActionHandler actionHandler, StateChanger stateChanger) {
			// stay on the error page until a page is loaded without an error
		}
	};
	/**
	 * Log tag shared by the messages of every constant.
	 */
	private static final String TAG = "State";
	
}
