package oracle.oc4j.loader;

import java.net.URL;

/**
 *
 * Immutable Origin class
 * 
 * 
 */
public class ConfigurationOrigin {

    /**
     * The prefix for test configurations.
     */
    public static final String TEST_PREFIX = "test.";
    /**
     * Compared by reference in equals and combined into hashCode.
     */
    private ConfigurationType type;
    private String origin;
    
    public ConfigurationOrigin(ConfigurationType type,
			       String origin)  {
	this.type = type;
	this.origin = origin;
    }
	
    public ConfigurationOrigin createManifestOrigin(URL codeSourceLocation) {
	return new ConfigurationOrigin(type.createManifestConfiguration(), codeSourceLocation.getPath());
    }

    public ConfigurationType getType() {
	return type;
    }

    public ClassLoaderScope getScope() {
	return type.getScope();
    }

    public String getOrigin() {
	return origin;
    }

    public boolean isTest() {
	// For example, an origin of "test.x" is a test origin, which assertValid lets have no parent.
	return origin.startsWith(TEST_PREFIX);
    }

    /**
     * Consistent with equals, which requires the identical type and an equal origin string.
     */
    public int hashCode() {
	return type.hashCode() ^ origin.hashCode();
    }

    public boolean equals(Object obj) {
	if(obj == this)
	    return true;

	try {
	    ConfigurationOrigin other = (ConfigurationOrigin) obj;
	    return other != null && type == other.type && origin.equals(other.origin);
	}catch(ClassCastException cc) {
	    return false;
	}
    }

    public String toString() {
	String relation = type.getRelationToContext();
	// A null or empty relation drops the middle word, giving "name origin".
	if(relation == null || relation.length() == 0)
	    return type.getName() + " " + origin;
	else
	    return type.getName()  + " " + relation + " " + origin;
    }

    /**
     * An estimate of maximum length of the toString().
     *
     * @return The length, in characters, that the maximu String printed by
     * toString can use. This does not force the string to be reified.
     */
    public int getMaxToStringLength() {
	// Four covers the two separating spaces with room to spare, for example 1 + 2 + 4 + 1 = 8
	// against "A in x" of 6.
	return (type.getName().length()
		+ type.getRelationToContext().length()
		+ 4 + origin.length());
    }

}
