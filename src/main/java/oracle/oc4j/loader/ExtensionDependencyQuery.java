/*
 * Resolves one ExtensionDependency against the registered ExtensionDeclarations with the same
 * name, working out which candidate the initial loader would actually reach and, on failure, why.
 * The constructor runs find(), which scores each candidate with getCompatibilityWith. It then
 * walks loaders in search order through visit(PolicyClassLoader), and when two candidates share
 * one loader it walks that loader's code sources through visit(SharedCodeSource). If no reachable
 * candidate is compatible, it tries to import a shared loader subscribed to a compatible
 * candidate, or else picks a fallback candidate and marks it unreachable. The outcome goes to
 * EventDispatcher, and getNotSatisfiedMessage turns the chosen indexes and loaders into a
 * localized explanation.
 */
package oracle.oc4j.loader;

import oracle.oc4j.loader.util.ClassLoadTracing;
import oracle.oc4j.util.ArrayUtils;
import oracle.oc4j.util.LocalizedText;

public class ExtensionDependencyQuery implements ClassLoaderVisitor, CodeSourceVisitor {

    // Parameters controlling logic.
    private PolicyClassLoader initialLoader;
    private ExtensionDependency dependency;

    // Search state.
    private int candidateCount;
    /**
     * The array returned by ExtensionDeclaration.find for the dependency's extension name, so it
     * may hold null slots; only indexes below candidateCount are examined.
     */
    private ExtensionDeclaration[] candidates;
    /**
     * Parallel to candidates: a getCompatibilityWith code for each slot and -1 for a null slot,
     * later possibly overwritten with one of the codes 10 to 13 for the chosen candidate.
     */
    private int[] candidateCompatibility;
    /**
     * Shared loader imported by autoImport(); it stays null when the loader walk found the match,
     * and that null is what the satisfied event then receives.
     */
    private PolicyClassLoader autoImport;
    /**
     * Index into candidates of the answer; -1 means nothing was chosen, which getCompatibility
     * reports as MATCHING_EXTENSION_NAME_NOT_FOUND.
     */
    private int firstMatchIndex;
    private PolicyClassLoader firstLoader;
    /**
     * Set only when a second candidate turns up after the first, in the same loader or a later
     * one; the order checks compare the two.
     */
    private int secondMatchIndex;
    private PolicyClassLoader secondLoader;
    /**
     * Lets visit(SharedCodeSource) tell the first matching code source from the second.
     */
    private boolean checkedFirstCodeSource;

    // Compatibility results; 10 to 13 report extensions that are not reachable.
    public static final int COMPATIBLE = 0;
    /**
     * Codes 0 to 9 equal those of ExtensionDependency, because getCompatibilityWith results are
     * stored unchanged in candidateCompatibility.
     */
    public static final int MATCHING_EXTENSION_NAME_NOT_FOUND = 1;
    public static final int SPECIFICATION_VERSION_REQUIRED = 2;
    public static final int IMPLEMENTATION_VENDOR_ID_REQUIRED = 3;
    public static final int IMPLEMENTATION_VERSION_REQUIRED = 4;
    public static final int INVALID_SPECIFICATION_VERSION = 5;
    public static final int SPECIFICATION_UPGRADE_REQUIRED = 6;
    public static final int VENDOR_SWITCH_REQUIRED = 7;
    public static final int INVALID_IMPLEMENTATION_VERSION = 8;
    public static final int IMPLEMENTATION_UPGRADE_REQUIRED = 9;
    public static final int MATCHING_EXTENSION_NOT_REACHABLE = 10;
    public static final int NON_MATCHING_EXTENSION_NOT_REACHABLE = 11;
    public static final int MATCHING_EXTENSION_NOT_REACHABLE_LOADER_SEARCH_ORDER = 12;
    public static final int MATCHING_EXTENSION_NOT_REACHABLE_CODE_SOURCE_ORDER = 13;

