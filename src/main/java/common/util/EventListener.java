/*
 * Listener contract whose one method takes this package's Event type.
 */
package common.util;

public interface EventListener extends java.util.EventListener{

    public abstract void onApplicationEvent( Event event); 
}
