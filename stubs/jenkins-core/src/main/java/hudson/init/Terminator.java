// Stands in for Jenkins core (not served here): marks a static method that Jenkins runs when it stops.
package hudson.init;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Terminator {}
