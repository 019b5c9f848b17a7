package com.sun.deploy.security.ruleset;

import com.sun.deploy.resources.ResourceManager;
import com.sun.deploy.security.BlockedException;
import com.sun.deploy.trace.Trace;
import com.sun.deploy.trace.TraceLevel;
import com.sun.deploy.util.VersionID;
import com.sun.deploy.util.VersionString;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* ********************************************************************* *
 * This class is used to parse Deployment Rule Set XML based content     *
 * into an array of Rule instances.                                      *
 * ********************************************************************* */

public class RuleSetParser extends DefaultHandler {

    //variable used to hold infomation about the rule during parsing of rule set
    List ruleList = new ArrayList();

    // idLocation will hold the URI location information retrieved
    // from the location attribute of the <id> element
    String idLocation;

    // idTitle will hold the title text retrieved from the title
    // attribute of the <id> element
    String idTitle;

    // idCertAlgorithm represents the hash algorithm attribute used in
    // validating the signed certificate.  If no attribute
    // value is supplied in <certificate> element the SHA-256
    // algorithm will be the default for idCertAlgorithm
    String idCertAlgorithm;

    // idCertHash represents a hash value for a certificate
    // associated with the application.  The value is a HEX value as a
    // String with all ':' delimiters removed.  If the <id> has no
    // <certificate> element then this value will be NULL
    String idCertHash;

    // idChecksumAlgorithm represents the HASH algorithm given in the
    // algorithm attribute of the <checksum> element, or NULL if absent
    String idChecksumAlgorithm;

    // idChecksumHash represents a hash of the deployment resource, taken
    // from the hash attribute of the <checksum> element
    String idChecksumHash;

    // permission attribute of the <action> element: run, block or default
    String actionPerms;

    // actionVerion represents the Java platform version JRE used as
    // criteria when applying the action to the applicationRules.  If
    // no version is supplied then the JRE version criteria is
    // disregarded.
    String actionVersion;

    // actionMessage represents the alternative message that should be
    // used to display a BlockedException and overide the text message
    // returned by the platfrom libraries
    String actionMessage;

    // idRule represents the RuleId built when leaving the <id> element
    RuleId idRule;

    // actionrule represents the RuleAction built when leaving the
    // <action> element
    RuleAction actionRule;

    // DRSVersion represents the Deployment Rule Set (DRS) version
    // taken from the version attribute of the <ruleset> element
    String DRSVersion;

    // DRSHref represents the URI Reference taken from the href
    // attribute of the <ruleset> element
    String DRSHref;


    //internal var used during xml parsing
    boolean inRuleSet;
    boolean inRule;
    boolean inId;
    boolean inAction;
    boolean inMessage;

    // *********************************************************** //
    // Public Start of Deployment Rule Driver Interface            //
    // *********************************************************** //

    public Rule[] parse(InputStream input, int numBytes)  throws BlockedException {
        // Starts empty only as a placeholder; every failing path throws, so the empty array is
        // returned only for a well-formed ruleset that holds no <rule> elements.
        Rule[] rs = new Rule[0];
        // The Xerces implementation class is named explicitly, so a different SAXParserFactory set
        // through system properties or service files is never used for rule set files.
        SAXParserFactory factory = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);

