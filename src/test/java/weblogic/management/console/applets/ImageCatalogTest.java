/*
 * Checks that an ImageCatalog fetches relative names under the base URL given to its constructor
 * and absolute URLs as they stand. A local server answers every path with a 3×2 PNG and logs each
 * path it is asked for.
 */
package weblogic.management.console.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Canvas;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ImageCatalogTest {

  @Test
  public void fetchesRelativeNamesFromTheDefaultServerAndAbsoluteUrlsAsTheyAre() throws Exception {
    final Vector paths = new Vector();
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write( new BufferedImage( 3, 2, BufferedImage.TYPE_INT_RGB ), "png", png );
    HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
    server.createContext( "/", ex -> {
      paths.addElement( ex.getRequestURI().getPath() );
      ex.sendResponseHeaders( 200, png.size() );
      ex.getResponseBody().write( png.toByteArray() );
      ex.close();
    } );
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort() + "/";
    ImageCatalog catalog = new ImageCatalog( new Canvas(), base + "images/" );

    Image relative = catalog.fetch( "dot.png" );
    Image absolute = catalog.fetch( base + "other/dot.png" );
    // Image loading is asynchronous, and getWidth returns -1 until the size is known, so the test
    // waits before checking widths and stopping the server.
    catalog.waitForAll();
    server.stop( 0 );

    assertEquals( 3, relative.getWidth( null ) );
    assertEquals( 3, absolute.getWidth( null ) );
    // Exactly two requests, one for each name, with the relative name resolved under /images/.
    assertEquals( 2, paths.size() );
    assertTrue( paths.contains( "/images/dot.png" ) && paths.contains( "/other/dot.png" ) );
    // The server has already stopped, so a repeated name must come back as the same instance from
    // the catalog without a new request.
    assertSame( relative, catalog.fetch( "dot.png" ) );
  }

  @Test( expected = MalformedURLException.class )
  public void relativeNameWithADefaultServerThatIsNoUrlIsMalformed() throws Exception {
    // The base "images/" has no scheme, so it cannot form a URL and the fetch throws
    // MalformedURLException.
    new ImageCatalog( new Canvas(), "images/" ).fetch( "dot.png" );
  }
}
