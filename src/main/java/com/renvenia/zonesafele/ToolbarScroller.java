/*
 * Callback that receives a vertical offset y for a toolbar; the implementer decides how to apply
 * it.
 */
package com.renvenia.zonesafele;

public interface ToolbarScroller
{
    public void translateY(int y);
}
