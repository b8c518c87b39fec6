/*
 * Static helpers shared across the program: reading, writing, copying, syncing and deleting files
 * and directories, building lists and sets from varargs, masking low bits, formatting byte counts,
 * reading an object's fields by reflection and searching exception cause chains. The I/O helpers
 * turn IOException into RuntimeException, or let checked exceptions escape unchecked where
 * @SneakyThrows is used. The line readers drop empty lines and return ArrayLists, which the
 * comment and section helpers then work on.
 */
package obrilia;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.WillClose;

import lombok.SneakyThrows;

public final class FileUtils
{
    private static final Log LOG = Log.get(FileUtils.class);
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n");

    /**
     * No instances; every member is static.
     */
    private FileUtils()
    {
    }

    /**
     * Opens the file for reading only to reach its descriptor and sync it, pushing that file's
     * buffered data to the storage device; the stream is closed even when the sync fails.
     */
    public static void sync2(File file)
    {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                fileInputStream.getFD().sync();
            }
            finally {
                close(fileInputStream);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void close(Closeable closeable)
    {
        try {
            closeable.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes and ignores a failure to close.
     */
    public static void closeQuietly(Closeable closeable)
    {
        try {
            closeable.close();
        }
        catch (IOException ignored) {
        }
    }

    /**
     * Sizes the buffer from file.length() at call time, so a file that grows while being read
     * makes put overflow. The returned buffer's position sits after the last byte read, so reading
     * it back needs a flip first.
     */
    @SneakyThrows
    public static ByteBuffer readBytes(File file)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate((int) file.length());
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            InputStream inputStream = new BufferedInputStream(fileInputStream);
            try {
                byte[] buffer = new byte[4096];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    byteBuffer.put(buffer, 0, bytesRead);
                }
            }

            finally {
                close(inputStream);
            }
        }
        finally {
            close(fileInputStream);
        }
        return byteBuffer;
    }

    public static <T> List<T> sortedCopy(List<T> values, Comparator<T> comparator)
    {
        List<T> copy = new ArrayList<>(values);
        copy.sort(comparator);
        return copy;
    }

    public static <T extends Comparable<T>> List<T> sortedCopy(List<T> values)
    {
        List<T> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }

    /**
     * A missing source either throws, naming the current directory, or does nothing, depending on
     * srcMustExist. The copy goes through FileReader and FileWriter, so text is decoded and
     * re-encoded with the default charset, and both files are synced.
     */
    @SneakyThrows
    public static void copyFile(File src, File dst, boolean srcMustExist)
    {
        if (!src.isFile()) {
            if (srcMustExist) {
                throw new RuntimeException("Can not find file '" + src + "' while current dir is '" + new File(".").getAbsolutePath() + "'.");
            }
            else {
                return;
            }
        }

        sync2(src);
        FileReader fileReader = new FileReader(src);
        try {
            FileWriter fileWriter = new FileWriter(dst);
            try {
                char[] buf = new char[4096];
                while (true) {
                    int bytesRead = fileReader.read(buf);
                    if (bytesRead == -1) {
                        break;
                    }
                    fileWriter.write(buf, 0, bytesRead);
                }
            }
            finally {
                // The writer is closed before the destination is synced so that every buffered
                // character has reached the file.
                fileWriter.close();
                sync2(dst);
            }
        }
        finally {
            close(fileReader);
        }
    }

    public static List<String> readLinesWithoutComments(File file)
    {
        List<String> result = readLines(file);
        removeComments(result);
        return result;
    }

    /**
     * Splits lines into sections headed by "[name]" lines, kept in file order. For ["[a]", "x",
     * "[b]"] the result is {a=[x], b=[]}. A line before the first header, a repeated section name,
     * or a header line starting with "[" but not ending with "]" throws.
     */
    public static Map<String, List<String>> parseSections(List<String> lines)
    {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        List<String> currentSection = null;
        for (String line : lines) {
            if (line.startsWith("[")) {
                if (!line.endsWith("]")) {
                    throw new RuntimeException("Line '" + line + "' doesn't end with ]");
                }
                String name = line.substring(1, line.length() - 1);
                if (sections.containsKey(name)) {
                    throw new RuntimeException("Have " + name + " already.");
                }
                currentSection = new ArrayList<>();
                sections.put(name, currentSection);
            }
            else {
                if (currentSection == null) {
                    throw new IllegalStateException();
                }
                currentSection.add(line);
            }
        }
        return sections;
    }