    /**
     * Indexed by compatibility code, so the order must follow the constants 0 to 13.
     */
    private static final String[] MESSAGE_KEYS = {
        "compatible",
        "extension.not.found",
        "extension.spec-version.missing",
        "extension.vendor-id.missing",
        "extension.impl-version.missing",
        "extension.invalid.spec-version",
        "extension.specification.upgrade",
        "extension.vendor.switch",
        "extension.invalid.impl-version",
        "extension.implementation.upgrade",
        "extension.not.reachable",
        "extension.not.reachable.non.matching",
        "extension.not.reachable.loader.order",
        "extension.not.reachable.source.order"
    };

    public static String getCompatibilityString (int compatibility) {
        // A code outside 0 to 13, such as the -1 kept for null slots, throws
        // ArrayIndexOutOfBoundsException.
        return MESSAGE_KEYS[compatibility];
    }

    public ExtensionDependencyQuery (PolicyClassLoader initialLoader,
    ExtensionDependency dependency, boolean failIfNotSatisfied) {

        // Save query arguments and start search.
        this.initialLoader = initialLoader;
        this.dependency = dependency;
        // Both start at -1 because find() and the visitors treat a negative index as not yet
        // found.
        firstMatchIndex = -1;
        secondMatchIndex = -1;
        find();

        // Report the result.
        int result = getCompatibility();
        if (result == COMPATIBLE) {
            // Safe to index, because a COMPATIBLE result requires firstMatchIndex >= 0.
            EventDispatcher.codeSourceExtensionDependencySatisfied(dependency, candidates[firstMatchIndex], autoImport);
        }
        else {
            // Every failing outcome reaches EventDispatcher before the optional throw, so
            // listeners see it even when failIfNotSatisfied is false.
            EventDispatcher.codeSourceExtensionDependencyNotSatisfied(dependency, result);
            if (failIfNotSatisfied) {
                // The error's constructor calls getNotSatisfiedMessage(), which reads the search
                // state that find() left behind.
                throw new ExtensionDependencyNotSatisfiedError(this);
            }
        }

    }

    public int getCompatibility () {
        if (firstMatchIndex < 0) {
            return MATCHING_EXTENSION_NAME_NOT_FOUND;
        }
        return candidateCompatibility[firstMatchIndex];
    }

    public ExtensionDeclaration getResolvedBy () {
        if (firstMatchIndex >= 0) {
            return candidates[firstMatchIndex];
        }
        return null;
    }

    private void find () {

        // Get the candidate list.
        candidates = ExtensionDeclaration.find(dependency.getExtensionName());
        // No declaration is registered under this name; firstMatchIndex stays -1, so the result is
        // MATCHING_EXTENSION_NAME_NOT_FOUND.
        if (candidates == null) {
            return;
        }

        // The loops run up to the last declaration; the null slots before it are skipped.
        candidateCount = ArrayUtils.indexOfLastValid(candidates, candidates.length) + 1;
        if (candidateCount <= 0) {
            return;
        }

        // Decide which of the matching extensions are compatible.
        assignCandidateCompatibility();

        // Visit the loaders in search order, starting with the initial loader.
        ClassLoaderQuery.visitLoadersInSearchOrder(initialLoader, this);

        // If there is no reachable match, then try auto-import, else fall back
        // to the first candidate.
        if (firstMatchIndex < 0 && !autoImport()) {
            // Example: A (code 6) and B (COMPATIBLE), neither subscribed by a loader in the walk,
            // and B without a shared subscriber; this call then picks B with code 10.
            useFirstCompatibleCandidate();
        }

    }

    private void assignCandidateCompatibility () {
        candidateCompatibility = new int[candidateCount];
        for (int i=0; i < candidateCount; i++)  {
            ExtensionDeclaration candidate = candidates[i];
            if (candidate != null) {
                candidateCompatibility[i] = dependency.getCompatibilityWith(candidate);
            }
            else {
                // -1 marks an empty slot; the visitors skip null candidates, so this value is
                // never chosen as the result.
                candidateCompatibility[i] = -1;
            }
        }
    }

