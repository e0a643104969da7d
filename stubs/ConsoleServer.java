/*
 * Stand-in for the WebLogic console server, which can't be had here: just
 * enough of it for the graph applet to run in its host.  It answers the
 * console's sample servlet with values from a samples file, and serves the
 * files under the project root (the built jar, stubs/graph.jnlp, images).
 *
 *   java stubs/ConsoleServer.java SAMPLES-FILE [PORT]     (port 7001 by default)
 *
 * The samples file holds key=value lines; it is read again at each request,
 * so an edit shows at the applet's next poll.  A key it lacks is answered
 * "key=", no data.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class ConsoleServer {

	public static void main( String[] args ) throws IOException {
		final File samples = new File( args[ 0 ] );
		int port = ( args.length > 1 ) ? Integer.parseInt( args[ 1 ] ) : 7001;

		HttpServer server = HttpServer.create(
			new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", ex -> {
			if ( ex.getRequestMethod().equals( "POST" ) ) {
				answerSamples( ex, samples );
			}
			else {
				serveFile( ex );
			}
		} );
		server.start();
		System.out.println( "Console stand-in at http://localhost:" + port + "/, samples from " + samples );
	}

	/**
	 * The sample servlet: request headers wls_console_sample0, 1, ... each
	 * carry one URL-encoded key; the reply has a key=value line for each.
	 */
	private static void answerSamples( HttpExchange ex, File samples ) throws IOException {
		Hashtable<String, String> values = new Hashtable<String, String>();

		for ( String line : Files.readAllLines( samples.toPath() ) ) {
			int eqpos = line.lastIndexOf( '=' );
			if ( eqpos >= 0 ) {
				values.put( line.substring( 0, eqpos ).trim(), line.substring( eqpos + 1 ).trim() );
			}
		}

		StringBuffer reply = new StringBuffer();
		String enc;
		for ( int i = 0; ( enc = ex.getRequestHeaders().getFirst( "wls_console_sample" + i ) ) != null; ++i ) {
			String key = URLDecoder.decode( enc, "UTF-8" );
			Object value = values.get( key );
			reply.append( key ).append( '=' ).append( ( value == null ) ? "" : value ).append( '\n' );
		}
		send( ex, reply.toString().getBytes( "UTF-8" ), "text/plain" );
	}

	/**
	 * GET and HEAD of the files under the working directory, the project root.
	 */
	private static void serveFile( HttpExchange ex ) throws IOException {
		File f = new File( "." + ex.getRequestURI().getPath() );

		if ( !f.isFile() ) {
			ex.sendResponseHeaders( 404, -1 );
			ex.close();
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
		http.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		ex.getResponseHeaders().set( "Last-Modified", http.format( new Date( f.lastModified() ) ) );
		send( ex, Files.readAllBytes( f.toPath() ),
			f.getName().endsWith( ".jnlp" ) ? "application/x-java-jnlp-file" : "application/octet-stream" );
	}

	private static void send( HttpExchange ex, byte[] body, String type ) throws IOException {
		ex.getResponseHeaders().set( "Content-Type", type );
		if ( ex.getRequestMethod().equals( "HEAD" ) ) {
			ex.getResponseHeaders().set( "Content-Length", String.valueOf( body.length ) );
			ex.sendResponseHeaders( 200, -1 );
		}
		else {
			ex.sendResponseHeaders( 200, body.length );
			ex.getResponseBody().write( body );
		}
		ex.close();
	}
}
