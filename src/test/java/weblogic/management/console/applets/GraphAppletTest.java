/*
 * Starts one local HTTP server as the sample servlet for the whole class, then hosts GraphApplets
 * in frames that are never shown, with parameters given as name/value pairs. It repaints each
 * applet into an offscreen image until a pixel check passes or ten seconds go by. The servlet
 * answers from the static mValues table and logs each request's encoded keys in mRequests, which
 * tests read and change while the applets keep requesting. stopApplets then stops and disposes
 * whatever the test started.
 */
package weblogic.management.console.applets;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hosts GraphApplets as a browser would, against a sample servlet of the
 * test's own, and reads what they drew.  One GraphGatherer serves the JVM,
 * so every test here shares the one servlet.
 */
public class GraphAppletTest {

  private static final int W = 200;
  private static final int H = 102;   // rows 1..101 plot max..min
  private static final int YELLOW = Color.yellow.getRGB();
  private static final int GREEN = Color.green.getRGB();

  // sample key -> value; the value "count" answers 5 times the number of requests before it
  private static Hashtable mValues = new Hashtable();
  // the encoded keys of each request
  private static Vector mRequests = new Vector();
  private static URL mCodeBase;
  private Vector mFrames = new Vector();

  @BeforeClass
  public static void startServlet() throws Exception {
    HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
    server.createContext( "/console/sample", ex -> {
      Vector keys = new Vector();
      // A blank line and a line without '=' lead every reply, so the tests pass only if the applet
      // skips lines that are not key=value.
      StringBuffer reply = new StringBuffer( "\nno equals sign\n" );
      String enc;

      // Reads wls_console_sample0, 1, ... in turn, with keys.size() as the next index, until a
      // header is missing.
      while( ( enc = ex.getRequestHeaders().getFirst( "wls_console_sample" + keys.size() ) ) != null ) {
        keys.addElement( enc );
        String key = URLDecoder.decode( enc, "UTF-8" );
        String value = (String)mValues.get( key );
        // The size is taken before this request is logged, so a "count" key answers 0 on the first
        // request, 5 on the second and 10 on the third.
        reply.append( key + "=" + ( "count".equals( value ) ? "" + 5 * mRequests.size() : value ) + "\n" );
      }
      mRequests.addElement( keys );
      byte[] b = reply.toString().getBytes( "UTF-8" );
      ex.sendResponseHeaders( 200, b.length );
      ex.getResponseBody().write( b );
      ex.close();
    } );
    server.start();
    mCodeBase = new URL( "http://localhost:" + server.getAddress().getPort() + "/" );
  }

  @After
  public void stopApplets() {
    for( Enumeration e = mFrames.elements(); e.hasMoreElements(); ) {
      Frame f = (Frame)e.nextElement();
      ( (GraphApplet)f.getComponent( 0 ) ).stop();
      f.dispose();
    }
  }

  @Test
  public void percentageGraphPlotsTheNewestSampleBetweenMinAndMax() throws Exception {
    mValues.put( "heap", "25" );
    GraphApplet applet = start( "samplekey", "heap" );
    // With min 0 and max 100, a value of 25 lies 75 below the max, so it plots at row 1 + 75 = 76.
    await( applet, img -> point( img, 76 ) && labels( applet, img, "100", "0" ) );
  }

  @Test
  public void graphTypes() throws Exception {
    mValues.put( "free", "25" );
    mValues.put( "scaled", "2.5" );
    mValues.put( "counter", "count" );
    GraphApplet inverse = start( "samplekey", "free", "type", "inverse-percentage" );
    GraphApplet scaled = start( "samplekey", "scaled", "scalingfactor", "10" );
    GraphApplet rate = start( "samplekey", "counter", "type", "rate-increase" );
    GraphApplet dynamic = start( "samplekey", "counter", "type", "dynamic", "min", "-10" );

    // 25 free plots as 75 used, which is row 1 + 25 = 26; the scaled graph shows 2.5 × 10 = 25,
    // which is row 76.
    await( inverse, img -> point( img, 26 ) && labels( inverse, img, "100", "0" ) );
    await( scaled, img -> point( img, 76 ) );
    // the counter rises 5 a poll: the largest increase, 5, is the max
    await( rate, img -> point( img, 1 ) && labels( rate, img, "5", "0" ) );
    // the max is the largest sample, the newest included
    await( dynamic, img -> labels( dynamic, img, "" + 5 * ( mRequests.size() - 1 ), "-10" ) );
  }

  @Test
  public void oneRequestCarriesTheKeysOfEveryGraph() throws Exception {
    mValues.put( "a b", "10" );
    mValues.put( "c&d", "20" );
    GraphApplet first = start( "samplekey", "a b" );
    GraphApplet second = start( "samplekey", "c&d" );

    // 10 is 90 below the max, so it plots at row 91; 20 plots at row 81.
    await( first, img -> point( img, 91 ) );
    await( second, img -> point( img, 81 ) );
    Vector keys = (Vector)mRequests.lastElement();
    // The keys are logged as sent, form-encoded, so a space becomes + and & becomes %26; the
    // newest request must hold both.
    assertTrue( keys.toString(), keys.contains( "a+b" ) && keys.contains( "c%26d" ) );
  }