    /**
     * When the file is missing it is written with content, yet the result is an empty list, not
     * content's lines.
     */
    public static List<String> readOrCreate(File file, String content)
    {
        if (!file.exists()) {
            LOG.info("File " + file + " doesn't exists. Creating it.");
            FileUtils.writeString(content, file);
            return new ArrayList<>();
        }
        else {
            return FileUtils.readLines(file);
        }
    }

    /**
     * Drops lines whose first non-whitespace character is '#'; the list is changed in place, so it
     * must be modifiable.
     */
    public static void removeComments(List<String> lines)
    {
        lines.removeIf(line -> line.trim().startsWith("#"));
    }

    /**
     * Lines are comment-stripped, trimmed on both ends, blank ones dropped, and each kept line
     * ends with "\n", including the last.
     */
    public static String readTrimmed(File file)
    {
        List<String> lines = FileUtils.readLines(file);
        removeComments(lines);
        StringBuilder sb = new StringBuilder((int) file.length());
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty()) {
                sb.append(trimmedLine).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * For a/b.txt and ".bak" gives a/b.txt.bak in the same directory.
     */
    public static File siblingWithSuffix(@Nonnull File file, String suffix)
    {
        return new File(file.getParent(), file.getName() + suffix);
    }

    /**
     * Made absolute first so getParentFile is non-null for a bare relative name; missing ancestors
     * are created by recursion before this directory. Throws when the path exists as a
     * non-directory or when mkdir fails.
     */
    public static void mkdirs(File file)
    {
        file = file.getAbsoluteFile();
        boolean parentDirectoryExists = file.getParentFile().isDirectory();
        if (!parentDirectoryExists) {
            mkdirs(file.getParentFile());
        }
        if (file.exists() && !file.isDirectory()) {
            throw new RuntimeException("The path '" + file + "' exists but does not denote a directory.");
        }
        if (!file.isDirectory()) {
            if (!file.mkdir() || !file.isDirectory()) {
                throw new RuntimeException("Failed to create directory '" + file + "'.");
            }
        }
        assert file.isDirectory();
    }

    /**
     * Absent files are ignored; a failed delete, or a file still present afterward, throws.
     */
    public static void delete(File file)
    {
        if (file.exists()) {
            boolean success = file.delete();
            if (!success || file.exists()) {
                throw new RuntimeException("Can not delete " + file);
            }
        }
    }

    /**
     * listFiles is null for plain or missing files, which go straight to delete; a directory's
     * children go first because a non-empty directory cannot be deleted.
     */
    public static void deleteRecursively(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        delete(file);
    }

    /**
     * FileReader decodes with the default charset; the reader is closed by the overload it is
     * passed to.
     */
    public static List<String> readLines(File file)
    {
        try {
            //noinspection IOResourceOpenedButNotSafelyClosed
            return readLines(new FileReader(file));
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> List<T> readLines(@WillClose InputStream is, Function<String, T> stringFixer)
    {
        //noinspection IOResourceOpenedButNotSafelyClosed
        return readLines(new InputStreamReader(is), stringFixer);
    }

    public static List<String> readLines(@WillClose Reader reader)
    {
        return readLines(reader, s -> s);
    }

    /**
     * Each line goes through StringUtil2.trimTrailing; lines empty afterward are dropped and the
     * rest mapped by stringFixer, so result indexes do not match file line numbers once lines were
     * dropped. Both the BufferedReader and the given reader are closed, also on failure.
     */
    public static <T> List<T> readLines(@WillClose Reader reader, Function<String, T> stringFixer)
    {
        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            try {
                List<T> result = new ArrayList<>();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    line = StringUtil2.trimTrailing(line);
                    if (!line.isEmpty()) {
                        result.add(stringFixer.apply(line));
                    }
                }
                return result;
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            finally {
                close(bufferedReader);
            }
        }
        finally {
            close(reader);
        }
    }

    /**
     * Replaces any existing content; FileWriter encodes with the default charset.
     */
    public static void writeString(String str, File file)
    {
        writeString(str, file, false);
    }

    private static void writeString(String str, File file, boolean append)
    {
        try {
            FileWriter fileWriter = new FileWriter(file, append);
            try {
                fileWriter.write(str);
            }
            finally {
                close(fileWriter);
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to write a string into file " + file, e);
        }
    }

    /**
     * Each entry is split at "\n", so embedded newlines become separate lines, and every piece
     * goes through StringUtil2.trimTrailing and gets the platform line separator, the last one
     * included. Split drops trailing empty pieces: "a\nb\n\n" writes two lines, while "" still
     * writes one empty line.
     */
    public static void writeLines(List<String> lines, File file)
    {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            String[] split = NEWLINE_PATTERN.split(line);
            for (String s : split) {
                sb.append(StringUtil2.trimTrailing(s)).append(LINE_SEPARATOR);
            }
        }
        FileUtils.writeString(sb.toString(), file);
    }

    /**
     * Subdirectories are searched before the directory's own matches are added, so deeper matches
     * come first; directories that pass the filter are added as well. A directory that cannot be
     * listed makes requireNonNull throw NullPointerException.
     */
    public static void listFilesRecursive(List<File> result, File dir, FilenameFilter nameFilter)
    {
        for (File child : Objects.requireNonNull(dir.listFiles())) {
            if (child.isDirectory()) {
                listFilesRecursive(result, child, nameFilter);
            }
        }
        result.addAll(Arrays.asList(Objects.requireNonNull(dir.listFiles(nameFilter))));
    }

    /**
     * Cuts the directory's absolute path plus one separator from the file's: /a/b and /a/b/c/d
     * give c/d. Passing the directory itself makes substring throw.
     */
    public static String relativePath(File dir, File file)
    {
        String dirAbsPath = dir.getAbsolutePath();
        String fileAbsPath = file.getAbsolutePath();
        assert fileAbsPath.startsWith(dirAbsPath);
        return fileAbsPath.substring(dirAbsPath.length() + 1);
    }

    public static SortedMap<String, Object> fieldValues(Object o)
    {
        try {
            return collectFieldValues(o);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the runtime class and each superclass up to Object, collecting non-static fields by
     * simple name in sorted order; setAccessible lets private fields be read. If a superclass
     * field shares a subclass field's name, the assertion fails when enabled, otherwise the
     * superclass value replaces the subclass one.
     */
    private static SortedMap<String, Object> collectFieldValues(Object o)
            throws IllegalAccessException
    {
        SortedMap<String, Object> result = new TreeMap<>();
        Class<?> actualClass = o.getClass();
        do {
            for (Field declaredField : actualClass.getDeclaredFields()) {
                if (!Modifier.isStatic(declaredField.getModifiers())) {
                    declaredField.setAccessible(true);
                    assert !result.containsKey(declaredField.getName());
                    result.put(declaredField.getName(), declaredField.get(o));
                }
            }
            actualClass = actualClass.getSuperclass();
        } while (actualClass != null);
        return result;
    }

    /**
     * Boxes each value into a HashSet; duplicates collapse and order is not kept.
     */
    public static Set<Integer> setOf(int... values)
    {
        Set<Integer> result = new HashSet<>();
        for (int value : values) {
            result.add(value);
        }
        return result;
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... values)
    {
        Set<T> result = new HashSet<>();
        Collections.addAll(result, values);
        return result;
    }

    /**
     * Same as setOf but kept in ascending order.
     */
    public static SortedSet<Integer> sortedSetOf(int... values)
    {
        SortedSet<Integer> result = new TreeSet<>();
        for (int value : values) {
            result.add(value);
        }
        return result;
    }

    @SafeVarargs
    public static <T extends Comparable<T>> SortedSet<T> sortedSetOf(T... values)
    {
        TreeSet<T> result = new TreeSet<>();
        Collections.addAll(result, values);
        return result;
    }

    /** value rounded down to a multiple of 2^bits; 20 gives a 1 MiB boundary. */
    public static long alignDown(long value, int bits)
    {
        // -(1L << bits) has every bit from position bits upward set: bits 4 maps 37 to 32, and a
        // negative value moves toward negative infinity, so bits 2 maps -5 to -8.
        return value & -(1L << bits);
    }

    /**
     * Copies into an ArrayList so the result can grow, unlike the fixed-size Arrays.asList view.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... values)
    {
        return new ArrayList<>(Arrays.asList(values));
    }

    public static List<Integer> listOf(int... values)
    {
        List<Integer> result = new ArrayList<>();
        for (int value : values) {
            result.add(value);
        }
        return result;
    }

    /**
     * Encodes as UTF-8 and neither flushes nor closes the stream.
     */
    public static void writeString(String str, OutputStream outputStream)
    {
        try {
            outputStream.write(str.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String humanReadableSize(long sizeInBytes)
    {
        return humanReadableSize(sizeInBytes, false);
    }

    /**
     * exp is the base-unit logarithm rounded down and picks the prefix: 1536 gives exp 1, "Ki" and
     * "1.5 KiB", while 1023 stays "1023 B". Locale.ENGLISH keeps a dot as the decimal mark.
     */
    private static String humanReadableSize(long sizeInBytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (sizeInBytes < unit) {
            return sizeInBytes + " B";
        }
        int exp = (int) (Math.log(sizeInBytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", sizeInBytes / Math.pow(unit, exp), pre);
    }

    public static <T> List<T> concat(List<? extends T> first, List<? extends T> second)
    {
        List<T> result = new ArrayList<>();
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    /**
     * Returns a RuntimeException unchanged and wraps anything else, so callers can write throw
     * asRuntime(t).
     */
    public static RuntimeException asRuntime(Throwable t)
    {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }

    /**
     * The name resolves through FileUtils's class, so names without a leading "/" are looked up in
     * the obrilia package. A missing resource throws before the output file is created; the output
     * stream is closed before the input.
     */
    public static void copyResource(String resourceName, File outFile)
    {
        try {
            InputStream is = FileUtils.class.getResourceAsStream(resourceName);
            if (is == null) {
                throw new RuntimeException("Failed to find resource '" + resourceName + "'");
            }
            try {
                OutputStream os = new FileOutputStream(outFile);
                try {
                    FileUtils.copyStreams(is, os);
                }
                finally {
                    FileUtils.close(os);
                }
            }
            finally {
                FileUtils.close(is);
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to copy resource '" + resourceName + "' to file '" + outFile + "'.", e);
        }
    }

    /**
     * Copies until end of stream without closing either side.
     */
    private static void copyStreams(InputStream is, OutputStream os)
            throws IOException
    {
        byte[] buffer = new byte[4096];
        while (true) {
            int bytesRead = is.read(buffer);
            if (bytesRead == -1) {
                return;
            }
            os.write(buffer, 0, bytesRead);
        }
    }

    @SneakyThrows
    public static List<String> readAllLines(File file)
    {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Only exactly empty strings are removed; a whitespace-only last line stops the loop. The list
     * must be modifiable.
     */
    public static void trimTrailingEmptyLines(List<String> lines)
    {
        while (!lines.isEmpty()) {
            int last = lines.size() - 1;
            if (!lines.get(last).isEmpty()) {
                break;
            }
            lines.remove(last);
        }
    }

    public static void requireNonNullElements(Collection<?> objects)
    {
        for (Object o : objects) {
            Objects.requireNonNull(o);
        }
    }

    public static long clearLowBits(long value, int numBitsToClear)
    {
        // Builds the mask by inverting 2^n - 1, so 3 bits turn 13 into 8; the result equals
        // alignDown(value, numBitsToClear).
        long mask = ~((1L << numBitsToClear) - 1L);
        long result = value & mask;
        assert result <= value;
        return result;
    }

    /**
     * Closes both streams whether or not the copy succeeds, output first.
     */
    public static void copy(InputStream is, OutputStream os)
    {
        try {
            try {
                try {
                    copyStreams(is, os);
                }
                finally {
                    close(os);
                }
            }
            finally {
                close(is);
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to copy between streams", e);
        }
    }

    /**
     * Counts '\n' bytes and adds one when the data ends with another byte: "a\nb" gives 2, "a\n"
     * gives 1, empty input 0. The flag is reset per chunk, so only the last byte read decides it.
     * The stream is closed on return.
     */
    public static int countLines(InputStream is)
    {
        try {
            try (BufferedInputStream bis = new BufferedInputStream(is)) {
                byte[] buffer = new byte[1024];
                int newlines = 0;
                int bytesRead;
                boolean lastLineNotEndingWithNewline = false;
                while ((bytesRead = bis.read(buffer)) != -1) {
                    int i;
                    for (i = 0; i < bytesRead; i++) {
                        if (buffer[i] == '\n') {
                            newlines += 1;
                        }
                    }
                    lastLineNotEndingWithNewline = buffer[bytesRead - 1] != '\n';
                }
                if (lastLineNotEndingWithNewline) {
                    newlines += 1;
                }
                return newlines;
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to count lines", e);
        }
    }

    /**
     * Matches the exact class, not subclasses, and follows causes only through RuntimeException
     * and the target of InvocationTargetException; the cause of a checked exception such as
     * IOException is not searched.
     */
    public static boolean causedBy(Throwable throwable, Class<? extends Throwable> cause)
    {
        if (throwable.getClass().equals(cause)) {
            return true;
        }
        else if (throwable instanceof RuntimeException && ((RuntimeException) throwable).getCause() != null) {
            return causedBy(((RuntimeException) throwable).getCause(), cause);
        }
        else if (throwable instanceof InvocationTargetException &&
                 ((InvocationTargetException) throwable).getTargetException() != null) {
            return causedBy(((InvocationTargetException) throwable).getTargetException(), cause);
        }
        return false;
    }
}
