// Stands in for Jenkins core (not served here): marks a static method that Jenkins runs at startup.
package hudson.init;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Initializer {
    InitMilestone after();
}
