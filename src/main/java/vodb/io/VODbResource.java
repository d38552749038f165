package vodb.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Simple class to open a resource stream, either from the remote
 * tether URL or from the local classpath, falling back to the other
 * one if the first cannot be opened.
 *
 */
public class VODbResource
{
	private URL url;
	private InputStream stream;
	
	
	/**
	 * Only these two values are accepted as checkFirst. Any other value makes the constructor
	 * throw IOException.
	 */
	public static int LOCAL_FIRST = 0;
	public static int REMOTE_FIRST = 1;
	
	public VODbResource( String path )
		throws IOException
	{
		this( path, REMOTE_FIRST );
	}
	
	public VODbResource( String path, int checkFirst )
		throws IOException
	{
		// The local path is a classpath resource. For example, "a.xml" is looked up as
		// "/vodb/a.xml".
		String remote = FileUtils.getTetherUrl()+"/"+path;
		String local = "/vodb/"+path;
		
		// Must the remote or the local stream be opened first?
		String firstPath;
		String secondPath;
		if( checkFirst == LOCAL_FIRST )
		{
			firstPath = local;
			secondPath = remote;
		}
		else if( checkFirst == REMOTE_FIRST )
		{
			firstPath = remote;
			secondPath = local;
		}
		else
		{
			throw new IOException();
		}
		
		try
		{
			openStream( firstPath );
		}
		catch( IOException e )
		{
			// Only the second failure propagates, and the first exception is discarded.
			try
			{
				openStream( secondPath );
			}
			catch( IOException e2 )
			{
				System.out.println( "* Could not open local or remote stream for: "+path );
				throw e2;
			}
		}
	}
	
	
	private void openStream( String path )
		throws IOException
	{
		if( path == null || path.length() < 1 )
		{
			throw new IOException();
		}
		
		// Only paths starting with "http" go over the network. Local paths start with "/vodb/", so
		// they always use the classpath.
		if( path.startsWith( "http" ) )
		{
			try
			{
				url = new URL( path );
				HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
				httpcon.addRequestProperty( "User-Agent", "Mozilla/4.76" ); 
				stream = httpcon.getInputStream();
			}
			catch( MalformedURLException e )
			{
				throw new IOException();
			}
		}
		else
		{
			// Local classpath resource.
			stream = getClass().getResourceAsStream( path );
			if( stream == null )
			{
				throw new IOException();
			}
			url = getClass().getResource( path );
		}
	}
	
	
	public InputStream getStream()
	{
		return stream;
	}
	
	public URL getURL()
	{
		return url;
	}
	
	/**
	 * Every call wraps the same stream, so it can be read only once in total.
	 */
	public XMLStreamReader getXMLStreamReader()
		throws XMLStreamException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Do not resolve external entities of possibly remote documents
		factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
		return factory.createXMLStreamReader( stream );
	}
}
