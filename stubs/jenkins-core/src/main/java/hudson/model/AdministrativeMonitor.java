// Stands in for Jenkins core (not served here): a notice that the Administration page shows while it is activated.
package hudson.model;

public abstract class AdministrativeMonitor {

    public abstract String getDisplayName();

    public abstract boolean isActivated();
}
