package io.jenkins.plugins.chatbot;

import hudson.Extension;
import hudson.ExtensionList;

import jenkins.model.GlobalConfiguration;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.StaplerRequest2;

/**
 * The chatbot backend's section of the global configuration page. Saving it persists the values and lets
 * {@link BackendProcess} start, restart or stop the backend to match.
 */
@Extension
public class BackendConfiguration extends GlobalConfiguration {

    private boolean autoStartBackend;
    /** uvicorn's default port. */
    private String backendUrl = "http://localhost:8000";
    private String backendDirectory;

    public BackendConfiguration() {
        load();
    }

    public static BackendConfiguration get() {
        return ExtensionList.lookupSingleton(BackendConfiguration.class);
    }

    public boolean isAutoStartBackend() {
        return autoStartBackend;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public String getBackendDirectory() {
        return backendDirectory;
    }

    @Override
    public boolean configure(StaplerRequest2 req, JSONObject json) {
        autoStartBackend = json.getBoolean("autoStartBackend");
        backendUrl = json.getString("backendUrl");
        backendDirectory = json.getString("backendDirectory");
        save();
        BackendProcess.get().onConfigurationChanged();
        return true;
    }
}