    private boolean autoImport () {

        for (int i=0; i < candidateCount; i++) {
            // Only candidates that passed every check qualify; the first in array order that has a
            // shared subscriber wins.
            if (candidateCompatibility[i] == COMPATIBLE) {

                // Drill into the code source that maintains the candidate extension.
                PolicyClassLoader shared = getSubscribedSharedLoader(i);
                if (shared != null) {

                    // Establish link between initial loader and shared loader.
                    firstMatchIndex = i;
                    candidateCompatibility[i] = COMPATIBLE;
                    autoImport = shared;

                    // Import the shared loader, using the toString() of this
                    // extension as the origin.
                    ConfigurationOrigin origin = new ConfigurationOrigin(ConfigurationType.AUTO_IMPORTED_LOADER,
                        candidates[i].toString());
                    // firstMatchIndex now points at a COMPATIBLE entry, so the constructor reports
                    // success and passes shared to the satisfied event.
                    initialLoader.importLoader(shared, origin);

                    return true;
                }

            }
        }

        return false;

    }

    private PolicyClassLoader getSubscribedSharedLoader (int candidateIndex) {
        // Returns the first subscriber of the candidate's code source that reports itself as a
        // shared loader, or null if none does.
        SubscriberSet set = candidates[candidateIndex].getCodeSource().getSubscribers();
        PolicyClassLoader[] subscribers = set.getSubscribers();
        for (int j=0; j < subscribers.length; j++) {
            PolicyClassLoader subscriber = subscribers[j];
            if (subscribers != null && subscriber.isSharedLoader()) {
                return subscriber;
            }
        }
        return null;
    }

    private void useFirstCompatibleCandidate () {
        // Prefer the first compatible candidate (code 10); otherwise take the first non-null one
        // (code 11), replacing its earlier code.
        int index = -1, compat = NON_MATCHING_EXTENSION_NOT_REACHABLE;
        for (int k=0; k < candidateCount; k++) {
            ExtensionDeclaration candidate = candidates[k];
            if (candidate != null) {
                if (candidateCompatibility[k] == COMPATIBLE) {
                    index = k;
                    compat = MATCHING_EXTENSION_NOT_REACHABLE;
                    break;
                }
                else if (index < 0) {
                    index = k;
                }
            }
        }
        firstMatchIndex = index;
        // No loader in the walk subscribes to this code source, so the message describes it
        // through its first subscriber instead.
        firstLoader = candidates[index].getCodeSource().getSubscribers().getFirstSubscriber();
        // Example: for [A code 6, B code 6] index becomes 0 and A's 6 is replaced by 11, so the
        // message reports unreachability rather than the version failure.
        candidateCompatibility[index] = compat;
    }

    // Invoked by ClassLoaderQuery.
    public boolean visit (PolicyClassLoader loader) {

        // One loader may subscribe to several candidates' code sources; meeting a second
        // candidate, here or in a later loader, triggers the order checks.
        for (int i=0; i < candidateCount; i++) {
            ExtensionDeclaration candidate = candidates[i];
            if (candidate != null) {
                SharedCodeSource source = candidate.getCodeSource();
                if (source.getSubscribers().containsSubscriber(loader)) {
                    if (firstMatchIndex >= 0) {
                        secondMatchIndex = i;
                        secondLoader = loader;
                        if (firstLoader == secondLoader) {
                            resolveSameLoaderOrder();
                        }
                        else  {
                            resolveDifferentLoadersOrder();
                        }
                        // Returning false ends the loader walk once two candidates have been
                        // compared.
                        return false;
                    }
                    firstMatchIndex = i;
                    firstLoader = loader;
                }
            }
        }

        // A compatible first match is the answer, so the walk stops; an incompatible one lets the
        // walk continue to look for a later candidate it may be hiding.
        if (firstMatchIndex >= 0) {
            if (candidateCompatibility[firstMatchIndex] == COMPATIBLE) {
                return false;
            }
        }

        return true;

    }

