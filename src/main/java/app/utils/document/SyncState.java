/*
 * Classifies how an item compares between a source side and a target side; most states also come
 * in variants tagged with a side, and each state carries a highlight colour. initColours must run
 * on the SWT UI thread before colours are read; it fills three shared colours and gives them to
 * every state except IDENTICAL. getOtherSideType flips a side-tagged state to its counterpart, and
 * the constant sets group states for membership tests.
 */
package app.utils.document;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;

public enum SyncState
{
  IDENTICAL,
  SOURCE_ONLY,
  SOURCE_ONLY_SOURCE_SIDE,
  SOURCE_ONLY_TARGET_SIDE,
  TARGET_ONLY,
  TARGET_ONLY_SOURCE_SIDE,
  TARGET_ONLY_TARGET_SIDE,
  DIFFERING,
  DIFFERING_SOURCE_SIDE,
  DIFFERING_TARGET_SIDE ;

  public Color getSyncColour()
  {
    // Null for IDENTICAL, and for every state until initColours has run.
    return syncColour;
  }

  public static void dispose()
  {
    // The states keep references to these colours after they are disposed, so initColours must run
    // again before the colours are drawn.
    if ( differingColour != null )
    {
      differingColour.dispose();
    }
    if ( sourceOnlyColour != null )
    {
      sourceOnlyColour.dispose();
    }
    if ( targetOnlyColour != null )
    {
      targetOnlyColour.dispose();
    }
  }

  public void setSyncColour( Color syncColour )
  {
    this.syncColour = syncColour;
  }

  private Color syncColour;
  public static Color differingColour = null;
  public static Color sourceOnlyColour = null;
  public static Color targetOnlyColour = null;

  public static void initColours()
  {
    // Display.getCurrent returns null off the UI thread, and the getSystemColor call would then
    // throw.
    Display display = Display.getCurrent();
    SyncState.differingColour = Theme.getColor( "dcs-differing-pair-background", display.getSystemColor( SWT.COLOR_YELLOW ) );
    SyncState.sourceOnlyColour = Theme.getColor( "dcs-no-target-match-background", display.getSystemColor( SWT.COLOR_GREEN ) );
    SyncState.targetOnlyColour = Theme.getColor( "dcs-no-source-match-background", display.getSystemColor( SWT.COLOR_RED ) );

    SOURCE_ONLY.setSyncColour( sourceOnlyColour );
    SOURCE_ONLY_SOURCE_SIDE.setSyncColour( sourceOnlyColour );
    SOURCE_ONLY_TARGET_SIDE.setSyncColour( sourceOnlyColour );
    TARGET_ONLY.setSyncColour( targetOnlyColour );
    TARGET_ONLY_SOURCE_SIDE.setSyncColour( targetOnlyColour );
    TARGET_ONLY_TARGET_SIDE.setSyncColour( targetOnlyColour );
    DIFFERING.setSyncColour( differingColour );
    DIFFERING_SOURCE_SIDE.setSyncColour( differingColour );
    DIFFERING_TARGET_SIDE.setSyncColour( differingColour );
  }

  public SyncState getOtherSideType()
  {
    switch ( this )
    {
      case SOURCE_ONLY_SOURCE_SIDE : return SOURCE_ONLY_TARGET_SIDE;
      case SOURCE_ONLY_TARGET_SIDE : return SOURCE_ONLY_SOURCE_SIDE;
      case TARGET_ONLY_SOURCE_SIDE : return TARGET_ONLY_TARGET_SIDE;
      case TARGET_ONLY_TARGET_SIDE : return TARGET_ONLY_SOURCE_SIDE;
      case DIFFERING_SOURCE_SIDE : return DIFFERING_TARGET_SIDE;
      case DIFFERING_TARGET_SIDE : return DIFFERING_SOURCE_SIDE;
      // States without a side tag (IDENTICAL, SOURCE_ONLY, TARGET_ONLY and DIFFERING) map to
      // themselves.
      default : return this;
    }
  }

  public static final Set ONE_SIDE_ONLY = EnumSet.of( SOURCE_ONLY_SOURCE_SIDE, SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE, TARGET_ONLY_TARGET_SIDE );
  /**
   * A subset of ONE_SIDE_ONLY: the two states whose ONLY part and SIDE part name opposite sides.
   */
  public static final Set ONE_SIDE_OTHER_SIDE_ONLY = EnumSet.of( SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE );
  public static final Set IDENTICAL_OR_DIFFERING = EnumSet.of( IDENTICAL, DIFFERING, DIFFERING_SOURCE_SIDE, DIFFERING_TARGET_SIDE );
}
