package oracle.oc4j.util;

import oracle.oc4j.loader.util.ClassLoadTracing;

/**
 * The in memory representation of a version String.
 * Parses the version String and allows for various tests with it.
 * 
 * <p>A version consists of up to three dot-separated numeric components
 * (major, minor, micro). The last component may carry either a pre-release
 * milestone after a "-" (ea, alpha, beta, rc, or any other name, optionally
 * followed by a milestone number) or a patch number after a "_", but not both.
 * When allowed, a trailing "*" marks a wild version and a single "*" marks a
 * wild component.</p>
 *
 * <pre>
 *   1.0.1
 *   1.0.1-beta2
 *   1.0.1_01
 * </pre>
 *
 * <p>A pre-release version sorts before the same version without a milestone.</p>
 */
public class VersionNumber implements Comparable
{
    
    /** Version Number that's less than any real Version Number. */
    public static final VersionNumber ZERO = new VersionNumber(false);

    /** Version Number that's greater than any real Version Number. */
    public static final VersionNumber MAX  = new VersionNumber(true);

//
// Type Values.
//
    /** Prerelease version type. */
    public static final int PRE_RELEASE_VERSION = 0;

    /** Release version type. */
    public static final int RELEASE_VERSION = 1;

    /** Patch release version type. */
    public static final int PATCH_RELEASE_VERSION = 2;

    /** Invald version number, too many digits in a number component. */
    public static final int INVALID_VERSION_TOO_MANY_DIGITS = -1;

    /** Invald version number, detected non-digit in a number component. */
    public static final int INVALID_VERSION_NON_DIGIT = -2;

    /** Invald version number, both a "-" and a "_" detected. */
    public static final int INVALID_VERSION_PRE_AND_PATCH = -3;
    
    /** MileStone value indicate that is a dot release rather than a milestone release. */
    public static final int NO_MILESTONE = 0;
    
    /** Patch Number indicating that is a dot release. */
    public static final int NO_PATCH = 0;

//
//  Components.
//

    /** The largest value of a version component. */
    public static int MAX_COMPONENT_VALUE = 99999999;

    /** The component value used for wild component part of a constraint. */
    public static int WILD_COMPONENT_VALUE = -1;
    
    /** The maximum number of digits permitted in any number component of a version. */
    private static int MAX_DIGITS = 8;
    
//
//  Milestones.
//
    /**
     * Milestone type indicates this is an unknown milestone.
     * toString() shows the name of the milestone
     */
    public static final int UNKNOWN_MILESTONE = -6;

    /** 
     * milestone type indicates early access milestone release 
     */
    public static final int EA_MILESTONE = -5;
    
    /** milestone type indicates alpha milestone release */
    public static final int ALPHA_MILESTONE = -4;

    /** milestone type indicates beta milestone release */
    public static final int BETA_MILESTONE = -3;

    /** milestone type indicates release candidate milestone */
    public static final int RC_MILESTONE = -2;   
    
    /** milestone type indicates a wild milestone constraint */
    public static final int WILD_MILESTONE = WILD_COMPONENT_VALUE;   

    // Error message keys.
    private static final String[] ERROR_KEYS = { "version.too.long",
                                                 "version.non.digit",
                                                 "version.both" };

    private String  versionStr;
    private boolean wild;
    private int     major;
    private int     minor;
    private int     micro;
    private int     milestone;
    private int     milestoneNumber;
    private int     patch;
    private int     type;

    private VersionNumber(boolean max)
    {
        if (max)
        {
            // Every component holds the largest value, so MAX compares above any valid version.
            versionStr = "99999999.99999999.99999999_99999999";
            type = PATCH_RELEASE_VERSION;
            // MAX_COMPONENT_VALUE is not yet assigned while MAX is being built
            major = 99999999;
            minor = 99999999;
            micro = 99999999;
            patch = 99999999;
        }
        else
        {
            // Only the string is set. All components are 0 and type stays 0, the
            // PRE_RELEASE_VERSION value, so ZERO compares equal to a parsed "0.0.0" while equals()
            // on the two is false.
            versionStr = "0.0.0";
        }
    }

