/*
 * Polls a sample servlet from a background thread and keeps a newest-first history of readings for
 * each sample name. Every caller shares one instance through getGatherer. getSamples starts the
 * polling thread on first use, registers the requested key, and stamps the time of the call. Each
 * cycle sends the known keys as request headers, parses name=value lines from the response into
 * the histories, and advances a counter that readers compare to spot new data. The thread exits on
 * interrupt or when getSamples has not been called within the timeout, and the next getSamples
 * starts a fresh thread.
 */
package weblogic.management.console.applets;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class GraphGatherer implements Runnable {

	private static final Object NOVALUE = new Object();

	/**
	 * Missing or unparsable readings are stored as a Long of this value, while real readings are
	 * Floats, so readers can tell them apart by type.
	 */
	private static final long NODATA = -1;
	public static final long DEFAULT_POLLING = 2000;
	public static final long DEFAULT_TIMEOUT = 120000;

	private static final int mMaxSamplesToStore = 420;

	private long mPollingFrequency = DEFAULT_POLLING;
	private long mPollingTimeout = DEFAULT_TIMEOUT;

	private Hashtable mSampleLists;
	private String mSampleServlet = null;
	private static GraphGatherer theGatherer = null;
	private long mLastGetTime = 0;
	private Thread mThread = null;
	private long mLastSampleNumber = 0;
	private boolean mSamplesRequested = false;
	private Hashtable mLatestValues;
	private static Object lock = new Object();

	/**
	 * Only the first caller's servlet URL is used; later arguments are ignored.
	 */
	public static GraphGatherer getGatherer( String sampleServlet ) {
		synchronized (lock) {
			if ( theGatherer == null ) {
				theGatherer = new GraphGatherer( sampleServlet );
			}
			return theGatherer;
		}
	}

	private GraphGatherer( String server ) {
		Debug.say( "Constructing GraphGatherer..." );

		mSampleServlet = server;
		Debug.say( "Sample servlet at " + mSampleServlet );

		mLatestValues = new Hashtable();
		mSampleLists = new Hashtable();
	}

	void setPollingFrequency( long f ) {
		mPollingFrequency = f;
	}

	void setPollingTimeout( long t ) {
		mPollingTimeout = t;
	}

	long getLastSampleNumber() {
		return mLastSampleNumber;
	}

	/**
	 * Returns the stored Vector itself, which the polling thread keeps inserting into and
	 * trimming.
	 */
	Vector getSamples( String sampleKey ) {
		synchronized( lock ) {
			if( mThread == null ) {
				mThread = new Thread( this );
				mThread.start();
			}
	
			Vector ret =( Vector )mSampleLists.get( sampleKey );
	
			if( ret == null ) {
				ret = new Vector();
				mSampleLists.put( sampleKey, ret );
				Debug.say( "added sample list for " + sampleKey );
			}
			// Refreshes the timestamp that the polling timeout is measured against.
			mLastGetTime = System.currentTimeMillis();

	    return ret;
		}
	}

	public void run() {
		Debug.say( "GraphGatherer thread initialized..." );

		mLastGetTime = System.currentTimeMillis();
		URLConnection conn = null;
		URL url;
		BufferedInputStream in = null;

		while( true ) {
			// The finally block resets conn after every read, so each cycle opens a new
			// connection.
			if( conn == null ) {
				closeConnection( conn, in );

				// Every name the servlet has returned is also a key here, because addSample
				// creates a list for each name it receives.
				Enumeration keys = mSampleLists.keys();
				int index = 0;

				try {
					url = new URL( mSampleServlet );
					Debug.say( "GraphGatherer opening connection to " + url );
					conn = url.openConnection();
	        conn.setAllowUserInteraction( false );
		      conn.setDoInput( true );
		      conn.setDoOutput( true );
					conn.setUseCaches( false );
					conn.setDefaultUseCaches( false );

			    while( keys.hasMoreElements() ) {
						String cur = keys.nextElement().toString();
						// Each key goes in its own header, named wls_console_sample0,
						// wls_console_sample1 and so on, with the key URL-encoded as the value.
						String num = "wls_console_sample" + ( index++ );
						String enc = URLEncoder.encode( cur );
						Debug.say( "setting request property '" + num + "' to '" +
							enc + "'" );
						conn.setRequestProperty( num, enc );
					}

			    // Opening and closing the output stream with no body sends the request as an
			    // empty-bodied POST on an HTTP connection.
			    OutputStream os = conn.getOutputStream();
	
		      os.close();

					conn.connect();
				}
				catch( IOException ioe ) {
					ioe.printStackTrace();
					// A failed connection skips reading and the counter increment; the next
					// attempt comes after the sleep.
					conn = null;
				}
			}

			if( conn != null ) {
				try {
					in = new BufferedInputStream( conn.getInputStream() );
		 
					String line;

		      while( ( line = readLine( in ) ) != null ) {
		        line = line.trim();
		        int eqpos;
	    
		        // ignore blank lines
		        if( line.length() == 0 ) {
		          continue;
		        }
	    
		        // ignore lines without an "="
		        eqpos = line.lastIndexOf( '=' );
	    
		        if( eqpos == -1 ) {
		          continue;
		        }
	    
		        String name = line.substring( 0, eqpos );

		        // A line such as "cpu=" with nothing after the '=' stores NODATA.
		        if( eqpos == line.length()-1 ) {
		          addSample( name, NODATA );
		          continue;
		        }
	    
		        String value = line.substring( eqpos + 1 );
	    
		        try {
		        	// A value that is not a float, such as "cpu=abc", stores NODATA instead.
		        	addSample( name, ( new Float( value ) ).floatValue() );
		        }
			      catch( NumberFormatException nfe ) {
			      	addSample( name, NODATA );
			      }
		      }
				}
				catch( IOException ioe ) {
					ioe.printStackTrace();
				}
				finally {
					closeConnection( conn, in );
					conn = null;
					in = null;
				}

				// The counter advances whenever a connection was made, even if reading it failed.
				++mLastSampleNumber;
			}

			try {
				Thread.sleep( mPollingFrequency );
			}
			catch( InterruptedException ie ) {
				mThread = null;
				Debug.say( "GraphGatherer interrupted: " + ie.getMessage() );
				return;
			}
			// With the default timeout, polling stops two minutes after the last getSamples call.
			if( mLastGetTime < 
				( System.currentTimeMillis() - mPollingTimeout ) ) {
				mThread = null;
				Debug.say( "GraphGatherer timing out." );
				return;
			}
		}
	}


	private void addSample( String name, long value ) {
		Vector v = (Vector)mSampleLists.get( name );

		if( v == null ) {
			v = new Vector( mMaxSamplesToStore );
			mSampleLists.put( name, v );
		}
		// The newest reading goes to index 0; once an insert brings the size to 420 the oldest is
		// dropped, so at most 419 readings remain.
		v.insertElementAt( new Long( value ), 0 );

		if( v.size() >= mMaxSamplesToStore ) {
			v.removeElementAt( v.size() - 1 );
		}
	}

	private void addSample( String name, float value ) {
		Vector v = (Vector)mSampleLists.get( name );

		if( v == null ) {
			v = new Vector( mMaxSamplesToStore );
			mSampleLists.put( name, v );
		}
		// Same history rule as the long overload, but stores a Float.
		v.insertElementAt( new Float( value ), 0 );

		if( v.size() >= mMaxSamplesToStore ) {
			v.removeElementAt( v.size() - 1 );
		}
	}

	/**
	 * Closes only the input stream; any error is printed and ignored.
	 */
	private void closeConnection( URLConnection conn, InputStream in ) {
		if( in != null ) {
			try {
				in.close();
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads one line up to a newline; returns null at end of stream.
	 */
	private final String readLine( InputStream in ) {
		// The newline is left out of the result, but a preceding '\r' is kept for the caller's
		// trim to remove. Each byte becomes one char, and a read error ends the line as if the
		// stream had ended.
		int c;
		StringBuffer sb = null;

		try {
			while( ( c = in.read() ) != -1 ) {
				if( sb == null ) {
					sb = new StringBuffer();
				}

				if( c == '\n' ) {
					return sb.toString();
				}
	    
				sb.append( (char)c );
			}
		}
		catch ( java.io.IOException ioe ) {
			// nothing to do
		}

		return ( sb == null ) ? null : sb.toString();
	}
}
