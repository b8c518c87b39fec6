package obrilia;

/**
 * Multiply by inverse detection
 */
enum ConversionKind {
    No_Mult,
    No_Div,
    Different_Size,
    Multiple_Values,
    Different_Values,
    Converted
}
