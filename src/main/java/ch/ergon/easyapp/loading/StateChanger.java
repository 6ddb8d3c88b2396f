/*
 * Lets a State replace the current state of the machine that drives it.
 */
package ch.ergon.easyapp.loading;

public interface StateChanger {
	public void setState(State state);
}
