/*
 * Receives the request to show an error page when a load fails.
 */
package ch.ergon.easyapp.loading;

public interface ActionHandler {
	public void showErrorPage(ErrorPayload payload);
}
