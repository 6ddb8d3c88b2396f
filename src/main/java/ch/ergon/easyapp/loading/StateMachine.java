/*
 * Holds the current State, starting at IDLE, and forwards each load event to it. It passes itself
 * as the StateChanger, so the state can replace itself.
 */
package ch.ergon.easyapp.loading;

public class StateMachine implements StateChanger {
	
	private State state = State.IDLE;
	private ActionHandler actionHandler;
	
	public StateMachine(ActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}
	
	public State getState() {
		return state;
	}
	public void started() {
		state.started(actionHandler, this);
	}
	public void error(ErrorPayload payload) {
		state.error(actionHandler, this, payload);
	}
	public void finished() {
		state.finished(actionHandler, this);
	}
	
	/**
	 * Called only from State handlers, e.g. IDLE.started sets STARTED here.
	 */
	@Override
	public void setState(State state) {
		this.state = state;
	}
	
}
