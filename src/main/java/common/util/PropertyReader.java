/*
 * Spring placeholder configurer that passes property values through unchanged and resolves each
 * placeholder by a plain lookup in the loaded properties, printing the name and value to standard
 * output.
 */
package common.util;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PropertyReader extends PropertyPlaceholderConfigurer {

    protected String convertPropertyValue(String originalValue) {
    	
        return originalValue;
    }

    protected String resolvePlaceholder(String placeholder, Properties props) {
        String value = props.getProperty(placeholder);

        System.out.println(placeholder + " ---> '" + value + "'");
        
        return value;
    }
}
