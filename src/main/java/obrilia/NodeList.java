package obrilia;

import java.util.ArrayList;

/**
 * Collects the nodes of an expression tree in pre-order as Expression2.accept visits them.
 */
public class NodeList extends ArrayList<Expression2> {
}