    /**
     * Construct a new VersionNumber.
     * @param version the version string to parse.
     * @throws java.lang.NumberFormatException is thrown if this is not a simple version.
     */
    public VersionNumber(String version)
    {
        this(version, false, true);
    }

    public VersionNumber(int major, int minor, int micro)
    {
        // Values above MAX_COMPONENT_VALUE are rejected with a NumberFormatException, since
        // failHard is true.
        if ((major > MAX_COMPONENT_VALUE) || (minor > MAX_COMPONENT_VALUE) || (micro > MAX_COMPONENT_VALUE))
        {
            fail(INVALID_VERSION_TOO_MANY_DIGITS, true);
        }
        this.type = RELEASE_VERSION;
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.versionStr = "" + major + '.' + minor + '.' + micro;
    }

    /**
     * Construct a new VersionNumber.
     * @param version the version string to parse.
     * @param allowWild allow wild components.
     * @param failHard throw a NumberFormatException with a message on an invalid
     *        version; otherwise all components are reset to 0 and the type shows the error.
     */
    public VersionNumber(String version, boolean allowWild, boolean failHard)
    {
        // Surrounding whitespace is dropped, and toString returns the trimmed text.
        this.versionStr = version.trim();
        this.type = RELEASE_VERSION;
        
        if (failHard)
        {
            parse(allowWild, true);
        }
        else
        {
            try
            {
                parse(allowWild, false);
            }
            catch (NumberFormatException e)
            {
                // The components are reset, but type keeps the INVALID_* code set by fail, so
                // isValid reports the failure.
                this.major = 0;
                this.minor = 0;
                this.micro = 0;
                this.milestone = NO_MILESTONE;
                this.milestoneNumber = 0;
                this.patch = NO_PATCH;
            }
        }
    }

    public int getType()
    {
        return(this.type);
    }

    /** 
     * Returns true if this is valid, meaning the type
     * is not one of the negative INVALID_VERSION_* values.
     * @return true if after parsing, this is still considered valid.
     */
    public boolean isValid()
    {
        return(this.type >= 0);
    }

    public boolean hasWild()
    {
        return this.wild;
    }

    public int getMajorNumber()
    {
        return this.major;
    }

    public int getMinorNumber()
    {
        return this.minor;
    }

    public int getMicroNumber()
    {
        return this.micro;
    }

    /**
     * Get the Milestone value.
     * Note: if this value is UNKNOWN_MILESTONE,
     * you must use toString() to figure out
     * what the milestone really is.
     * @return the milestone, as defined by *_MILESTONE values, where
     *         negative integers mean that it is a pre-release milestone.
     */
    public int getMilestone()
    {
        return this.milestone;
    }

    /** 
     * @return the milestone number. If milestone is not set, this is 0. 
     *         Or this is WILD_COMPONENT_VALUE for a wild milestone
     **/
    public int getMilestoneNumber()
    {
        return this.milestoneNumber;
    }

    /** 
     * @return the patch number. If wild, this is WILD_COMPONENT_VALUE.
     *         If there is no patch, this is {@link #NO_PATCH}.
     */
    public int getPatchNumber()
    {
        return this.patch;
    }

    /**
     * @return the version string of this version.
     */
    public String toString()
    {
        return this.versionStr;
    }

    /**
     * @return the next version, note that for wild, or non-number
     *         versions, this may not get conform to anything.
     */
    public VersionNumber next()
    {
        // Bumps micro and drops any milestone or patch: "1.2.3-beta" gives 1.2.4, and a wild micro
        // of -1 gives 0.
        return new VersionNumber(this.major, this.minor, this.micro + 1);
    }

