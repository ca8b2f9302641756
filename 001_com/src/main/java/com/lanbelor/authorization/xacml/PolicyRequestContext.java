package com.lanbelor.authorization.xacml;

import com.lanbelor.authorization.exception.AttributeValueException;
import com.lanbelor.authorization.xacml.creator.ActionCreator;
import com.lanbelor.authorization.xacml.creator.EnvironmentCreator;
import com.lanbelor.authorization.xacml.creator.ResourceCreator;
import com.lanbelor.authorization.xacml.creator.SubjectCreator;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.sun.xacml.ParsingException;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.Subject;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Holds the XACML subject context of a user and evaluates access requests
 * against a {@link PolicyDecisionPoint}.
 *
 */
public class PolicyRequestContext implements Serializable 
{

	private static final long serialVersionUID = 768414268327372320L;
	
    private LdapConnection ldapConnection = null;
    private String userUID = null;
    private String userRole = null;
    
    
    protected ResourceCreator resource_creator = new ResourceCreator();
    protected ActionCreator action_creator = new ActionCreator();
    protected EnvironmentCreator environment_creator = new EnvironmentCreator();
    
    private HashSet<Subject> subjects = null;
    
    private PolicyDecisionPoint pdp = null;
    
    /**
     * Environment identifier for date values.
     */
    public static final String DATE_ENVIRONMENT = "date";

    /**
     * Environment identifier for time values.
     */    
    public static final String TIME_ENVIRONMENT = "time";

    /**
     * Environment identifier for date and time values.
     */    
    public static final String DATE_TIME_ENVIRONMENT = "dateTime";
    
    public PolicyRequestContext(String defaultIssuer, String user, String groups,	String roles)
			throws AttributeValueException, URISyntaxException, NamingException, IOException, ParsingException 
	{
		this(null, defaultIssuer, user, groups, roles);
	}

    /**
     * @param connection - LDAP connection (optional)
     * @throws AttributeValueException
     * @throws URISyntaxException
     * @throws NamingException 
     * @throws IOException 
     * @throws ParsingException 
     */
	public PolicyRequestContext(LdapConnection connection, String issuer, String userUid,
			String groups,
			String roles) throws AttributeValueException, URISyntaxException, NamingException, IOException, ParsingException 
	{
		this.ldapConnection = connection;
    	this.userUID = userUid;
    	this.userRole = roles;
        // The decision point is built before the subject context. If create(issuer) throws, the
        // constructor fails and no subject set is ever assigned.
        createPolicyDecisionPoint(connection, issuer);
        createSubjectContext(issuer, userUid, groups, roles);
    }
    
    public LdapConnection getLdapConnection() 
    {
    	return ldapConnection;
    }
    
    public String getUserUid()
    {
    	return this.userUID;
    }
    
    public String getUserRole()
    {
    	return this.userRole;
    }

    private void createPolicyDecisionPoint(LdapConnection connection, String issuer)
    		throws NamingException, IOException, ParsingException 
    {
    	
    	// Without a connection the no-argument decision point is used; in both cases
    	// create(issuer) runs afterwards.
    	if(connection != null)
    	{
    		pdp = new PolicyDecisionPoint(connection);
    	}
    	else
    	{
            pdp = new PolicyDecisionPoint();
    	}
        pdp.create(issuer);
    }
    
	/**
	 * Replaces the subject context with the given user, groups and roles.
	 * 
	 * @throws AttributeValueException
	 * @throws URISyntaxException
	 */
    public void changeUser(String issuer, String userUid, String groups, String roles) throws AttributeValueException,
			URISyntaxException 
    {
        // The subject set and the values returned by getUserUid and getUserRole are replaced. The
        // decision point and the LDAP connection stay as they were set at construction.
        createSubjectContext(issuer, userUid, groups, roles);
        this.userUID = userUid;
        this.userRole = roles;
    }    
    
	/**
	 * Evaluates current subject's rights to do the action against the resource
	 * with the environment
	 * 
	 * @param resource resource
	 * @param action action
	 * @param environment environment
	 * @return true, if the action is allowed against the resource in this environment
	 */
    public boolean evaluate(Attribute resource, Attribute action, Attribute[] environment) 
    {
        RequestCtx request;

    	try 
        {
    		// A missing resource or action is denied without consulting the decision point.
    		if ((resource == null) || (action == null)) 
            {
    			return false;
    		}

            // Evaluate current context
    		request = createRequestContext(resource, action, environment);

    		return pdp.evaluate(request);
            
    	} 
        catch (Exception e) 
        {
    		e.printStackTrace();
            return false;
    	}
    }
	
