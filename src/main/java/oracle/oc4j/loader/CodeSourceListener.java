/*
 * Callbacks for the lifecycle of shared code sources: creation with its configuration origin,
 * state changes, extension dependency checks, manifest processing and destruction.
 */
package oracle.oc4j.loader;

import java.net.URL;
import java.util.jar.Manifest;

public interface CodeSourceListener {
    void codeSourceCreated(SharedCodeSource codeSource, ConfigurationOrigin origin);
    void codeSourceStateChanged(SharedCodeSource codeSource, int newState);
    void codeSourceExtensionDependencySatisfied(ExtensionDeclaration decl, ExtensionDeclaration availableDecl, PolicyClassLoader loader);
    void codeSourceExtensionDependencyNotSatisfied(ExtensionDeclaration decl, int reason);
    void codeSourceManifestProcessed(SharedCodeSource codeSource, Manifest m);
    /**
     * Only the location is passed here, not the SharedCodeSource object that the other callbacks
     * receive.
     */
    void codeSourceDestroyed(URL location);
}