    private void resolveDifferentLoadersOrder () {
        if (candidateCompatibility[secondMatchIndex] == COMPATIBLE) {
            // Example: A (code 6) subscribed by L1, B (COMPATIBLE) by L2 later in search order;
            // visiting L1 sets first to A and continues, visiting L2 sets second to B, and A
            // becomes 12 because it is found first and shadows B.
            candidateCompatibility[firstMatchIndex] = MATCHING_EXTENSION_NOT_REACHABLE_LOADER_SEARCH_ORDER;
        }
    }

    private void resolveSameLoaderOrder () {
        // Re-walks this loader's code sources, which resets firstMatchIndex and secondMatchIndex
        // to the two candidates in code-source order rather than array order.
        firstLoader.visitCodeSources(this, true);
        if (candidateCompatibility[firstMatchIndex] != COMPATIBLE) {
            // The failure is blamed on code-source order only when the earlier code source fails
            // and the later one would pass; otherwise the earlier candidate's own code stands.
            if (candidateCompatibility[secondMatchIndex] == COMPATIBLE) {
                candidateCompatibility[firstMatchIndex] = MATCHING_EXTENSION_NOT_REACHABLE_CODE_SOURCE_ORDER;
            }
        }
    }

    // Invoked by PolicyClassLoader.visitCodeSources().
    public boolean visit (SharedCodeSource codeSource, PolicyClassLoader subscriber) {

        for (int i=0; i < candidateCount; i++) {
            ExtensionDeclaration candidate = candidates[i];
            // Identity comparison: the visited code source must be the candidate's own object.
            if (candidate != null && codeSource == candidate.getCodeSource()) {
                if (checkedFirstCodeSource) {
                    secondMatchIndex = i;
                    // Returning false stops the code-source walk once both positions are known.
                    return false;
                }
                else {
                    checkedFirstCodeSource = true;
                    firstMatchIndex = i;
                }
            }
        }

        return true;
    }

    public String getNotSatisfiedMessage () {

        StringBuffer buffer = new StringBuffer(4096);
        LocalizedText text = ClassLoadTracing.getText();
        String message;

        // Put together the error message.
        SharedCodeSource source = dependency.getCodeSource();
        // The headline names the dependency without its code source, along with the initial loader
        // and the path and first origin of the code source that declared the dependency.
        message = text.getText("extension.not.satisfied", dependency.toString(false),
            initialLoader.getUniqueName(), source.getLocation().getPath(),
            ClassLoaderQuery.getFirstOrigin(source, initialLoader).toString());
        buffer.append(message);

        // Append message component based on compatibility reason.
        int compatibility = getCompatibility();
        message = text.getText(getCompatibilityString(compatibility));
        buffer.append(message);

        // MATCHING_EXTENSION_NAME_NOT_FOUND has no case, so its message is just the headline, the
        // reason text and any URL.
        switch (compatibility) {

            // Deal with incompatible cases.
            case SPECIFICATION_VERSION_REQUIRED:
            case IMPLEMENTATION_VENDOR_ID_REQUIRED:
            case IMPLEMENTATION_VERSION_REQUIRED:
            case INVALID_SPECIFICATION_VERSION:
            case SPECIFICATION_UPGRADE_REQUIRED:
            case VENDOR_SWITCH_REQUIRED:
            case INVALID_IMPLEMENTATION_VERSION:
            case IMPLEMENTATION_UPGRADE_REQUIRED:
                appendExtensionDescription(text, buffer);
                break;

            // Deal with unreachable cases, depending on whether a security manager is installed.
            case MATCHING_EXTENSION_NOT_REACHABLE:
            case NON_MATCHING_EXTENSION_NOT_REACHABLE:
                // Without a security manager the chosen candidate's loader and code source are
                // described; with one, only the secure text is appended.
                if (System.getSecurityManager() == null) {
                    buffer.append(text.getText("extension.not.reachable.non.secure"));
                    appendLoaderAndCodeSourceDescription(true, text, buffer);
                }
                else {
                    buffer.append(text.getText("extension.not.reachable.secure"));
                }
                break;

            // Deal with cases that cannot be reached because of the loader or code source order.
            case MATCHING_EXTENSION_NOT_REACHABLE_LOADER_SEARCH_ORDER:
                // Describes the first loader and code source, then the masked-extension text, then
                // the second pair, the one being hidden.
                appendLoaderOrderDescription(text, buffer);
                break;
            case MATCHING_EXTENSION_NOT_REACHABLE_CODE_SOURCE_ORDER:
                appendCodeSourceOrderDescription(text, buffer);
                break;

        }

        // Append the implementation URL, if any.
        String url = dependency.getImplementationURL();
        if (url != null) {
            // The URL comes from the dependency's own Implementation-URL entry, not from any
            // candidate.
            buffer.append(text.getText("extension.url", url));
        }

        // Return decorated message.
        return buffer.toString();

    }

