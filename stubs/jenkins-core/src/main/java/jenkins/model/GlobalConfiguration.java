// Stands in for Jenkins core (not served here): a section of the global configuration page, whose fields are kept
// in JENKINS_HOME/<class name>.xml.
package jenkins.model;

import com.thoughtworks.xstream.XStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.StaplerRequest2;

public abstract class GlobalConfiguration {

    /** Called when the configuration form is saved, with the form's values. */
    public abstract boolean configure(StaplerRequest2 req, JSONObject json);

    private File getConfigFile() {
        return new File(Jenkins.get().getRootDir(), getClass().getName() + ".xml");
    }

    private XStream xstream() {
        XStream xstream = new XStream();
        xstream.allowTypes(new Class<?>[] {getClass()});
        return xstream;
    }

    public synchronized void load() {
        File file = getConfigFile();
        if (file.isFile()) {
            xstream().fromXML(file, this);
        }
    }

    public synchronized void save() {
        File file = getConfigFile();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath())) {
                xstream().toXML(this, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