  @Test
  public void noDataLeavesAGapAndTheGraphGoesOn() throws Exception {
    mValues.put( "gap", "30" );
    GraphApplet percentage = start( "samplekey", "gap" );
    GraphApplet inverse = start( "samplekey", "gap", "type", "inverse-percentage" );
    // Waits for a first plot so that the empty answers below fall between plotted samples.
    await( percentage, img -> img.getRGB( W - 6, 71 ) == YELLOW );
    await( inverse, img -> img.getRGB( W - 6, 31 ) == YELLOW );

    // An empty value is answered as "gap=", with no data.
    mValues.put( "gap", "" );
    // Waits for two more requests, because the first may have read the table before the put; the
    // second surely answers empty.
    for( int n = mRequests.size(); mRequests.size() < n + 2; ) {
      Thread.sleep( 20 );
    }
    mValues.put( "gap", "30" );
    await( percentage, img -> point( img, 71 ) && gap( img ) );
    await( inverse, img -> point( img, 31 ) && gap( img ) );
  }

  private GraphApplet start( String... params ) throws Exception {
    final Hashtable p = new Hashtable();
    p.put( "servlet", "/console/sample" );
    p.put( "max", "100" );
    // Later pairs override the defaults; an odd count of params throws
    // ArrayIndexOutOfBoundsException.
    for( int i = 0; i < params.length; i += 2 ) {
      p.put( params[ i ], params[ i + 1 ] );
    }
    GraphApplet applet = new GraphApplet();
    applet.setStub( new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return mCodeBase; }
      public URL getCodeBase() { return mCodeBase; }
      public String getParameter( String name ) { return (String)p.get( name ); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize( int width, int height ) { }
    } );
    Frame frame = new Frame();
    // With a null layout, the bounds set on the next line stay as they are.
    frame.setLayout( null );
    frame.add( applet );
    applet.setBounds( 0, 0, W, H );
    // Makes the frame and applet displayable without showing them; without this,
    // Component.createImage returns null and labels would fail.
    frame.addNotify();
    mFrames.addElement( frame );
    applet.init();
    applet.start();
    return applet;
  }

  private interface Check {
    boolean holds( BufferedImage img );
  }

  private static void await( GraphApplet applet, Check check ) throws Exception {
    BufferedImage img = new BufferedImage( W, H, BufferedImage.TYPE_INT_RGB );

    // Paints into the same image on each try, every 20 ms, for up to 10 seconds.
    for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      applet.paint( img.getGraphics() );
      if( check.holds( img ) ) {
        return;
      }
      Thread.sleep( 20 );
    }
    fail( "the graph never showed it" );
  }

  // the newest sample's point is drawn at this row
  private static boolean point( BufferedImage img, int row ) {
    // Column W - 2 = 198 holds the newest sample.
    return img.getRGB( W - 2, row ) == YELLOW;
  }

  // the max and min labels read these, pixel for pixel
  private static boolean labels( GraphApplet applet, BufferedImage img, String max, String min ) {
    BufferedImage ref = new BufferedImage( W, H, BufferedImage.TYPE_INT_RGB );
    Graphics g = ref.getGraphics();
    // Uses the applet's own font, so that the reference glyphs match pixel for pixel.
    g.setFont( applet.createImage( 1, 1 ).getGraphics().getFont() );
    g.setColor( Color.green );
    g.drawString( max, 1, g.getFontMetrics().getHeight() + 1 );
    g.drawString( min, 1, H - 2 );

    // Only the left half, x below 100, is compared, and only as green or not green, so yellow plot
    // pixels never spoil the match.
    for( int x = 0; x < W / 2; ++x ) {
      for( int y = 0; y < H; ++y ) {
        if( ( ref.getRGB( x, y ) == GREEN ) != ( img.getRGB( x, y ) == GREEN ) ) {
          return false;
        }
      }
    }
    return true;
  }

  // a column with no plot in it stands between plotted ones
  private static boolean gap( BufferedImage img ) {
    boolean plotted = false;
    boolean gap = false;

    // The scan starts at the newest column and goes left. For example, 198 plotted, 197 empty and
    // 196 plotted returns true at 196.
    for( int x = W - 2; x >= 0; --x ) {
      boolean any = false;
      for( int y = 0; y < H; ++y ) {
        any |= img.getRGB( x, y ) == YELLOW;
      }
      if( any && gap ) {
        return true;
      }
      gap |= plotted && !any;
      plotted |= any;
    }
    return false;
  }
}
