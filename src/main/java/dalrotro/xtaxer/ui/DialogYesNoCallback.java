/*
 * Two callbacks for a yes/no prompt, one for each answer.
 */
package dalrotro.xtaxer.ui;

public interface DialogYesNoCallback {
	void yes();
	void no();
}
