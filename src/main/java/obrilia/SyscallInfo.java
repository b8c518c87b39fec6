package obrilia;

/**
 * Name and argument count of one Linux system call, as SyscallTable holds them.
 */
public class SyscallInfo {
	public final String name;
	public final int argCount;

	public SyscallInfo(String name, int argCount) {
		this.name = name;
		this.argCount = argCount;
	}

	@Override
	public String toString() {
		return name + "/" + argCount;
	}
}
