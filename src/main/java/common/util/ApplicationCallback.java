/*
 * Declares a single no-argument callback, isCommitted, and is marked deprecated.
 */
package common.util;

@Deprecated
public interface ApplicationCallback {
	public abstract void isCommitted();
}
