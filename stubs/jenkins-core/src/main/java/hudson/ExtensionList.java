// Stands in for Jenkins core (not served here): one instance of each extension class, created when first asked for.
package hudson;

import java.util.HashMap;
import java.util.Map;

public class ExtensionList {

    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    public static synchronized <T> T lookupSingleton(Class<T> type) {
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            try {
                instance = type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the extension " + type.getName(), e);
            }
            INSTANCES.put(type, instance);
        }
        return type.cast(instance);
    }
}
