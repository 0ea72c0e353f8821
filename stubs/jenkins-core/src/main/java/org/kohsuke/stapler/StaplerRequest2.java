// Stands in for Stapler, Jenkins's web framework (not served here): the request of a submitted form.
package org.kohsuke.stapler;

public interface StaplerRequest2 {}
