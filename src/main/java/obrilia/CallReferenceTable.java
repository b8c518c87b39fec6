/*
 * Table of call cross-references that turns a cell activation into an address selection on the
 * owning view's bus. Columns 1 and 2 (the calling side) select the edge's address, and columns 3
 * and 4 (the called side) select the node's address.
 */
package obrilia;

import java.util.List;

class CallReferenceTable extends FilterableTable<CrossRefEdge>
{
    final CallReferencesView owner;

    CallReferenceTable(CallReferencesView owner, List<CrossRefEdge> items, ObjectRenderer objectRenderer, List<String> columns, String entityName)
    {
        super(items, objectRenderer, columns, entityName);
        this.owner = owner;
    }

    @Override
    protected void onActivate(CrossRefEdge object, int column)
    {
        // Column 0 is the row number, so activating it, or any column outside 1 to 4, posts
        // nothing.
        switch (column) {
            case 1:
            case 2: {
                CodeAddress address = object.getEdge().getAddress();
                owner.bus.post(new AddressSelectedEvent(address));
                break;
            }
            case 3:
            case 4: {
                CodeAddress address = object.getNode().getAddress();
                owner.bus.post(new AddressSelectedEvent(address));
                break;
            }
        }
    }
}
