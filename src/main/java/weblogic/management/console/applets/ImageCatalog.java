/*
 * Caches images loaded through the default toolkit, keyed by full URL, and registers each new
 * image with this MediaTracker under ID 0 so callers can wait for it to load.
 */
package weblogic.management.console.applets;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public final class ImageCatalog extends MediaTracker {

  public ImageCatalog( Component c, String defaultServer ) {
    super( c );
    mDefaultServer = defaultServer;
  }


  public Image fetch( String s ) throws java.net.MalformedURLException {

    if( !s.startsWith( "http://" ) && !s.startsWith( "https://" ) ) {
      s = mDefaultServer + s;
    }

    Image img =( Image )mImages.get( s );

    if( img == null ) {
      URL u = new URL( s );
      img = Toolkit.getDefaultToolkit().getImage( u );
      addImage( img, 0 );
      mImages.put( s, img );
    }

    return img;
  }

  private static final long serialVersionUID = 3079154171697121944L;
  private Hashtable mImages = new Hashtable();
  private String mDefaultServer;
}
