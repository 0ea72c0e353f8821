/*
 * Holds this package's localized message bundle, for use only inside the plugin.
 */
package io.jenkins.plugins.chatbot;

import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
public class Messages {
    /**
     * Looked up by this class's name once, when the class loads.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);
}
