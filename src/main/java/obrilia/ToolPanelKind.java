/*
 * Lists the dockable tool panels. Each constant's title serves as both the id and the caption when
 * its tool window is registered.
 */
package obrilia;

enum ToolPanelKind
{
    GBA_PROBLEMS("Issues"),
    GLOBAL_ASM("Global asm"),
    DECOMPILE("Decompile"),
    FUNCTIONS("Functions"),
    CALL_REFERENCE("Call refs"),
    GLOBAL_REFERENCE("Global refs"),
    ADDRESS_INFO("Info"),
    SYMBOLS("Symbols"),
    SECTIONS("Sections"),
    STATUS_EVENTS("Events");

    final String title;

    ToolPanelKind(String title) 
    {
        this.title = title;
    }
}