        try {
            // parse the input stream using this DefaultHandler
            factory.newSAXParser().parse(input, this);
            // The array is taken before the version checks, but any throw below discards it, so a
            // caller never receives rules from a document whose ruleset version is rejected.
            rs = (Rule[]) ruleList.toArray(new Rule[0]);

            // validate ruleset version.  Must not be null and
            // must contain version 1.0.
            if (DRSVersion == null) {
                // DRSVersion is always null here, so the message argument carries no version text;
                // the trace line is what tells the missing attribute apart from an unsupported
                // one.
                String errmsg = ResourceManager.getString("deployment.blocked.ruleset.spec.version", DRSVersion);
                Trace.println("Deployment Rule Set parsing error: ruleset version required attribute missing.", TraceLevel.RULESET);
                throw new BlockedException(errmsg, null);
            } 
            
            VersionString verStr = new VersionString(DRSVersion);
            // VersionString.contains is a match test, not a prefix test, so a ruleset version that
            // does not admit 1.0 is refused even when it parses; the check runs only after the
            // whole document has been read, so a rule error in endElement surfaces first.
            if(!verStr.contains(new VersionID("1.0"))) {
                String errmsg = ResourceManager.getString("deployment.blocked.ruleset.spec.version", DRSVersion);
                Trace.println("Deployment Rule Set parsing error: ruleset version: "+verStr+" not supported.", TraceLevel.RULESET);
                throw new BlockedException(errmsg, null);
            }
            
        } catch (SAXException e) {
            // Every SAX, configuration and I/O failure becomes the same BlockedException, so a
            // caller cannot tell malformed XML from an unreadable stream; the cause is kept for
            // tracing.
            Trace.println("exception parsing ruleset file: "+e, TraceLevel.RULESET);
            Trace.ignored(e);
            String msg = ResourceManager.getString("deployment.blocked.ruleset.exception");
            throw new BlockedException(msg, e);
        } catch(ParserConfigurationException pce) {
            Trace.println("exception parsing ruleset file: "+pce, TraceLevel.RULESET);
            Trace.ignored(pce);
            String msg = ResourceManager.getString("deployment.blocked.ruleset.exception");
            throw new BlockedException(msg, pce);
            
        } catch (IOException e) { 
            Trace.println("exception parsing ruleset file: "+e, TraceLevel.RULESET);
            Trace.ignored(e);
            String msg = ResourceManager.getString("deployment.blocked.ruleset.exception");
            throw new BlockedException(msg, e);
        }

