package obrilia;

/**
 * Renders objects as an Object[]
 */
@FunctionalInterface
public interface ObjectRenderer<T> {
    /**
     * rowIndex is the model row. Each array has one entry per column, in column order.
     */
    Object[] renderObject(int rowIndex, T item);
}
