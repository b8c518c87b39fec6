// Stand-in for MyDoggy's ToolWindowAnchor (MyDoggy is not served by the Maven registry): the side of
// the manager that a tool window is shown at.
package org.noos.xing.mydoggy;

public enum ToolWindowAnchor
{
    LEFT, RIGHT, TOP, BOTTOM
}
