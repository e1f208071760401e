package de.selsaren.lib.option;

/**
 * An option without a value, shown as a button that runs an action.
 */
public class ButtonOption extends Option {

	static final long serialVersionUID = 1L;

	private final transient Runnable executeMethod;

	public ButtonOption(String name, Runnable executeMethod) {
		super(name, null);
		this.executeMethod = executeMethod;
	}

	/**
	 * The action run on each click.
	 */
	public Runnable getExecuteMethod() {
		return executeMethod;
	}
}
