/*
 * Provides static helpers for Swing windows: centring a frame on screen, finding the Frame or
 * Dialog that encloses a component, printing a component tree to standard output, and setting the
 * application icons on a window. The private constructor stops instances from being made.
 */
package obrilia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class WindowUtil
{
   private WindowUtil()
   {
   }

   public static void centerFrame(JFrame frame)
   {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Dimension screenSize = toolkit.getScreenSize();
      int screenWidth = screenSize.width;
      int screenHeight = screenSize.height;
      int windowWidth = frame.getSize().width;
      int windowHeight = frame.getSize().height;
      // The frame's current size is used, so it must be sized before this call. For example, on an
      // 1920-wide screen an 800-wide frame lands at x=560.
      frame.setLocation((screenWidth - windowWidth) / 2, (screenHeight - windowHeight) / 2);
      frame.toFront();
   }

   /**
    * Walks up the parent chain until it finds a Frame or Dialog, and throws once the chain runs
    * out.
    */
   public static Window findWindow(Component c)
   {
      if (c == null)
      {
         throw new RuntimeException();
      }
      else if (c instanceof Frame || c instanceof Dialog)
      {
         return (Window) c;
      }
      else
      {
         return findWindow(c.getParent());
      }
   }

   /**
    * Prints depth first, two spaces per level of nesting.
    */
   public static void dumpTree(Component c, int indent)
   {
      System.out.println(StringUtil2.repeat("  ", indent) + c);
      if (c instanceof Container)
      {
         Container container = (Container) c;
         for (Component component : container.getComponents())
         {
            dumpTree(component, indent + 1);
         }
      }
   }

   public static void dumpComponentTree(Component c)
   {
      // Starts from the root so the whole hierarchy containing the component is printed.
      dumpTree(SwingUtilities.getRoot(c), 0);
   }

   public static void setAppIcons(Window w)
   {
      List l = new ArrayList();

      try
      {
         // Both icon sizes are read from the classpath root, and a read failure is rethrown as an
         // unchecked exception.
         l.add(ImageIO.read(WindowUtil.class.getResource("/" +
                 "obrilia_icon_16x16.png")));
         l.add(ImageIO.read(WindowUtil.class.getResource("/" +
                 "obrilia_icon_32x32.png")));
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }

      w.setIconImages(l);
   }
}
