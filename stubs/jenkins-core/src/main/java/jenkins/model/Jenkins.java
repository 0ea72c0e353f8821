// Stands in for Jenkins core (not served here): the running Jenkins, reduced to its home directory.
package jenkins.model;

import java.io.File;

public class Jenkins {

    private static final Jenkins INSTANCE = new Jenkins();

    public static Jenkins get() {
        return INSTANCE;
    }

    /** JENKINS_HOME, from the system property, else the environment. */
    public File getRootDir() {
        return new File(System.getProperty("JENKINS_HOME", System.getenv("JENKINS_HOME")));
    }
}
