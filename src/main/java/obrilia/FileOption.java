/*
 * Option whose value is parsed into a File, optionally checked to name an existing regular file.
 */
package obrilia;

import java.io.File;

import lombok.SneakyThrows;

public final class FileOption extends ValueOption {
	private boolean mustExist;

	@SneakyThrows
	protected File parseValue(String strValue) {
		File result = new File(strValue);
		// isFile fails for directories too; the checked exception escapes through SneakyThrows.
		if (mustExist && !result.isFile()) {
			throw new IllegalOptionValueException(this, strValue, "file does not exist");
		}
		return result;
	}
	
	public FileOption requireExisting() {
		mustExist = true;
		return this;
	}

	@Override
	protected Object parse(String value) {
		return parseValue(value);
	}

	@Override
	public File getValue() {
		return (File) super.getValue();
	}

}
