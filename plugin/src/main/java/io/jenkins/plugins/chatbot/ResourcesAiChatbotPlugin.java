package io.jenkins.plugins.chatbot;

import hudson.Plugin;

/**
 * Plugin entry class. It adds nothing to the Plugin defaults.
 */
public class ResourcesAiChatbotPlugin extends Plugin {}