        int rulesCount = rs.length;
        Trace.println("RuleSetParser.parse() returning "+rulesCount+" rules:", TraceLevel.RULESET);
        for(int i=0; i<rulesCount; i++) {
            Trace.println(rs[i].toString(), TraceLevel.RULESET);
        }
        return(rs);
    }

    // *********************************************************** //
    // Private Start of Deployment Rule Set SAX Callback Interface //
    // *********************************************************** //
    /**
     * Receive notification of the start of an element. Look for child elements of <rule> and handle them discretely as RuleID vs RulerAction
     * @param uri The namespace URI or the empty String of the element
     * @param localName The local name of the element or the empty String if Namespace processing is not being performed
     * @param qualifiedName The qualified name of the element or the empty String if QNames are not available
     * @param attributes A copy of the attributes attached to the element.
     * @exception SAXException MUST throw SAXException if there is a general problem parsing Rule Set
     */
    public void startElement(String uri, 
			     String localName, 
			     String qualifiedName, 
			     Attributes attributes) throws SAXException {

	// Element names are matched on the qualified name without regard to case, so "<RuleSet>" and
	// "<ruleset>" are treated alike and namespace prefixes make an element unrecognized.
	if (qualifiedName.equalsIgnoreCase("ruleset")) {
	    inRuleSet = true;

	    //parse version and href attributes
            DRSVersion = attributes.getValue("version");
	    // Both attributes are overwritten on every <ruleset> start, so with nested or repeated
	    // ruleset elements the last one seen supplies the version checked in parse.
	    DRSHref = attributes.getValue("href");

	} else if (qualifiedName.equalsIgnoreCase("rule")) {

	    //throw an exception if the rule is outside of this rule set
	    //(invalid document structure)
	    if (inRuleSet == false) throw new SAXException("element "+qualifiedName+" is invalid outsize of ruleset element.");

	    //we are in the rule element
	    inRule = true;

	    //dump any values of instance vars
	    idRule      = null;
	    // Cleared at each <rule> start so an <id> or <action> left from an earlier rule cannot
	    // complete this one.
	    actionRule  = null;

	} else if (qualifiedName.equalsIgnoreCase("id")) {

	    //throw an exception if this is an invalid document
	    if (inRule == false) throw new SAXException("element "+qualifiedName+" is invalid outsize of rule element.");
	    /* collect location and title values from location and title
	       attributes respectfully. */
	    idLocation = attributes.getValue("location");
	    idTitle = attributes.getValue("title");

	    //dump previous values of instance vars
	    idCertHash = null;
	    // Cleared so a <certificate> or <checksum> from a previous <id> is not carried into this
	    // one; a second <id> in the same rule replaces the first.
	    idCertAlgorithm  = null;
	    idChecksumHash = null;
            idChecksumAlgorithm = null;
            
	    //we are now in id element
	    inId = true;


	} else if (qualifiedName.equalsIgnoreCase("action")) {

	    //throw an exception if the action is outside of this rule set
	    //(invalid document structure)
	    if (inRule == false) throw new SAXException("element "+qualifiedName+" is invalid outsize of rule element.");

	    //we are now in action element
	    inAction = true;

	    //process permission attribute
	    actionPerms = attributes.getValue("permission");
            // A missing permission is passed through as null to RuleAction; only the three listed
            // values, in any case, are accepted otherwise.
            if(actionPerms != null && 
               !actionPerms.equalsIgnoreCase("run") &&
               !actionPerms.equalsIgnoreCase("block") &&
               !actionPerms.equalsIgnoreCase("default")) {
                throw new SAXException("value "+actionPerms+" is invalid value for permission attribute.");
	    }

	    //process version attribute (always optional)
            String version = attributes.getValue("version");
            // A null version is valid and means the rule ignores the JRE version.
            if (!isValidJavaVersion(version)) {
                throw new SAXException("value "+version+" is invalid value for version attribute.");
            }
            actionVersion = version;

	    //dump any actionMessage value recorded by previous use of parser
            actionMessage = null;

	} else if (qualifiedName.equalsIgnoreCase("certificate")) {

	    //throw an exception if <certificate> is nested elsewhere
	    //(invalid document structure)
	    if (inId == false) throw new SAXException("element "+qualifiedName+" is invalid outsize of id element.");

            //process hash attribute (always required)
	    idCertHash = attributes.getValue("hash");
            // An empty hash attribute passes here and is rejected later in validateRule as an
            // empty string.
            if(idCertHash == null) {
                throw new SAXException("<certificate> element must have hash attribute.");
            }
            
            //strip all delimiters from a HEX string representation of a hash value.
            idCertHash = idCertHash.replaceAll(":", "");
	    
	    //process algorithm attribute (optional). If not present
	    //then the default SHA-256 will be used
	    idCertAlgorithm = attributes.getValue("algorithm");

	} else if (qualifiedName.equalsIgnoreCase("checksum")) {

	    //throw an exception is this is an invalid document
	    if (inId == false) throw new SAXException("element "+qualifiedName+" is invalid outsize of id element.");

	    //process hash attribute (always required)
	    idChecksumHash = attributes.getValue("hash");
            if(idChecksumHash == null) {
                throw new SAXException("<checksum> element must have hash attribute.");
            }
            
	    //process algorithm attribute (optional)
	    idChecksumAlgorithm = attributes.getValue("algorithm");

	} else if (qualifiedName.equalsIgnoreCase("message")) {

	    //throw an exception if this is an invalid document
	    if (inAction == false) throw new SAXException("element "+qualifiedName+" is invalid outsize of action element.");


	    //process the locale attribute
	    String locale = attributes.getValue("locale");
	    // A message whose locale is not the exact default Locale string is skipped, so "en" does
	    // not match a default of "en_US".
	    if (locale == null || locale.equals(Locale.getDefault().toString())) {
		inMessage = true;
		actionMessage = null;
	    }



	} else {
            Trace.println("element name "+qualifiedName+" is unregognized and will be ignored.", TraceLevel.RULESET);
	}
    }


    /**
     * Receive notification of the end of an element.
     * @param uri The namespace URI or the empty String of the element
     * @param localName The local name of the element or the empty String if Namespace processing is not being performed
     * @param qualifiedName The qualified name of the element or the empty String if QNames are not available
     * @exception SAXException MUST throw SAXException if there is a general problem parsing resource metadata
     */
    public void endElement(String uri, 
			   String localName, 
			   String qualifiedName) throws SAXException {

	if (qualifiedName.equalsIgnoreCase("ruleset")) {
	    // we're leaving this element
	    inRuleSet = false;
	} else if (qualifiedName.equalsIgnoreCase("rule")) {

	    // A </rule> without a matching start would leave inRule false, so nothing is added.
	    if (inRule) {

		//a rule requires both an id and an action
		if (idRule == null || actionRule == null) throw new SAXException("<rule> element must have both <id> and <action> sub-elements.");

                //make sure rule is valid before instantiating
                validateRule(idRule, actionRule);

   		//add new rule to list of rules
                Rule rule = new Rule(idRule, actionRule);

		//dump previous entry so it will have null when we start a new one
		idRule = null;
		actionRule = null;

		ruleList.add(rule);
	    }

	    //we are leaving this element
	    inRule = false;

	} else if (qualifiedName.equalsIgnoreCase("id")) {

	    //allocate new RuleId instance in idRule instance var (to be used when exiting "<rule>" element
            idRule = new RuleId(idTitle, idLocation, idCertAlgorithm, idCertHash, idChecksumAlgorithm, idChecksumHash);

	    //dump previous values of instance vars
	    idTitle = null;
	    idLocation = null;
	    idCertHash = null;
	    idCertAlgorithm = null;
	    idChecksumHash = null;
            idChecksumAlgorithm = null;

	    inId = false;

	} else if (qualifiedName.equalsIgnoreCase("action")) {

	    //we are leaving this element
	    inAction = false;

            // Built from whatever the <action> start recorded plus the text of the last matching
            // <message>.
            actionRule = new RuleAction(actionPerms, actionVersion, actionMessage);

	    //dump any actionMessage value recorded by this use of parser
            actionPerms = null;
	    actionVersion = null;
            actionMessage = null;


	} else if (qualifiedName.equalsIgnoreCase("certificate")) {
	    // nothing to do here
	} else if (qualifiedName.equalsIgnoreCase("checksum")) {
	    // nothing to do here
	} else if (qualifiedName.equalsIgnoreCase("message")) {

	    //we are leaving this element
	    inMessage = false;

	}
    }

    /* Receive notification of character data, this method is called when inner text for a message element is detected*/
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        String text = new String(ch, start, length);

        if (inMessage) {
            // The text of one message may come in several chunks, such as
            // around an entity reference, so the chunks are joined; a later
            // matching message replaces an earlier one.
	    actionMessage = (actionMessage == null) ? text : actionMessage + text;
        }
    }


    /* Utility to throw Blocked Exception if rule is malformed format */
    private void validateRule(RuleId id, RuleAction action) {

	boolean malFormed = false;

        // A run rule must name something concrete; with no location, certificate hash or checksum
        // hash it would match any application.
        if (action.isRun() && id.location == null && id.certHash == null && id.checksumHash == null) { 
           Trace.println("Deployment Rule Set invalid rule: run rule must must have either location, certificate, or checksum.", TraceLevel.RULESET);
           malFormed = true;
        }

        // A default rule may be bare, but once it carries a title it needs one of the same
        // identifiers, because a title alone is not used as a match key here.
        if (action.isDefault() && id.title != null && id.location == null && id.certHash == null && id.checksumHash == null) {
           Trace.println("Deployment Rule Set invalid rule: default rule with title must have either location, certificate, or checksum.", TraceLevel.RULESET);
           malFormed = true;
        }

        // A run rule based solely on location is discouraged but not
        // invalid; only a warning is traced.
        if (action.isRun() && id.location != null && id.certHash == null && id.checksumHash == null) {
            if (!id.location.startsWith("https")) {
                Trace.println("It is recommended to use https protocol when defining a run rule based solely on location", TraceLevel.RULESET);
            }
        }

	//validation of filed cert hash
	if (malFormed == false && id.certHash != null) {
	    int len = id.certHash.length();
	    String testStr = id.certHash;

	    if (len == 0) {
	 	Trace.println("Deployment Rule Set invalid rule: certificate hash empty String.", TraceLevel.RULESET);
		malFormed = true;
	    } else if ( (id.certAlgorithm == null || id.certAlgorithm.equals("SHA-256")) && len != 64) {
                Trace.println("Deployment Rule Set invalid rule: certificate hash for SHA-256 not 64 characters.", TraceLevel.RULESET);
		malFormed = true;
            }

	    if (malFormed == false) {
		for (int i = 0; i < len; i++) {
	            char c = testStr.charAt(i);

	            // Only upper-case hex is accepted, so a hash written as "ab:cd:..." fails even
	            // after the colons were stripped in startElement.
	            if (!(c >= '0' && c <= '9' ||
		          c >= 'A' && c <= 'F')) {
			Trace.println("Deployment Rule Set invalid rule: certificate hash contains invalid characters.", TraceLevel.RULESET);
    			malFormed = true;
			break;
      		   }
		}
	    }
	}

	//validation of filed checksum hash
	if (malFormed == false && id.checksumHash != null && id.checksumHash.length() == 0) {
	    Trace.println("Deployment Rule Set invalid rule: checksum hash empty String.", TraceLevel.RULESET);
	    malFormed = true;
	}

        //validation of filed title hash
        if (malFormed == false && id.title != null) {
            int len = id.title.length();
            if (len == 0) {
                Trace.println("Deployment Rule Set invalid rule: title is empty String", TraceLevel.RULESET);
                malFormed = true;
            } else if(len > MAX_TITLE_LENGTH) {
                Trace.println("Deployment Rule Set invalid rule: title exceeds " + MAX_TITLE_LENGTH + " characters.", TraceLevel.RULESET);
	        malFormed = true;
            }

        }
        
        // validate the location and protocol
        if (malFormed == false && id.location != null) {
            if (id.location.length() > MAX_LOCATION_LENGTH) {
                Trace.println("Deployment Rule Set invalid rule: location exceeds " + MAX_LOCATION_LENGTH + " characters.", TraceLevel.RULESET);
	        malFormed = true;
            } else {
                // Determine the protocol
                String protocol = null;
                int index = id.location.indexOf("://");
                // index > 0 ignores a location that begins with "://"; a location with no "://" at
                // all has no protocol and is accepted as is.
                if (index > 0) {                     
                    protocol = id.location.substring(0, index);
                }

                if (protocol != null &&
                    !"http".equals(protocol) &&
                    !"https".equals(protocol) &&
                    !"file".equals(protocol)) {
                    Trace.println("Deployment Rule Set invalid rule: location uses invalid protocol: " + protocol, TraceLevel.RULESET);
                    malFormed = true;
                }
                
            }
        }

	//throw Blocked Exception if there was a problem with rules elements
	if (malFormed == true) {
	    String errmsg = ResourceManager.getString("deployment.blocked.ruleset.invalid.rule");
	    // Thrown as BlockedException out of endElement, not wrapped in SAXException, so it passes
	    // straight through the catch blocks in parse.
	    throw new BlockedException(errmsg, null);
	}
    }


    private boolean isValidJavaVersion(String version)
    {
        if (version == null) {
            return true;
        }

        if (version.equals("SECURE")) {
            return true;
        }
        // "SECURE-" with a baseline such as "1.7" or "1.7.0_45" passes; only the third character
        // is checked, so "1.3x" is accepted and "1.10" is refused because its third character is
        // '1'.
        if (version.startsWith("SECURE-")) {
            String securityBaseline = version.substring("SECURE-".length());

            // substring never returns null, so this branch cannot be taken; the length test below
            // covers an empty baseline.
            if (securityBaseline == null) {
                return false;
            }

            // Security baseline should be at least 1.3 in current format
            if (securityBaseline.length() < 3 || !securityBaseline.startsWith("1.")) {
                return false;
            }
            char minor = securityBaseline.charAt(2);

            if (minor >= '3' && minor <= '9') {
                // Minor version is OK
            } else {
                return false;
            }

            return true;
        }

        // A non-null reference always results from a constructor, so any other string is accepted
        // unless the VersionString constructor itself throws.
        VersionString verStr = new VersionString(version);
        return (verStr != null);
    }


    /* ************************************************************** */
    /*                    Members and Types                           */
    /* ************************************************************** */

    //maximum allowed size for a title or location
    private static final int MAX_TITLE_LENGTH = 140;
    private static final int MAX_LOCATION_LENGTH = 256;

}
