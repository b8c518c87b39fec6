/*
 * Lays out components at the absolute pixel positions recorded in their CellConstraints. Each
 * component is registered through the constraints-taking addLayoutComponent, and that call fills
 * the component-to-constraints map. Preferred and minimum size, and layoutContainer, all walk that
 * map. Any dimension left at -1 is replaced by the component's own preferred or minimum size. The
 * container passed in is never read.
 */
package obrilia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Places components at the absolute positions given by their CellConstraints
public class ConstraintLayout implements LayoutManager2, Serializable
{
   /**
    * Keys are Components and values are CellConstraints; addLayoutComponent(Component, Object) is
    * the only method that adds entries.
    */
   protected final Map constraints;

   public ConstraintLayout()
   {
      constraints = new HashMap();
   }

   @Override
   public void addLayoutComponent(String s, Component component)
   {
      // Adding by string name is always rejected, so every component must come with a
      // CellConstraints.
      throw new IllegalArgumentException();
   }

   @Override
   public void removeLayoutComponent(Component component)
   {
      constraints.remove(component);
   }

   @Override
   public Dimension preferredLayoutSize(Container container)
   {
      // Starting from zero means a layout with no components reports 0x0.
      int maxWidth = 0;
      int maxHeight = 0;

      for (Map.Entry entry : (Set<Map.Entry>) constraints.entrySet())
      {
         Component c = (Component) entry.getKey();
         CellConstraints cc = (CellConstraints) entry.getValue();

         Dimension preferredSize = c.getPreferredSize();
         int width;
         int height;
         if ((width = cc.getWidth()) == -1)
         {
            width = preferredSize.width;
         }
         if ((height = cc.getHeight()) == -1)
         {
            height = preferredSize.height;
         }

         // The extent is the furthest right edge of any component. For example, a component at
         // x=10 with width -1 and preferred width 50 reaches 60.
         if (cc.x + width > maxWidth)
         {
            maxWidth = cc.x + width;
         }

         if (cc.y + height > maxHeight)
         {
            maxHeight = cc.y + height;
         }
      }

      return new Dimension(maxWidth, maxHeight);
   }

   @Override
   public Dimension minimumLayoutSize(Container container)
   {
      // Same furthest-edge calculation as the preferred size, but unset dimensions fall back to
      // each component's minimum size instead.
      int maxWidth = 0;
      int maxHeight = 0;

      for (Map.Entry entry : (Set<Map.Entry>) constraints.entrySet())
      {
         Component c = (Component) entry.getKey();
         CellConstraints cc = (CellConstraints) entry.getValue();

         Dimension minimumSize = c.getMinimumSize();
         int width;
         int height;
         if ((width = cc.getWidth()) == -1)
         {
            width = minimumSize.width;
         }
         if ((height = cc.getHeight()) == -1)
         {
            height = minimumSize.height;
         }

         if (cc.x + width > maxWidth)
         {
            maxWidth = cc.x + width;
         }

         if (cc.y + height > maxHeight)
         {
            maxHeight = cc.y + height;
         }
      }

      return new Dimension(maxWidth, maxHeight);
   }

   @Override
   public void layoutContainer(Container container)
   {
      // Each component gets exactly its recorded position, whatever the container's current size
      // is, and unset dimensions take the preferred size.
      for (Map.Entry entry : (Set<Map.Entry>) constraints.entrySet())
      {
         Component c = (Component) (entry.getKey());
         CellConstraints cc = (CellConstraints) (entry.getValue());

         Dimension preferredSize = c.getPreferredSize();
         int width;
         int height;
         if ((width = cc.getWidth()) == -1)
         {
            width = preferredSize.width;
         }
         if ((height = cc.getHeight()) == -1)
         {
            height = preferredSize.height;
         }

         c.setBounds(cc.x, cc.y, width, height);
      }
   }

   @Override
   public void addLayoutComponent(Component component, Object o)
   {
      // Anything other than a CellConstraints, including null, throws. This keeps every map value
      // a CellConstraints, which the casts in the size methods depend on.
      if (!(o instanceof CellConstraints))
      {
         throw new IllegalArgumentException();
      }
      this.constraints.put(component, (CellConstraints) o);
   }

   @Override
   public Dimension maximumLayoutSize(Container container)
   {
      // No upper limit is imposed.
      return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
   }

   @Override
   public float getLayoutAlignmentX(Container container)
   {
      return 0;
   }

   @Override
   public float getLayoutAlignmentY(Container container)
   {
      return 0;
   }

   /**
    * Nothing is cached between calls, so there is nothing to reset.
    */
   @Override
   public void invalidateLayout(Container container)
   {
   }
}
