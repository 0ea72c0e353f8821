// The start: does Jenkins's part for the plugin, in Jenkins's order, and no more. Run it as the README says.
import hudson.Plugin;
import io.jenkins.plugins.chatbot.BackendConfiguration;
import io.jenkins.plugins.chatbot.BackendProcess;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.jar.Manifest;
import net.sf.json.JSONObject;

/**
 * Acts as Jenkins for one plugin, with JENKINS_HOME as the first argument, JSON form saves read
 * from standard input, and the Administration page notice printed after each save.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // Jenkins.getRootDir reads this property before the environment, so it must be set before
        // anything loads or saves the configuration.
        System.setProperty("JENKINS_HOME", args[0]);
        Plugin plugin = null;
        // Each manifest on the class path is read; a later one naming a Plugin-Class replaces an
        // earlier one.
        for (URL url : Collections.list(Start.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            String pluginClass = new Manifest(url.openStream()).getMainAttributes().getValue("Plugin-Class");
            if (pluginClass != null) {
                plugin = (Plugin) Class.forName(pluginClass).getConstructor().newInstance();
            }
        }
        plugin.start();
        BackendProcess.startOnJenkinsStartup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each line is one submitted form as JSON; a blank line skips the save but still prints
        // the page, and end of input runs the shutdown steps in the reverse order of startup.
        for (String form; (form = in.readLine()) != null; ) {
            if (!form.isBlank()) {
                // The request is never read by BackendConfiguration.configure, so null is passed;
                // configure persists the values and then tells BackendProcess to follow them.
                BackendConfiguration.get().configure(null, JSONObject.fromObject(form));
            }
            // A person looks at the Administration page a moment after the save.
            Thread.sleep(2000);
            BackendProcess monitor = BackendProcess.get();
            System.out.println(monitor.isActivated()
                    ? "Administration page: " + monitor.getDisplayName() + "\n  " + monitor.getProblem()
                    : "Administration page: no problem");
        }
        BackendProcess.stopOnJenkinsShutdown();
        plugin.stop();
    }
}
