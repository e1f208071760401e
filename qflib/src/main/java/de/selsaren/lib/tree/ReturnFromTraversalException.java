package de.selsaren.lib.tree;

/**
 * Thrown by a {@link TraversalCallback} or a visitor to end a walk; {@link TreeUtil} returns its
 * result.
 */
public class ReturnFromTraversalException extends RuntimeException {

	private final transient Object result;

	public ReturnFromTraversalException(Object result) {
		super(null, null, false, false);
		this.result = result;
	}

	public Object getResult() {
		return result;
	}
}