    private void appendLoaderAndCodeSourceDescription (boolean first, LocalizedText text, StringBuffer buffer) {
        // first selects the firstMatchIndex/firstLoader pair; otherwise the second pair recorded
        // by the order checks is used.
        int index = first ? firstMatchIndex : secondMatchIndex;
        PolicyClassLoader loader = first ? firstLoader : secondLoader;
        String loaderStr = loader.getUniqueName();
        SharedCodeSource source = candidates[index].getCodeSource();
        String sourceStr = source.getLocation().getPath();
        String originStr = ClassLoaderQuery.getFirstOrigin(source, loader).toString();
        String message = text.getText("loader.code.source.description", loaderStr, sourceStr, originStr);
        buffer.append(message);
    }

    private void appendExtensionDescription (LocalizedText text, StringBuffer buffer) {
        // For codes 2 to 9, firstLoader is the loader where the walk first met this candidate,
        // since useFirstCompatibleCandidate only produces codes 10 and 11.
        String candidateStr = candidates[firstMatchIndex].toString(false);
        String loaderStr = firstLoader.getUniqueName();
        SharedCodeSource source = candidates[firstMatchIndex].getCodeSource();
        String sourceStr = source.getLocation().getPath();
        String originStr = ClassLoaderQuery.getFirstOrigin(source, firstLoader).toString();
        String message = text.getText("extension.description", candidateStr, loaderStr, sourceStr, originStr);
        buffer.append(message);
    }

    private void appendLoaderOrderDescription (LocalizedText text, StringBuffer buffer) {
        appendLoaderAndCodeSourceDescription(true, text, buffer);
        buffer.append(text.getText("masked.extension"));
        appendLoaderAndCodeSourceDescription(false, text, buffer);
    }

    private void appendCodeSourceDescription (boolean first, LocalizedText text, StringBuffer buffer) {
        int index = first ? firstMatchIndex : secondMatchIndex;
        // The loader name is left out here because in the code-source order case both code sources
        // belong to the same loader.
        PolicyClassLoader loader = first ? firstLoader : secondLoader;
        SharedCodeSource source = candidates[index].getCodeSource();
        String sourceStr = source.getLocation().getPath();
        String originStr = ClassLoaderQuery.getFirstOrigin(source, loader).toString();
        String message = text.getText("code.source.description", sourceStr, originStr);
        buffer.append(message);
    }

    private void appendCodeSourceOrderDescription (LocalizedText text, StringBuffer buffer) {
        appendCodeSourceDescription(true, text, buffer);
        buffer.append(text.getText("masked.extension"));
        appendCodeSourceDescription(false, text, buffer);
    }
}
