package valrarix._engine30;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URISyntaxException;

/** 
 * <p><b>Description:</b><br/>
 * A utility to parse a URI into parts.
 * </p>
 */
public class URIParser 
{
	/** Do additional or modify the "host" part of the URL you were parsing. */
	protected String processHost(String host) { return host; }
	
	/** Do additional or modify the "path" part of the URL you were parsing. */
	protected String processPath(String path) { return path; }
	
	/** Do additional or modify the "query" part of the URL you were parsing. */
	protected String processQuery(String query) { return query; }
	
	/** Do additional or modify the "fragment" part of the URL you were parsing. */
	protected String processFragment(String fragment) { return fragment; }

	/** Returns a URI from the provided url string. */
	public static java.net.URI parse(String url) throws URISyntaxException
	{
		return parse(url, null);
	}

	/** Returns a URI from the provided url string. */
	public static java.net.URI parse(String url, URIParser subClass) throws URISyntaxException
	{
		java.net.URI result;
		
		// The url must contain "://". Without it there is no second element, and indexing it
		// throws.
		String[] schemeFromURL = url.split("://");
		
		String host, path, query, fragment;
		query = "";
		fragment = "";
		
		// set the "path", if available
		int i = schemeFromURL[1].indexOf("/");
		if (i >= 0)
		{
			host = schemeFromURL[1].substring(0, i);
			path = schemeFromURL[1].substring(i);
			
			// if available, pull out fragment
			i = path.indexOf("#");
			if (i >= 0)
			{
				fragment = path.substring(i+1);
				path = path.substring(0, i);
				
				// then check for query
				i = path.indexOf("?");
				if (i >= 0)
				{
					query = path.substring(i+1);
					path = path.substring(0, i);
				}
			}
			else
			{
				i = path.indexOf("?");
				if (i >= 0)
				{
					// pull out the query
					query = path.substring(i+1);
					path = path.substring(0, i);
				}
			}
		}
		else
		{
			host = schemeFromURL[1];
			path = "";
		}
		
		// Empty parts become null so the URI constructor leaves them out.
		if (TextUtils.isEmpty(path) == true)
			path = null;
		if (TextUtils.isEmpty(query) == true)
			query = null;
		if (TextUtils.isEmpty(fragment) == true)
			fragment = null;
		
		if (subClass != null)
		{
			// A port of -1 leaves the port undefined, and the user info is always null. The
			// subclass hooks can rewrite each part before the URI is built.
			result = new java.net.URI(schemeFromURL[0], null, subClass.processHost(host), -1, subClass.processPath(path), subClass.processQuery(query), subClass.processFragment(fragment));
		}
		else
			result = new java.net.URI(schemeFromURL[0], null, host, -1, path, query, fragment);
		
		return result;
	}

	/** Converts a java.net.URI object to an android.net.Uri object for further parsing. */
	public static Uri getAndroidUriFromURI(java.net.URI uri)
	{
	    Uri result = null;
	    
	    if (uri != null)
	    {
	        final Uri.Builder builder = new Uri.Builder();
	        
	        // The raw, still-encoded parts are passed to the encoded setters so escapes are not
	        // applied twice.
	        builder.scheme(uri.getScheme())
                .encodedAuthority(uri.getRawAuthority())
                .encodedPath(uri.getRawPath())
                .encodedQuery(uri.getRawQuery())
                .encodedFragment(uri.getRawFragment());
	        
	        result = builder.build();
	    }
	    
	    return result;
	}
	
	/** Returns <i>true</i> if the scheme, authority, path, query, and fragment of both URIs are the same, or if both are null. */
	public static boolean isURIEqual(java.net.URI lhs, java.net.URI rhs)
	{
		boolean result = true;
		
		if (lhs != null || rhs != null)
		{
			if (lhs != null && rhs != null)
			{
				// The decoded parts are compared. TextUtils.equals treats two nulls as equal, so a
				// part missing from both sides matches.
				if (TextUtils.equals(lhs.getScheme(), rhs.getScheme()) == false)
					result = false;
				else if (TextUtils.equals(lhs.getAuthority(), rhs.getAuthority()) == false)
					result = false;
				else if (TextUtils.equals(lhs.getPath(), rhs.getPath()) == false)
					result = false;
				else if (TextUtils.equals(lhs.getQuery(), rhs.getQuery()) == false)
					result = false;
				else if (TextUtils.equals(lhs.getFragment(), rhs.getFragment()) == false)
					result = false;
			}
			else
				result = false;
		}
		
		return result;
	}
}
