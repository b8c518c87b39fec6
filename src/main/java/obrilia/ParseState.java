package obrilia;

/**
 * States of the mnemonic scan in AsmLineParser.parse; they only move forward.
 */
public enum ParseState {
    NextIsPrefix,       // op could be prefix
    NextIsCommand,      // parsing command expected
    NextIsArgs,         // only the args are expected
}