	/**
	 * Creates a subject description with the user, group and role attributes
	 * @return the subject set
	 * @throws AttributeValueException 
	 * @throws URISyntaxException 
	 */
	private Set<Subject> createSubjectContext(String issuer, String userUid, String groups, String roles) 
			throws AttributeValueException, URISyntaxException 
	{

		// A null user id or null groups leaves that attribute out; the subject then carries fewer
		// attributes.
		HashSet<Attribute> attributes = new HashSet<Attribute>();
		
		SubjectCreator subject_creator = new SubjectCreator();
		
		if ((userUid != null)) 
		{
			attributes.add(subject_creator.createUserSubject(userUid));
		}
		if ((groups != null)) 
		{
			attributes.add(subject_creator.createUserGroupSubject(groups));
		}

		// the role attribute is always added, even when roles is null
		attributes.add(subject_creator.createUserRoleSubject(roles));

		// A new set replaces the previous one, so earlier attributes are dropped. evaluate always
		// reads whatever set was built most recently.
		subjects = new HashSet<Subject>();
		subjects.add(new Subject(attributes));
		
		return subjects;
	}
	
    /*
     * Creates a new request context that lets us query about whether the subject
     * can perform the action on this resource in this environment
     */
    private RequestCtx createRequestContext(Attribute resource, Attribute action, Attribute[] environment)
			throws URISyntaxException 
    {
			// Every request shares the subjects field instead of a copy, so a changeUser call
			// affects later evaluations.
			return new RequestCtx(subjects, setupResource(resource), setupAction(action),
					setupEnvironment(environment));
    }
    
	/**
	 * Creates a resource set with a single attribute describing the given resource identifier
	 * @return the resource set
	 * @throws URISyntaxException
	 */
	private static Set<Attribute> setupResource(Attribute resource_attribute) throws URISyntaxException 
	{
		Set<Attribute> resource = new HashSet<Attribute>();
		resource.add(resource_attribute);		
	    
		return resource;
	}

	/**
	 * Creates an action set with a single attribute describing the given action
	 * @return the action set
	 * @throws URISyntaxException
	 */
	private static Set<Attribute> setupAction(Attribute action_attribute) throws URISyntaxException 
	{
		Set<Attribute> action = new HashSet<Attribute>();
		action.add(action_attribute);		
        		
		return action;
	}

	/**
	 * Creates an environment set with the given attributes describing the current environment
	 * 
	 * @param environment_attribute environment attributes
	 * @return environment attributes set
	 * @throws URISyntaxException
	 */
	private static Set<Attribute> setupEnvironment(Attribute[] environment_attribute) throws URISyntaxException 
	{
		Set<Attribute> environment = new HashSet<Attribute>();

		// we can have an empty environment
        if (environment_attribute == null)
			return environment;
        		
		// Entries go into a HashSet, so the order of the array is not kept.
		for (int i = 0; i < environment_attribute.length; i++) 
		{
			environment.add(environment_attribute[i]);		
		}
        
		return environment;
	}
	
	/**
	 * Check, if user can access the resource by the action in the given environments.
	 * @param resource resource
	 * @param action action
	 * @param environments environments
	 * @return true, if access is allowed
	 */
	public boolean hasAccessTo(String resource, String action, List<PolicyEnvironment> environments)
	{
	    // Whatever createEnvironment returns is passed on as is. An empty array produces an empty
	    // environment set.
	    return evaluate(resource_creator.createAnyURIResource(resource),
	    		action_creator.createAction(action),
	    		createEnvironment(environments));
	}

	/**
	 * Creates an {@link Attribute}[] for all the environments provided.
	 * 
	 * @return an {@link Attribute}[] object
	 */
	private Attribute[] createEnvironment(List<PolicyEnvironment> environments) 
	{
		List<Attribute> list = new ArrayList<Attribute>();
		
		// A null list gives an empty array, which setupEnvironment turns into an empty environment
		// set.
		if(environments == null)
		{
			return list.toArray(new Attribute[0]);
		}
		
		Attribute attribute = null;
		
		for(PolicyEnvironment environment : environments)
		{
			try
			{
				// Every environment value is sent as a string attribute with no issuer and no
				// issue instant.
				attribute = new Attribute(new URI(environment.getURI()),
						null, // no issuer
						null, // no issue instant
						new StringAttribute(environment.getValue()));

				list.add(attribute);
			
			} catch (URISyntaxException e)
			{
				e.printStackTrace();
			}    
		}
		return list.toArray(new Attribute[0]);
	}
}
