// Stands in for Jenkins core (not served here): the startup milestone that the plugin names.
package hudson.init;

public enum InitMilestone {
    JOB_CONFIG_ADAPTED
}
