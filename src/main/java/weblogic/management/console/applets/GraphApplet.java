/*
 * Draws a scrolling line graph of one sampled statistic into an offscreen image, then copies that
 * image onto the applet. init reads the applet parameters, builds the servlet URL from the code
 * base, and sizes the offscreen image, so it must run before start. start launches a thread whose
 * run loop watches the shared GraphGatherer's sample counter and calls plot when the counter
 * advances. plot redraws the grid, turns the newest-first sample list into one y pixel per column
 * using one of three scaling modes, and labels the range and the current value.
 */
package weblogic.management.console.applets;

import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public final class GraphApplet extends Applet implements Runnable
{
  private static final long serialVersionUID = -1153535235702183873L;

  public static final int WHITE = 0xffffffff;
  public static final int BLACK = 0xff000000;
  public static final int RED = 0xffff0000;
  public static final int BLUE = 0xff0000ff;
  public static final int GREEN = 0xff007700;

  /**
   * Values expected in the "type" parameter; any type other than rate-increase or dynamic goes
   * through getPlotSetPercentage, which also checks for inverse-percentage.
   */
  public static final String GRAPHTYPE_PERCENTAGE = "percentage";
  public static final String GRAPHTYPE_INVERSEPERCENTAGE = "inverse-percentage";
  public static final String GRAPHTYPE_DYNAMIC = "dynamic";
  public static final String GRAPHTYPE_RATEINCREASE = "rate-increase";

  private final static String PARAM_DEBUG = "debug";
  private final static String PARAM_GRAPHTYPE = "graphtype";
  private final static String PARAM_TYPE = "type";
  private final static String PARAM_SAMPLEKEY = "samplekey";
  private final static String PARAM_MAX = "max";
  private final static String PARAM_MIN = "min";
  private final static String PARAM_COLORS = "colors";
  private final static String PARAM_GRIDCOLOR = "gridcolor";
  private final static String PARAM_BACKGROUNDCOLOR = "backgroundcolor";
  private final static String PARAM_GRIDSIZE = "gridsize";
  private final static String PARAM_SERVLET = "servlet";
  private final static String PARAM_POLL = "poll";
  private final static String PARAM_STATS = "stats";
  private final static String PARAM_SCALE = "scalingfactor";

  /**
   * NODATA matches GraphGatherer's marker for missing samples, so such samples flow through
   * scaling and plotting unchanged; VALUE_MARGIN is the pixel gap between the line and the
   * current-value label.
   */
  private final static int TOP_GRID = 1;
  private final static int NODATA = -1;
  private final static int VALUE_MARGIN = 8;

  /**
   * run checks the gatherer's counter at this interval, so a new sample is drawn within about 250
   * ms of arriving, and only once.
   */
  private final static long REFRESH_SLEEP = 250;

  private Color COLOR_GRID = new Color(0xff004400);
  private Color COLOR_PLOT = Color.yellow;
  private Color COLOR_PLOT_BAD = Color.red;
  private Color COLOR_GRID_BAD = new Color(0xff770000);
  private Color COLOR_BACKGROUND = Color.black;

  private int[] mPriorPlot = null;
  private long mMax;
  private long mMin;
  private long mCurrent;
  private long mPollingFrequency;

  /**
   * Starts below the gatherer's initial counter of 0, so the first check in run always triggers a
   * plot; that plot's getSamples call is what starts the gatherer thread.
   */
  private long mLastSampleNumber = -1;
  private Color mRangeColor = Color.green;
  private Color mValueColor = COLOR_PLOT;
  private int mGridSize = 16;
  private int mWidth;
  private int mHeight;
  private int mGraphableHeight;
  private int mGraphableOffset;
  private int mRightSide;
  private String mType;
  private String mSampleServlet;
  private String mSampleKey;
  private long mScalingFactor;
  private Thread mGraphThread = null;
  private Image mOffscreen = null;
  private GraphGatherer mGatherer = null;

  
  public void init() {
    Debug.setEnabled( getParameter( PARAM_DEBUG, "false" ).equals( "true" ) );

    Debug.say( "Initializing graph applet." );

    // Sizes are read once here; the offscreen image and every plot array are built from these
    // values.
    mWidth = getSize().width;
    mRightSide = mWidth - 1;
    mHeight = getSize().height;
    // One pixel is kept free at the top and bottom: a height of 100 gives a graphable height of 98
    // and an offset of (100 - 98) / 2 = 1.
    mGraphableHeight = mHeight - 2;
    mGraphableOffset = ( mHeight - mGraphableHeight ) / 2;

    // A missing or unparsable parameter falls back to the given default.
    mPollingFrequency = getParameter( PARAM_POLL, 500 );
    mScalingFactor = getParameter( PARAM_SCALE, 1 );

    mMin = getParameter( PARAM_MIN, 0 );
    mMax = getParameter( PARAM_MAX, 1 );
    // The grid size must be positive, because the grid loops in plot and initOffscreen step by it.
    mGridSize = (int)getParameter( PARAM_GRIDSIZE, 16 );
    mType = getParameter( PARAM_TYPE, GRAPHTYPE_PERCENTAGE );

    // The servlet path from the "servlet" parameter is appended to the code base's protocol, host
    // and port.
    URL u = getCodeBase();
    mSampleServlet = u.getProtocol() + "://" + 
      u.getHost() + ":" + u.getPort() + getParameter( PARAM_SERVLET );
    Debug.say( "Sample servlet located at " + mSampleServlet );
    mSampleKey = getParameter( PARAM_SAMPLEKEY );

    // Must come after the size fields are set, because the image is created at mWidth by mHeight.
    initOffscreen();
  }


  public void start() {
    Debug.say( "Graphing started." );

    mGraphThread = new Thread( this );
    mGraphThread.start();
  }


  public void stop() {
    Debug.say( "Graphing stopped." );

    if( mGraphThread != null ) {
      // This halts only the plotting thread; the gatherer thread keeps running until its own
      // timeout or an interrupt.
      mGraphThread.stop();
    }
  }

 
  /**
   * All drawing happens in plot, so a repaint only shows the image from the last plot.
   */
  public void paint( Graphics page ) {
    page.drawImage( mOffscreen, 0, 0, this );
  }

  
  public void run() {
    // getGatherer returns the single shared gatherer, so the servlet argument matters only on
    // first creation, and the polling frequency set here replaces any earlier caller's value.
    mGatherer = GraphGatherer.getGatherer( mSampleServlet );
    mGatherer.setPollingFrequency( mPollingFrequency );

    for( ;; ) {
      long sampleNum = mGatherer.getLastSampleNumber();

      if( sampleNum > mLastSampleNumber ) {
        mLastSampleNumber = sampleNum;
        plot();
      }

      try {
        Thread.sleep( REFRESH_SLEEP );
      }
      catch( InterruptedException ie ) {
        // An interrupt during the sleep ends the plotting loop.
        return;
      }
    }
  }


  private void plot() {
    Graphics page = mOffscreen.getGraphics();


    page.setColor( COLOR_BACKGROUND );
    page.fillRect( 0, 0, mWidth, mHeight );

    // grid
    page.setColor( COLOR_GRID );

    // The vertical lines shift one pixel per sample, so they scroll with the plot; sample 37 with
    // a grid of 16 gives 5, which puts lines at width-5, width-21, and so on.
    long xLineCount =( mLastSampleNumber % mGridSize );

    for( int x = mWidth - (int)( xLineCount ); x > 0;
          x -= mGridSize ) {
      page.drawLine( x, 0, x, mHeight );
    }

    for( int y = TOP_GRID; y < mHeight; y += mGridSize ) {
      page.drawLine( 0, y, mWidth, y );
    }

    page.setColor( mValueColor );

    // getSamples returns the gatherer's own newest-first Vector; reformatAndScaleValues copies it
    // into a new Vector of Longs before the plot sets are built.
    Vector v = mGatherer.getSamples( mSampleKey );
    v = reformatAndScaleValues( v );
    int[] plotSet = null;
    int plotNext = NODATA;
    int plotCurrent = NODATA;

    if( mType.equals( GRAPHTYPE_RATEINCREASE ) ) {
      plotSet = getPlotSetByRate( v );
    }
    else if( mType.equals( GRAPHTYPE_DYNAMIC ) ) {
      plotSet = getPlotSetDynamic( v );
    }
    else {
      plotSet = getPlotSetPercentage( v );
    }

    // Index 0 is the newest sample, at the right edge. Each step joins sample i-1 at x =
    // mRightSide - i to sample i one pixel to its left. The first step, and any step with NODATA
    // at either end, draws nothing, which leaves a gap.
    for( int i = 0; i < plotSet.length; ++i ) {
      plotCurrent = plotNext;
      plotNext = plotSet[ i ];

       if( plotCurrent != NODATA && plotNext != NODATA ) {
        int pixelXnext = mRightSide - i;
        int pixelXcurrent = pixelXnext - 1;
        
        page.drawLine( pixelXnext, ( plotCurrent + mGraphableOffset ),
         pixelXcurrent, ( plotNext + mGraphableOffset ) );
      }
    }

    // draw max / min range
    Toolkit tk = Toolkit.getDefaultToolkit();
    FontMetrics fm = tk.getFontMetrics( page.getFont() );
    // Font height plus one is used as the baseline for text at the top edge.
    int textHeight = fm.getHeight() + 1;

    // ranges
    String maxString = String.valueOf( mMax );
    String minString = String.valueOf( mMin );

    page.setColor( mRangeColor );
    page.drawString( maxString, 1, textHeight );
    page.drawString( minString, 1, mHeight - 2 );

    // current value
    String curString = String.valueOf( mCurrent );
    int curStringWidth = fm.stringWidth( curString ) + 1;

    // Finds the y span of the line within the columns the current-value label covers from the
    // right edge; y grows downward, so lowestPlot is the point highest on screen.
    int highestPlot = -1;
    int lowestPlot = Integer.MAX_VALUE;

    for( int i = 0; i < curStringWidth; ++i ) {
      if( i < plotSet.length ) {
        int plot = plotSet[ i ];

        if( plot != NODATA ) {
          if( plot > highestPlot ) {
            highestPlot = plot;
          }

          if( plot < lowestPlot ) {
            lowestPlot = plot;
          }
        }
      }
    }

    // The label goes VALUE_MARGIN above the topmost point. If that would clip at the top, it goes
    // below the bottommost point, and if that runs past the bottom it is pinned to the top. For
    // example, with height 100 and textHeight 14, a lowest y of 10 gives 2, which is less than 14;
    // a highest y of 80 then gives 80 + 14 + 8 = 102, which is more than 100, so the label is
    // drawn at 14.
    int yLocation = lowestPlot - VALUE_MARGIN;

    if( yLocation < textHeight ) {
      yLocation = highestPlot + textHeight + VALUE_MARGIN;

      if( yLocation > mHeight ) {
        yLocation = textHeight;
      }
    }

    page.setColor( mValueColor );
    page.drawString( curString, mWidth - curStringWidth, yLocation );

    // all done, then copy it to the graphics context
    paint( getGraphics() );
  }


  /**
   * Long entries are NODATA markers from the gatherer and are kept as they are. Float readings are
   * multiplied by the scaling factor and truncated, so 0.375 with a factor of 100 becomes 37.
   */
  private Vector reformatAndScaleValues( Vector v ) {
    Vector ret = new Vector( v.size() );

    try {
      Enumeration it = v.elements();

      while( it.hasMoreElements() ) {
        Object o = it.nextElement();

        // a Long is a NODATA sample, kept as it came
        long scaledValue = ( o instanceof Long ) ? ( (Long)o ).longValue() :
          (long)( ( (Float)o ).floatValue() * mScalingFactor );
        ret.addElement( new Long( scaledValue ) );
      }
    }
    catch( NumberFormatException nfe ) {
      return v;
    }
    return ret;
  }


  /**
   * Create an array of plot points, one per column of the graph.
   * Columns without data are set to -1
   * so that the plotting method can deal with it.
   *
   * @param v Vector of Longs for plotting
   */
  private int[] getPlotSetPercentage( Vector v ) {
    // One entry per column. Samples beyond the width are ignored, and columns beyond the last
    // sample get NODATA.
    int[] plots = new int[ mWidth ];
    int vecptr = 0;

    for( int i = 0; i < mWidth; ++i ) {
      if( vecptr < v.size() ) {
        long sample =( (Long)v.elementAt( vecptr ) ).longValue();

        // Inverse mode flips each sample against the maximum: with max 100, a reading of 30 plots
        // as 70.
        if( sample != NODATA && mType.equals( GRAPHTYPE_INVERSEPERCENTAGE ) ) {
          sample = mMax - sample;
        }

        // The label shows the newest sample after inversion but before clamping, so a NODATA
        // newest sample shows as -1.
        if( vecptr == 0 ) {
          mCurrent = sample;
        }

        if( sample == NODATA ) {
          plots[ i ] = NODATA;
        }
        else {
          if( sample > mMax ) {
            sample = mMax;
          }
  
          if( sample < mMin ) {
            sample = mMin;
          }
  
          // An empty or inverted range draws a flat line at mid-height and avoids dividing by
          // zero.
          if( mMax <= mMin ) {
            plots[ i ] = mGraphableHeight / 2;
          }
          else {
            // The minimum maps to the bottom (y = H) and the maximum to the top (y = 0); with H
            // 98, min 0 and max 200, a sample of 50 gives 98 - 4900/200 = 74.
            plots[ i ] = mGraphableHeight - (int)(( ( sample - mMin ) *
              mGraphableHeight ) /( mMax - mMin ) );
          }
        }
      }
      else {
        plots[ i ] = NODATA;
      }

      ++vecptr;
    }
    return plots;
  }


  private int[] getPlotSetDynamic( Vector v ) {
    // The maximum is replaced by the largest sample, starting from -1 so NODATA entries never
    // raise it; the minimum stays as configured, and the new maximum also appears in the range
    // label.
    mMax = NODATA;

    for( int i = 0; i < v.size(); ++i ) {
      long elem = ( (Long)v.elementAt( i ) ).longValue();

      if( elem > mMax ) {
        mMax = elem;
      }
    }
    return getPlotSetPercentage( v );
  }


  private int[] getPlotSetByRate( Vector v ) {
    // no data
    if( v.size() < 2 ) {
      mMax = 0;
      return new int[ 0 ];
    }

    // diff the points to get absolute increase
    Vector diff =( Vector )v.clone();
    long curDiff = -1;
    long max = NODATA;
    Long prev =( Long )diff.elementAt( 0 );
    Long cur;

    // Samples are newest first, so prev minus cur is the increase over one poll; each result
    // overwrites slot i, which has already been read. For example, [130, 100, 90] becomes [30, 10]
    // once the last slot is dropped.
    for( int i = 0; i < diff.size() - 1; ++i ) {
      cur =( Long )diff.elementAt( i + 1 );

      if( cur.longValue() != NODATA && prev.longValue() != NODATA ) {
        curDiff = prev.longValue() - cur.longValue();

        if( curDiff > max ) {
          max = curDiff;
        }

        diff.setElementAt( new Long( curDiff ), i );
      }
      else {
        diff.setElementAt( new Long( NODATA ), i );
      }

      prev = cur;
    }

    // remove the last point
    diff.removeElementAt( diff.size() - 1 );
    // The scale's top becomes the largest single increase, while the minimum stays as configured.
    mMax = max;

    return getPlotSetPercentage( diff );
  }


  /**
   * Completely clear the offscreen graphics context
   *
   */
  private void initOffscreen() {
    mOffscreen = this.createImage( mWidth, mHeight );
    Graphics page = mOffscreen.getGraphics();

    // clear the page
    page.setColor( COLOR_BACKGROUND );
    page.fillRect( 0, 0, mWidth, mHeight );

    // draw the new grid
    page.setColor( COLOR_GRID );

    // The starting grid has no scroll offset; plot redraws the grid from the sample count each
    // time.
    for( int x = mWidth; x > 0; x -= mGridSize ) {
      page.drawLine( x, 0, x, mHeight );
    }

    for( int y = TOP_GRID; y < mHeight; y += mGridSize ) {
      page.drawLine( 0, y, mWidth, y );
    }
    Debug.say( "Initialized offscreen" );
  }


  private long getParameter( String p, long def ) {
    String s = this.getParameter( p );

    if( s != null ) {
      try {
        Debug.say( "Parameter '" + p + "' set to " + s );
        // Values are parsed as int, so non-numeric text or numbers outside int range silently fall
        // back to the default.
        return Integer.parseInt( s );
      }
      catch( Exception e ) {
      }
    }
    Debug.say( "Parameter '" + p + "' not set, using default of " + def );

    return def;
  }


  private String getParameter( String p, String def ) {
    // Any non-null value, including an empty one, is returned as it is.
    String s = this.getParameter( p );

    if( s != null ) {
      Debug.say( "Parameter '" + p + "' set to " + s );
      return s;
    }

    Debug.say( "Parameter '" + p + "' not set, using default of " + def );
    return def;
  }
}
