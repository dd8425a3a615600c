/*
 * Spring application event that carries only its source object; ApplicationUtil.notify publishes
 * it.
 */
package common.util;

import org.springframework.context.ApplicationEvent;

public class Event extends ApplicationEvent {

    public Event( Object source ){
        super( source );
    }
}
