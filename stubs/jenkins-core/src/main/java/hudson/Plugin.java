// Stands in for Jenkins core (not served here): the plugin entry class that Jenkins starts and stops.
package hudson;

public abstract class Plugin {

    public void start() throws Exception {}

    public void stop() throws Exception {}
}
