/*
 * Holds the fixed x and y position of one component, plus an optional width and height, for
 * ConstraintLayout to read when it sizes and places that component. A width or height of -1 tells
 * the layout to use the component's own size in that direction.
 */
package obrilia;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

// Position and optional size of a component in a ConstraintLayout
public class CellConstraints implements Serializable
{
   public final int x;
   public final int y;

   // -1 if not set
   public int width = -1;
   public int height = -1;

   public CellConstraints(Point location)
   {
      this(location.x, location.y);
   }

   public CellConstraints(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   /**
    * A null size leaves width and height at -1, so the layout falls back to the component's
    * preferred or minimum size.
    */
   public CellConstraints(Point location, Dimension size)
   {
      this.x = location.x;
      this.y = location.y;
      if (size != null)
      {
         width = size.width;
         height = size.height;
      }
   }

   /**
    * Values are stored as given, so passing -1 here still means "use the component's own size".
    */
   public CellConstraints(int x, int y, int width, int height)
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public int getX()
   {
      return x;
   }

   public int getY()
   {
      return y;
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   public String toString()
   {
      return super.toString() + " [x=" + x + ", y=" + y + ", width=" + width
         + ", height=" + height + "]";
   }
}
