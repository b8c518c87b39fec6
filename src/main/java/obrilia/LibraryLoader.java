/*
 * Loads every declaration file listed in the current configuration, in list order, through one
 * signature parser shared by all files. Struct and typedef declarations go to that parser. Every
 * other declaration is treated as a function signature and registered in the program data as an
 * alias.
 */
package obrilia;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LibraryLoader {
    private static final Log LOG = Log.get(LibraryLoader.class);

    private final SignatureParser loader;

    public LibraryLoader(OperandSizes platform) {
        this.loader = new SignatureParser(platform);
    }

    public void loadLibraries(ProgramData program) {
        for (Iterator it = Config.current.libraries.iterator(); it.hasNext(); ) {
            File file = (File) it.next();
            loadFile(program, file);
        }
    }

    private void loadFile(ProgramData program, File file) {
        String lines = FileUtils.readTrimmed(file);
        for (Iterator it = InfoFileReader.splitDeclarations(lines).iterator(); it.hasNext(); ) {
            ParsedDecl pd = (ParsedDecl) it.next();
            if (pd.kind == DeclKind.STRUCT) {
                loader.parseStruct(pd.text);
            } else if (pd.kind == DeclKind.TYPEDEF) {
                loader.parseTypedef(pd.text);
            } else {
                /* something that looks like a function */

                String line = pd.text;
                // A function declaration without its final semicolon aborts the whole load;
                // otherwise the semicolon is stripped before parsing.
                if (!line.endsWith(";")) {
                    throw new RuntimeException("Missing a semicolon at the end of line " + StringUtil2.quoteLiteral(line));
                }
                String signature = line.substring(0, line.length() - 1);
                // Any parse failure is rethrown together with the signature text, so loading stops
                // at the first bad declaration. Parsed functions are stored with a null name.
                try {
                    FunctionType parse = loader.parseFunction(signature, FunctionOrigin.FROM_LIBRARY_FILE);
                    program.addAlias(new LocatedItem(null, parse));
                } catch (Exception ex) {
                    throw new RuntimeException("Failed to parse function signature " + StringUtil2.quoteLiteral(signature), ex);
                }
            }
        }
    }

}