    public boolean equals(Object o)
    {
        try
        {
            // Any argument that is not a VersionNumber ends in the ClassCastException handler and
            // yields false; null yields false too.
            VersionNumber other = (VersionNumber)o;
            return (other != null &&
                    typeEquals(other) &&
                    componentEquals(this.major, other.major) &&
                    componentEquals(this.minor, other.minor) &&
                    componentEquals(this.micro, other.micro) &&
                    componentEquals(this.milestone, other.milestone) &&
                    componentEquals(this.milestoneNumber, other.milestoneNumber) &&
                    componentEquals(this.patch, other.patch));
        }
        catch (ClassCastException e)
        {
            return(false);
        }
    }

    private boolean typeEquals(VersionNumber other)
    {
        if (this.type == other.type)
        {
            return true;
        }

        // A pre-release only matches another pre-release.
        if (this.type == PRE_RELEASE_VERSION)
        {
            return false;
        }

        if (other.type == PRE_RELEASE_VERSION)
        {
            return false;
        }

        // A release and a patch release match only when one side has a wild patch, e.g. "1.0.*",
        // raised to patch release by parse, against "1.0.1".
        if (this.patch == WILD_COMPONENT_VALUE)
        {
            return true;
        }
        if (other.patch == WILD_COMPONENT_VALUE)
        {
            return true;
        }
        
        return false;
    }

    private static boolean componentEquals(int c1, int c2)
    {
        // WILD_COMPONENT_VALUE on either side matches any value.
        return ((c1 == WILD_COMPONENT_VALUE) ||
                (c2 == WILD_COMPONENT_VALUE) ||
                (c1 == c2));
    }

