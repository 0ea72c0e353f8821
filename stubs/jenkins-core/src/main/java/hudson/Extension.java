// Stands in for Jenkins core (not served here): marks a class that Jenkins creates once and finds by type.
package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {}
