/*
 * Builds, once at class load, a fixed table of interrupt entries, each pairing an interrupt and
 * function number with a register mode and a signature text that InterruptSignature parses into a
 * FunctionType. Lookups read this shared list: findSignature scans it by name, getSignatures
 * copies out the parsed types, and getSignaturesForInterrupt filters the entries themselves by
 * interrupt number. The list keeps the order of the add calls.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class InterruptSignatures {
    /**
     * Raw list holding InterruptSignature entries; each reader below casts it to
     * List<InterruptSignature> before iterating.
     */
    static final List signatures;

    static {
        // Each constructor call parses its text at once, so a text that makes the parser throw
        // turns class initialization into an ExceptionInInitializerError.
        signatures = new ArrayList();
        // Each text reads as result, name and parameters, with the register for each value in
        // angle brackets; braces list several results.
        signatures.add(new InterruptSignature(0x10, 0x00, RegisterMode.M_AH, "d1 <al> setVideoMode(d1 videoMode<al>)"));
        signatures.add(new InterruptSignature(0x10, 0x03, RegisterMode.M_AH, "{d2 phoenix<ax>, d1 startScanLine<ch>, d1 endScanLine<cl>, d1 row<dh>, d1 column<dl>} getCursorPositionAndSize(d1 pageNumber<bh>)"));
        // The unary plus leaves 0x05 unchanged.
        signatures.add(new InterruptSignature(0x10, +0x05, RegisterMode.M_AH, "void setActiveDisplayPage(d1 pageNumber<al>)"));
        // M_AX entries may carry a function number above one byte, such as 0x1003 here, while
        // every M_AH entry in this table stays at or below 0xff.
        signatures.add(new InterruptSignature(0x10, 0x1003, RegisterMode.M_AX, "void setDisplayBlinking(d1 newState<bl>)"));
        signatures.add(new InterruptSignature(0x10, 0x0f, RegisterMode.M_AH, "{d1 charColumns<ah>, d1 displayMode<al>, d1 activePage<bh>} getVideoMode()"));
        signatures.add(new InterruptSignature(0x21, 0x01, RegisterMode.M_AH, "d1 <al> readCharFromStdinWithEcho()"));
        signatures.add(new InterruptSignature(0x21, 0x06, RegisterMode.M_AH, "d1 <al> writeCharToStdout(d1 charToWrite<dl>)"));
        signatures.add(new InterruptSignature(0x21, 0x08, RegisterMode.M_AH, "d1 <al> readCharFromStdin()"));
        // A colon pair such as ds:dx ties one value to two registers.
        signatures.add(new InterruptSignature(0x21, 0x09, RegisterMode.M_AH, "void writeStringToStdin(d1 *string<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x0a, RegisterMode.M_AH, "void bufferedInput(d4 buffer<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x0b, RegisterMode.M_AH, "{d1 isCharAvailable<al>} getStdinStatus()"));
        signatures.add(new InterruptSignature(0x21, 0x19, RegisterMode.M_AH, "d1 <al> getCurrentDefaultDrive()"));
        signatures.add(new InterruptSignature(0x21, 0x1a, RegisterMode.M_AH, "void setDistTransfertArea(d2 segment<ds>, d2 ptr<dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x25, RegisterMode.M_AH, "void setInterruptVector(d1 number <al>, d2 segment<ds>, d2 ptr<dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x2a, RegisterMode.M_AH, "{u2 year<dx>, u1 month<dh>, u1 day<dl>, u1 dayOfWeek<al>} getSystemDate()"));
        signatures.add(new InterruptSignature(0x21, 0x2c, RegisterMode.M_AH, "{u1 hour<ch>, u1 minute<cl>, u1 second<dh>, u1 centisecond<dl>} getSystemTime()"));
        signatures.add(new InterruptSignature(0x21, 0x2d, RegisterMode.M_AH, "d1 <al> setSystemTime(u1 hour<ch>, u1 minute<cl>, u1 second<dh>, u1 centisecond<dl>)"));
        signatures.add(new InterruptSignature(0x21, 0x30, RegisterMode.M_AH, "{d2 versionNumber<ax>, d1 highSerial<bl>, d2 lowSerial<cx>, d1 flag<dh>} getDosVersion(d1 what<al>)"));
        signatures.add(new InterruptSignature(0x21, 0x35, RegisterMode.M_AH, "{d2 segment<es>, d2 ptr<bx>} getInterruptVector(d1 what<al>)"));
        // Results tagged <cf> are rewritten to <eflags_cf> by InterruptSignature before parsing,
        // so the parsed type carries the longer tag.
        signatures.add(new InterruptSignature(0x21, 0x3b, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>} chdir(d1 *dirname<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x3c, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>} createOrTruncate(d2 fileAttributes<cx>, d1 *filename<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x3d, RegisterMode.M_AH, "{bit error<cf>, d2 errorCodeOrResult<ax>} openFile(d1 accessMode<al>, d1 *filename<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x3e, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>} closeFile(d2 filehandle<bx>)"));
        signatures.add(new InterruptSignature(0x21, 0x3f, RegisterMode.M_AH, "{bit error<cf>, d2 errorCodeOrBytesRead<ax>} readFile(d2 filehandle<bx>, u2 numberOfBytes<cx>, d1*data<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x40, RegisterMode.M_AH, "{bit error<cf>, d2 errorCodeOrBytesWritten<ax>} writeFile(d2 filehandle<bx>, u2 numberOfBytes<cx>, d1*data<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x41, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>} unlinkFile(d1 *filename<ds:dx>, d1 attributeMask<cl>)"));
        // The s4 offset spans cx:dx, and the new position comes back split across ax and dx.
        signatures.add(new InterruptSignature(0x21, 0x42, RegisterMode.M_AH, "{bit error<cf>, d2 errorCodeOrLowerOfNewPosition<ax>, d2 upperOfNewPosition<dx>} seekFile(d2 filehandle<bx>, d1 origin<al>, s4 offset<cx:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x4300, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>, d2 deviceInfo<cx>} getFileAttributes(d1 *filename<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x4400, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>, d2 deviceInfo<dx>} getDeviceInfo2(d2 filehandle<bx>)"));
        signatures.add(new InterruptSignature(0x21, 0x4401, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>} setDeviceInfo2(d2 filehandle<bx>, d2 deviceInfo<dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x47, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>} getCurrentDir(d1 drive<dl>, d1*buffer<ds:si>)"));
        signatures.add(new InterruptSignature(0x21, 0x48, RegisterMode.M_AH, "{bit error<cf>, d2 errorCodeOrResult<ax>, d2 maxSize<bx>} allocateMemoryBlock(u2 sizeInParagraphs<bx>)"));
        signatures.add(new InterruptSignature(0x21, 0x49, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>} freeMemory(d2 segment<es>)"));
        signatures.add(new InterruptSignature(0x21, 0x4a, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>, d2 maxSize<bx>} resizeMemoryBlock(u2 sizeInParagraphs<bx>, d2 segment<es>)"));
        // The one entry whose name makes InterruptSignature set terminating to true.
        signatures.add(new InterruptSignature(0x21, 0x4c, RegisterMode.M_AH, "void terminateWithReturnCode(d1 returnCode<al>)"));
        signatures.add(new InterruptSignature(0x21, 0x4e, RegisterMode.M_AH, "{bit error<cf>, d2 errorCode<ax>} findFirstMatchingFile(d1 specialFlag<al>, d2 flagMask<cx>, d1* namePattern<ds:dx>)"));
        signatures.add(new InterruptSignature(0x21, 0x80, RegisterMode.M_AH, "{bit error<cf>, d2 errorCodeOrCSID<ax>} executeInBackground(d2 mode<cx>, d1 *fullProgName<ds:dx>, d4 parameterBlock<es:bx>)"));
        // The sole entry for interrupt 0x2f, so getSignaturesForInterrupt(0x2f) yields a
        // one-element list.
        signatures.add(new InterruptSignature(0x2f, 0x1600, RegisterMode.M_AX, "{d1 major<al>, d1 minor<ah>} getWindowsModeCheck()"));

        signatures.add(new InterruptSignature(0x31, 0x0100, RegisterMode.M_AX, "{bit error<cf>, d2 errorCodeOrRealModeSegment<ax>, d2 firstSelector<dx>, d2 largestBlockInParagraphOnError<bx>} allocateMemory(d2 paragraphs<bx>)"));
        signatures.add(new InterruptSignature(0x31, 0x0101, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>} freeDosMemoryBlock(d2 selector<dx>)"));
        // Entries need not be sorted by function number: 0x06 follows 0x0101, and the scans and
        // filters below keep list order regardless.
        signatures.add(new InterruptSignature(0x31, 0x06, RegisterMode.M_AX, "{d2 status <ax>, d2 addrHi<cx>, d2 addrLo<dx>} getSegmentBaseAddress(d2 selector<bx>)"));
        signatures.add(new InterruptSignature(0x31, 0x0300, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>} simulateRealModeInterrupt(d1 intNumber<bl>, d1 flags<bh>)"));
        signatures.add(new InterruptSignature(0x31, 0x0501, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>, d1 *addr<bx:cx>, d4 handle<si:di>} allocateMemoryBlock2(d4 sizeInBytes<bx:cx>)"));
        signatures.add(new InterruptSignature(0x31, 0x0502, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>} freeMemoryBlock(d1* handle<si:di>)"));
        signatures.add(new InterruptSignature(0x31, 0x0503, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>, d1 *addr<bx:cx>, d4 handle<si:di>} resizeMemoryBlock2(d4 newSize<bx:cx>, d1* handle<si:di>)"));
        signatures.add(new InterruptSignature(0x31, 0xa00, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>, d1 *apiPtr<es:di>} getVendorApiEntryPoint(d1* vendorName<ds:si>)"));
        signatures.add(new InterruptSignature(0x31, 0xe01, RegisterMode.M_AX, "{bit error<cf>, d2 errorCode<ax>} setFpuEmulation(d2 bits<bx>)"));
        // All four 0x33 entries use M_AX, even with small function numbers such as 0x00.
        signatures.add(new InterruptSignature(0x33, 0x00, RegisterMode.M_AX, "{d2 status <ax>, d2 numButtons<bx>} mouseInitAndGetStatus()"));
        signatures.add(new InterruptSignature(0x33, 0x03, RegisterMode.M_AX, "{d2 buttonStatus <bx>, d2 column<cx>, d2 row<dx>} getMouseStatus()"));
        signatures.add(new InterruptSignature(0x33, 0x07, RegisterMode.M_AX, "{d2 status <ax>, d2 numButtons<bx>} mouseSetHorizontalCursorRange(d2 min<cx>, d2 max<dx>)"));
        signatures.add(new InterruptSignature(0x33, 0x08, RegisterMode.M_AX, "{d2 status <ax>, d2 numButtons<bx>} mouseSetVerticalCursorRange(d2 min<cx>, d2 max<dx>)"));
        // Appended after the 0x33 entries, so results for one interrupt come from filtering, not
        // from grouping in the list.
        signatures.add(new InterruptSignature(0x1a, 0x02, RegisterMode.M_AH, "{bit error<cf>, u1 hour<ch>, u1 minute<cl>, u1 second<dh>, u1 daylight<dl>} getSystemTime2()"));
    }

    /**
     * Linear scan by parsed name in which the first match wins, so a name added twice would always
     * resolve to its earlier entry. On a miss it throws a RuntimeException naming the missing
     * signature when throwIfMissing is true, and otherwise returns null.
     */
    public static FunctionType findSignature(String name, boolean throwIfMissing) {
        for (InterruptSignature s : (List<InterruptSignature>) signatures) {
            if (s.name.equals(name))
                return s.signature;
        }
        if (throwIfMissing)
            throw new RuntimeException("Can't find signature with name " + name);
        else
            return null;
    }

    /**
     * Returns a new list on each call, holding the parsed FunctionType of every entry in table
     * order; changing it leaves the table untouched.
     */
    public static List getSignatures() {
        List list = new ArrayList();
        for (InterruptSignature s : (List<InterruptSignature>) signatures)
            list.add(s.signature);
        return list;
    }

    /**
     * Unlike getSignatures, this returns the InterruptSignature entries themselves in table order,
     * so callers also see the function number, mode and terminating flag. An interrupt with no
     * entries, such as 0x13, gives an empty list, and 0x31 gives nine.
     */
    public static List getSignaturesForInterrupt(int interrupt) {
        return (List) ((List<InterruptSignature>) signatures).stream().filter(s -> s.interrupt == interrupt).collect(Collectors.toList());
    }

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private InterruptSignatures() {
    }
}