    /**
     * Perform a compare, and return -1 for <, 0 for ==, 1 for >.
     */
    public int compare(VersionNumber o)
    {
        // Invalid versions, with a negative type, sort below valid ones before any component is
        // looked at, and equal to each other.
        if (this.type < 0)
        {
            return (o.type < 0) ? 0 : -1;
        }

        if (o.type < 0)
        {
            return 1;
        }

        // A wild component ends the comparison as equal at its level, e.g. "1.*" against "1.5.3"
        // gives 0 at the minor component.
        if (this.major == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (o.major == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (this.major < o.major)
        {
            return -1;
        }

        if (this.major > o.major)
        {
            return 1;
        }

        if (this.minor == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (o.minor == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (this.minor < o.minor)
        {
            return -1;
        }

        if (this.minor > o.minor)
        {
            return 1;
        }

        if (this.micro == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (o.micro == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (this.micro < o.micro)
        {
            return -1;
        }

        if (this.micro > o.micro)
        {
            return 1;
        }

        if (this.milestone == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (o.milestone == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        // Pre-release milestones are negative and a release has 0, so "1.0-beta" (-3) sorts before
        // "1.0" (0), and rc (-2) sorts after beta. WILD_MILESTONE shares the wild value -1 and is
        // tested just above.
        if (this.milestone < o.milestone)
        {
            return -1;
        }

        if (this.milestone > o.milestone)
        {
            return 1;
        }

        if (this.milestoneNumber == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (o.milestoneNumber == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (this.milestoneNumber < o.milestoneNumber)
        {
            return -1;
        }

        if (this.milestoneNumber > o.milestoneNumber)
        {
            return 1;
        }

        if (this.patch == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        if (o.patch == WILD_COMPONENT_VALUE)
        {
            return 0;
        }

        // A release has patch 0, so "1.0.1" sorts before "1.0.1_01".
        if (this.patch < o.patch)
        {
            return -1;
        }

        if (this.patch > o.patch)
        {
            return 1;
        }

        return 0;
    }
    
    /**
     * Perorm a compareTo with a versionNumber as specified in the <code>Comparable</code> interface.
     * Simply calls <code>compare</code>.
     */
    public int compareTo(Object o)
    {
        // A non-VersionNumber argument throws ClassCastException.
        return compare((VersionNumber)o);
    }

    /**
     * Is this version in the passed in range, with null indicating no-limit on that end.
     */
    public boolean inRange(VersionNumber min, VersionNumber max)
    {
        // Both bounds are inclusive, and a null bound leaves that end open.
        if ((min != null) && (this.compare(min) < 0))
        {
            return false;
        }

        if ((max != null) && (this.compare(max) > 0))
        {
            return false;
        }

        return(true);
    }

    private void parse(boolean allowWild, boolean failHard)
    {
        String version = this.versionStr;
        int p1 = 0;
        int p2;

        int len = version.length();
        // A trailing "*" first makes every component wild. The components parsed below overwrite
        // this, so unparsed ones stay wild: "2.*" gives major 2 and the rest WILD_COMPONENT_VALUE,
        // while "2" gives 2.0.0.
        if ((len > 0) && (version.charAt(len-1) == '*'))
        {
            if (!allowWild)
            {
                // Without allowWild, a trailing "*" fails as a non-digit. fail always throws, so
                // the lines after it are not reached.
                fail(INVALID_VERSION_NON_DIGIT, failHard);
            }
            wild = true;
            this.major = WILD_COMPONENT_VALUE;
            this.minor = WILD_COMPONENT_VALUE;
            this.micro = WILD_COMPONENT_VALUE;
            this.patch = WILD_COMPONENT_VALUE;
        }
        
        p2 = version.indexOf('.', p1);
        this.major = getVersionComponent(p1, p2, len, allowWild, failHard);

        // Minor and micro are read only when a dot precedes them. Otherwise they keep 0, or the
        // wild value set above.
        if (p2 > 0)
        {
            p1 = p2 + 1;
            p2 = version.indexOf('.', p1);
            this.minor = getVersionComponent(p1, p2, len, allowWild, failHard);
            
            if (p2 > 0)
            {
                p1 = p2 + 1;
                p2 = version.indexOf('.', p1);
                this.micro = getVersionComponent(p1, p2, len, allowWild, failHard);
                
            }
        }
        
        if (this.wild && (this.type == RELEASE_VERSION))
        {
            // If a wild, even if wildMicro or wildPatch, elevate to
            // patchRelease.
            this.type = PATCH_RELEASE_VERSION;
        }
    }
    
    private int getVersionComponent(int p1, int p2, int len, boolean allowWild, boolean failHard)
    {
        int ret = 0;
        // hasMore means another dot follows. A "-" or "_" is allowed only in the final component.
        boolean hasMore = (p2 >= 0);
        if (!hasMore)
        {
            p2 = len;
        }
        String component = versionStr.substring(p1, p2);

        // Look for milestone designator "-"
        int milestoneMarker = component.indexOf('-');
        // Look for patch marker "_"
        int patchMarker = component.indexOf('_');
        
        if (milestoneMarker >= 0)
        {
            if (hasMore)
            {
                // Milestone releasee can only be last part
                fail(INVALID_VERSION_NON_DIGIT, failHard);
            }
            // Both markers in one component fail, whichever comes first.
            if (patchMarker >= 0)
            {
                // Cannot have a milestone and a patch
                fail(INVALID_VERSION_PRE_AND_PATCH, failHard);
            }
            this.type = PRE_RELEASE_VERSION;
            // A pre-release never has a patch, which also clears a wild patch set by a trailing
            // "*".
            this.patch = NO_PATCH;

            String num = component.substring(0, milestoneMarker);
            ret = parseInt(num, allowWild, failHard);
            // Lower-casing makes "1.0-BETA2" parse the same as "1.0-beta2".
            String name = component.substring(milestoneMarker+1).toLowerCase();
            int nameLength = name.length();
            int numberStart = 0;
            // Names match by prefix, and numberStart marks where the milestone number starts:
            // "beta2" gives number 2, "rc" alone leaves it 0, and "betax" fails as a non-digit.
            if (name.startsWith("ea"))
            {
                this.milestone = EA_MILESTONE;
                numberStart = 2;
            }
            else if (name.startsWith("alpha"))
            {
                this.milestone = ALPHA_MILESTONE;
                numberStart = 5;
            }
            else if (name.startsWith("beta"))
            {
                this.milestone = BETA_MILESTONE;
                numberStart = 4;
            }
            else if (name.startsWith("rc"))
            {
                this.milestone = RC_MILESTONE;
                numberStart = 2;
            }
            else if (name.equals("*"))
            {
                this.milestone = WILD_MILESTONE;
                this.milestoneNumber = WILD_COMPONENT_VALUE;
                // Setting numberStart to the full length skips number parsing, since
                // milestoneNumber is already wild.
                numberStart = nameLength;
            }
            else
            {
                this.milestone = UNKNOWN_MILESTONE;
                numberStart = nameLength;
                // For an unknown name the number starts at the first digit: "m3" gives 3, while a
                // name with no digits keeps 0.
                for (int i = 0; i < nameLength; i++)
                {
                    char ch = name.charAt(i);
                    if ((ch >= '0') && (ch <= '9'))
                    {
                        numberStart = i;
                        break;
                    }
                }
            }
            if (numberStart < nameLength)
            {
                this.milestoneNumber = parseInt(name.substring(numberStart), allowWild, failHard);
            }
        }
        else if (patchMarker >= 0)
        {
            if (hasMore)
            {
                // Patch can only be last part
                fail(INVALID_VERSION_NON_DIGIT, failHard);
            }
            if (milestoneMarker >= 0)
            {
                // Cannot have a milestone and a patch
                fail(INVALID_VERSION_PRE_AND_PATCH, failHard);
            }
            
            this.type = PATCH_RELEASE_VERSION;
            
            String num = component.substring(0, patchMarker);
            ret = parseInt(num, allowWild, failHard);
            // Leading zeros are dropped, so "_01" and "_1" both give patch 1.
            this.patch = parseInt(component.substring(patchMarker+1), allowWild, failHard);
            
        }
        else
        {
            ret = parseInt(component, allowWild, failHard);
        }
        
        return ret;
    }

    private int parseInt(String num, boolean allowWild, boolean failHard)
    {
        int ret = 0;
        int len = num.length();
        // Eight digits cap a component at 99999999, the MAX_COMPONENT_VALUE, and keep the int from
        // overflowing.
        if (len > MAX_DIGITS)
        {
            fail(INVALID_VERSION_TOO_MANY_DIGITS, failHard);
        }
        else if ((len == 1) && (num.charAt(0) == '*'))
        {
            // A lone "*" is the only non-digit accepted, and only with allowWild.
            if (allowWild)
            {
                ret = WILD_COMPONENT_VALUE;
            }
            else
            {
                fail(INVALID_VERSION_NON_DIGIT, failHard);
            }
        }
        else
        {
            for (int i = 0; i < len; i++)
            {
                char ch = num.charAt(i);
                if ((ch >= '0') && (ch <= '9'))
                {
                    int val = (ch - '0');
                    if (i > 0)
                    {
                        // Digits accumulate left to right: "317" goes 3, 31, 317.
                        ret *= 10;
                    }
                    ret += val;
                }
                else
                {
                    fail(INVALID_VERSION_NON_DIGIT, failHard);
                }
            }
        }
        
        return ret;
    }

    private void fail(int type, boolean failHard)
    {
        // The code stays in type even when the exception is caught. Parsing stops at the first
        // error either way.
        this.type = type;
        if (failHard)
        {
            // Maps the INVALID_* codes onto ERROR_KEYS: -1 to 0, -2 to 1, -3 to 2. A new code
            // needs a key at the matching position.
            int index = -type - 1;
            String key = ERROR_KEYS[index];
            String message =
                ClassLoadTracing.getText().getText(key, this.versionStr);

            throw(new NumberFormatException(message));
        }
        else
        {
            // Lenient mode throws without a message, and the three-argument constructor catches
            // it.
            throw(new NumberFormatException());
        }
    }

}
