/*
 * Declares the three load events a State reacts to, each given the action handler and the changer
 * used to switch state.
 */
package ch.ergon.easyapp.loading;

public interface EventHandler {

	public void started(ActionHandler actionHandler, StateChanger stateChanger);
	
	public void error(ActionHandler actionHandler, StateChanger stateChanger, ErrorPayload payload);
	
	public void finished(ActionHandler actionHandler, StateChanger stateChanger);
}
