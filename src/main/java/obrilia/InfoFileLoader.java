/*
 * Produces the ProgramData for an info file. If the path is not an existing file, it builds empty
 * data, loads libraries and saves it. Otherwise InfoFileReader parses the file and the parsed
 * content is written with a .canonFormat suffix; only after that are libraries loaded.
 */
package obrilia;

import java.io.File;

import javax.annotation.Nonnull;

public class InfoFileLoader {

	private InfoFileLoader() {
	}

	public static ProgramData load(File infoFile, SymbolTable program, OperandParser options, OperandSizes operandSizes) {
		AnalysisState analysisState = new AnalysisState(options);
		if (!infoFile.isFile()) {
			// create new
			ProgramData programData = new ProgramData(infoFile, program, analysisState);
			new LibraryLoader(operandSizes).loadLibraries(programData);
			save(programData, infoFile, program);
			return programData;
		}

		try {
			// read if exists
			ProgramData programData = new InfoFileReader(infoFile, program, options, operandSizes).read();
			// write the parsed content to a separate file with the given suffix
			saveWithSuffix(programData, infoFile, ".canonFormat", program);
			new LibraryLoader(operandSizes).loadLibraries(programData);
			return programData;
		} catch (Exception | AssertionError e) {
			throw new RuntimeException("Failed to read info file " + infoFile, e);
		}
	}

	public static void save(ProgramData programData, @Nonnull File infoFile, SymbolTable program) {
		new ListingWriter(programData, infoFile, program).save();
	}

	private static void saveWithSuffix(ProgramData programData, @Nonnull File infoFile, String suffix, SymbolTable program) {
		new ListingWriter(programData, infoFile, suffix, program).save();
	}
}
