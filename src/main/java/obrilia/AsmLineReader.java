/*
 * Turns a byte stream into a single-pass Iterable of SourceLines, decoding with the platform
 * default charset; the stream is closed once its last line has been read.
 */
package obrilia;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.WillClose;

public class AsmLineReader {
    public static Iterable<SourceLine> readLines(@WillClose InputStream inputStream) {
        InputStreamReader decoder = new InputStreamReader(inputStream);
        BufferedReader lineReader = new BufferedReader(decoder);
        LineIterator iterator = new LineIterator(lineReader);
        return new LineIterable(iterator);
    }
}
