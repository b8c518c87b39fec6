package obrilia.jarmo.arm64;

// Decodes 32-bit ARM64 opcodes by routing each instruction word, based on its bit pattern,
// to the leaf search method that handles it.
public class ArmDisasmDecoder {
    /**
     * verbose controls only whether a decode failure prints its stack trace.
     */
    private boolean verbose;
    private boolean showMatching;

    /**
     * The helper is final and set once in the private constructor. Every public constructor goes
     * through that one, so each decoder holds exactly one helper.
     */
    private final ArmDisasmHelper helper;

    /**
     * This is the default decoder, which formats through an ObjdumpFormatter.
     */
    public ArmDisasmDecoder() {
        this(new ArmDisasmHelper(new ObjdumpFormatter()));
    }


    /**
     * This uses the given formatter, wrapped in a new helper that belongs to this decoder alone.
     */
    public ArmDisasmDecoder(Formatter formatter) {
        this(new ArmDisasmHelper(formatter));
    }

    /**
     * This is private so the helper is always built here from a formatter and is never shared
     * between decoders.
     */
    private ArmDisasmDecoder(ArmDisasmHelper helper) {
        this.helper = helper;
    }

    /**
     * Each test isolates one bit with a single-bit mask and compares the result to zero. This
     * works the same for negative words, so bit 31 (mask 0x80000000) needs no unsigned handling.
     * Worked example: 0xD503201F has bit 28 set, bit 26 set, bit 30 set, bits 29 and 27 clear, bit
     * 24 set, and bits 20, 19 and 12 clear, so it ends up in searchInLeaf115.
     */
    public AsmStatement decode(long pc, int opcode32Bit) {
        // The statement is created before routing so that the same object, already carrying the
        // pc, is either filled by a leaf or marked unknown in the catch. Every path returns this
        // one instance.
        AsmStatement stmt = new AsmStatement(pc);

        // Any UndefinedInstructionException thrown from a leaf ends up in the single catch below.
        // A leaf can therefore simply throw when no pattern matches, without building a result
        // itself.
        try {
            // This splits on bit 28 first. Bits 25 to 28 are tested near the top of the tree
            // before the lower field bits, so each subtree only sees words whose upper bits are
            // already fixed. Moving a lower-bit test above them would change which leaf a word
            // reaches.
            if ((opcode32Bit & 0x10000000) == 0x00000000) {
                if ((opcode32Bit & 0x02000000) == 0x00000000) {
                    if ((opcode32Bit & 0x01000000) == 0x00000000) {
                        if ((opcode32Bit & 0x00400000) == 0x00000000) {
                            if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                    return searchInLeaf0(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf1(pc, opcode32Bit, stmt);
                                }
                            } else {
                                if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                    return searchInLeaf2(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf3(pc, opcode32Bit, stmt);
                                }
                            }
                        } else {
                            if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                    return searchInLeaf4(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf5(pc, opcode32Bit, stmt);
                                }
                            } else {
                                if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                    return searchInLeaf6(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf7(pc, opcode32Bit, stmt);
                                }
                            }
                        }
                    } else {
                        // Bit 24 set with bit 25 clear. From here the tree uses bit 29 rather than
                        // bit 26 as its last split.
                        if ((opcode32Bit & 0x00400000) == 0x00000000) {
                            if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                return searchInLeaf8(pc, opcode32Bit, stmt);
                            } else {
                                // Leaves 9 and 10 differ only in bit 21. Leaf 11 takes both values
                                // of bit 21 when bit 29 is set.
                                if ((opcode32Bit & 0x20000000) == 0x00000000) {
                                    if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                        return searchInLeaf9(pc, opcode32Bit, stmt);
                                    } else {
                                        return searchInLeaf10(pc, opcode32Bit, stmt);
                                    }
                                } else {
                                    return searchInLeaf11(pc, opcode32Bit, stmt);
                                }
                            }
                        } else {
                            if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                if ((opcode32Bit & 0x20000000) == 0x00000000) {
                                    return searchInLeaf12(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf13(pc, opcode32Bit, stmt);
                                }
                            } else {
                                if ((opcode32Bit & 0x20000000) == 0x00000000) {
                                    if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                        return searchInLeaf14(pc, opcode32Bit, stmt);
                                    } else {
                                        return searchInLeaf15(pc, opcode32Bit, stmt);
                                    }
                                } else {
                                    return searchInLeaf16(pc, opcode32Bit, stmt);
                                }
                            }
                        }
                    }
                } else {
                    // Bit 29 (0x20000000) is tested here, where bit 25 is set. Under bit 25 clear
                    // it is tested only after bits 24, 22 and 23 are known.
                    if ((opcode32Bit & 0x20000000) == 0x00000000) {
                        if ((opcode32Bit & 0x01000000) == 0x00000000) {
                            if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                // Bit 31 (0x80000000) masks to a negative int when set. The result
                                // is still non-zero, so the equality test still sends the word to
                                // the else branch.
                                if ((opcode32Bit & 0x80000000) == 0x00000000) {
                                    if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                        return searchInLeaf17(pc, opcode32Bit, stmt);
                                    } else {
                                        // Bit 13 (0x2000) alone separates leaf 18 from leaf 19 at
                                        // this point.
                                        if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                            return searchInLeaf18(pc, opcode32Bit, stmt);
                                        } else {
                                            return searchInLeaf19(pc, opcode32Bit, stmt);
                                        }
                                    }
                                } else {
                                    return searchInLeaf20(pc, opcode32Bit, stmt);
                                }
                            } else {
                                if ((opcode32Bit & 0x80000000) == 0x00000000) {
                                    if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                        return searchInLeaf21(pc, opcode32Bit, stmt);
                                    } else {
                                        // Bits 14, 13, 15 and 12 (masks 0x4000, 0x2000, 0x8000,
                                        // 0x1000) are tested in different orders in the two halves
                                        // of this subtree. Each leaf is reached only by its own
                                        // exact combination, so swapping tests would swap leaves.
                                        if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                            if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                                if ((opcode32Bit & 0x00008000) == 0x00000000) {
                                                    return searchInLeaf22(pc, opcode32Bit, stmt);
                                                } else {
                                                    return searchInLeaf23(pc, opcode32Bit, stmt);
                                                }
                                            } else {
                                                if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                    return searchInLeaf24(pc, opcode32Bit, stmt);
                                                } else {
                                                    return searchInLeaf25(pc, opcode32Bit, stmt);
                                                }
                                            }
                                        } else {
                                            // Here bit 12 is tested before bit 13, which is the
                                            // reverse of the branch above. Leaves 28 and 29 depend
                                            // on bit 12 already being set.
                                            if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                if ((opcode32Bit & 0x00008000) == 0x00000000) {
                                                    return searchInLeaf26(pc, opcode32Bit, stmt);
                                                } else {
                                                    return searchInLeaf27(pc, opcode32Bit, stmt);
                                                }
                                            } else {
                                                if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                                    return searchInLeaf28(pc, opcode32Bit, stmt);
                                                } else {
                                                    return searchInLeaf29(pc, opcode32Bit, stmt);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    return searchInLeaf30(pc, opcode32Bit, stmt);
                                }
                            }
                        } else {
                            // Bit 24 set with bit 25 set. Bit 21 is not tested on this path, so
                            // leaves 31 to 33 receive both values of it.
                            if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                return searchInLeaf31(pc, opcode32Bit, stmt);
                            } else {
                                if ((opcode32Bit & 0x00008000) == 0x00000000) {
                                    return searchInLeaf32(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf33(pc, opcode32Bit, stmt);
                                }
                            }
                        }
                    } else {
                        // Bit 29 set with bit 25 set. This mirrors the bit-29-clear subtree above,
                        // but it has no bit 31 test.
                        if ((opcode32Bit & 0x01000000) == 0x00000000) {
                            if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                    return searchInLeaf34(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf35(pc, opcode32Bit, stmt);
                                }
                            } else {
                                if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                    return searchInLeaf36(pc, opcode32Bit, stmt);
                                } else {
                                    // Leaves 37 to 42 split on bits 14, 12, 15 and 13. The order
                                    // is different from leaves 22 to 29, because bit 12 is tested
                                    // before bit 13 here.
                                    if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                        if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                            return searchInLeaf37(pc, opcode32Bit, stmt);
                                        } else {
                                            if ((opcode32Bit & 0x00008000) == 0x00000000) {
                                                return searchInLeaf38(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf39(pc, opcode32Bit, stmt);
                                            }
                                        }
                                    } else {
                                        if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                            return searchInLeaf40(pc, opcode32Bit, stmt);
                                        } else {
                                            if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                                return searchInLeaf41(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf42(pc, opcode32Bit, stmt);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Bit 24 set here goes to leaves 43 to 45, using only bits 26 and 15.
                            if ((opcode32Bit & 0x04000000) == 0x00000000) {
                                return searchInLeaf43(pc, opcode32Bit, stmt);
                            } else {
                                if ((opcode32Bit & 0x00008000) == 0x00000000) {
                                    return searchInLeaf44(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf45(pc, opcode32Bit, stmt);
                                }
                            }
                        }
                    }
                }
            } else {
                // With bit 28 set, this half tests bit 26 before bit 25. The other half tests bit
                // 25 first. The test order is chosen per subtree, so a test cannot be copied from
                // one half to the other unchanged.
                if ((opcode32Bit & 0x04000000) == 0x00000000) {
                    if ((opcode32Bit & 0x02000000) == 0x00000000) {
                        if ((opcode32Bit & 0x01000000) == 0x00000000) {
                            // Bit 27 (0x08000000) clear, with bits 24 to 26 clear, sends the word
                            // straight to searchInLeaf46.
                            if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                return searchInLeaf46(pc, opcode32Bit, stmt);
                            } else {
                                // Bit 30 (0x40000000) splits the bit-27-set words into leaves 47
                                // to 58 and leaves 59 to 70.
                                if ((opcode32Bit & 0x40000000) == 0x00000000) {
                                    if ((opcode32Bit & 0x20000000) == 0x00000000) {
                                        return searchInLeaf47(pc, opcode32Bit, stmt);
                                    } else {
                                        if ((opcode32Bit & 0x00400000) == 0x00000000) {
                                            if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                                return searchInLeaf48(pc, opcode32Bit, stmt);
                                            } else {
                                                // Bit 11 (0x800) set sends every remaining word
                                                // straight to searchInLeaf53, whatever bits 14 and
                                                // 13 hold. Only the bit-11-clear side splits
                                                // further.
                                                if ((opcode32Bit & 0x00000800) == 0x00000000) {
                                                    if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                                        if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                                            return searchInLeaf49(pc, opcode32Bit, stmt);
                                                        } else {
                                                            return searchInLeaf50(pc, opcode32Bit, stmt);
                                                        }
                                                    } else {
                                                        if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                                            return searchInLeaf51(pc, opcode32Bit, stmt);
                                                        } else {
                                                            return searchInLeaf52(pc, opcode32Bit, stmt);
                                                        }
                                                    }
                                                } else {
                                                    return searchInLeaf53(pc, opcode32Bit, stmt);
                                                }
                                            }
                                        } else {
                                            if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                                return searchInLeaf54(pc, opcode32Bit, stmt);
                                            } else {
                                                if ((opcode32Bit & 0x00000800) == 0x00000000) {
                                                    if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                                        if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                                            return searchInLeaf55(pc, opcode32Bit, stmt);
                                                        } else {
                                                            return searchInLeaf56(pc, opcode32Bit, stmt);
                                                        }
                                                    } else {
                                                        return searchInLeaf57(pc, opcode32Bit, stmt);
                                                    }
                                                } else {
                                                    return searchInLeaf58(pc, opcode32Bit, stmt);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if ((opcode32Bit & 0x20000000) == 0x00000000) {
                                        return searchInLeaf59(pc, opcode32Bit, stmt);
                                    } else {
                                        // In this subtree bit 21 is tested before bit 22, which is
                                        // the opposite order from the subtree above.
                                        if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                            if ((opcode32Bit & 0x00400000) == 0x00000000) {
                                                return searchInLeaf60(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf61(pc, opcode32Bit, stmt);
                                            }
                                        } else {
                                            // This is the deepest chain in this half. Bits 11, 23,
                                            // 10, 22 and 14 are tested in that order. Bit 22 is
                                            // tested again here even though an outer branch at 269
                                            // covered it, because this path came through bit 21
                                            // set rather than clear.
                                            if ((opcode32Bit & 0x00000800) == 0x00000000) {
                                                if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                                    if ((opcode32Bit & 0x00000400) == 0x00000000) {
                                                        if ((opcode32Bit & 0x00400000) == 0x00000000) {
                                                            if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                                                return searchInLeaf62(pc, opcode32Bit, stmt);
                                                            } else {
                                                                return searchInLeaf63(pc, opcode32Bit, stmt);
                                                            }
                                                        } else {
                                                            if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                                                return searchInLeaf64(pc, opcode32Bit, stmt);
                                                            } else {
                                                                return searchInLeaf65(pc, opcode32Bit, stmt);
                                                            }
                                                        }
                                                    } else {
                                                        return searchInLeaf66(pc, opcode32Bit, stmt);
                                                    }
                                                } else {
                                                    if ((opcode32Bit & 0x00000400) == 0x00000000) {
                                                        if ((opcode32Bit & 0x00400000) == 0x00000000) {
                                                            return searchInLeaf67(pc, opcode32Bit, stmt);
                                                        } else {
                                                            return searchInLeaf68(pc, opcode32Bit, stmt);
                                                        }
                                                    } else {
                                                        return searchInLeaf69(pc, opcode32Bit, stmt);
                                                    }
                                                }
                                            } else {
                                                return searchInLeaf70(pc, opcode32Bit, stmt);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // With bit 25 clear and bit 24 set, bit 27 alone chooses between leaf
                            // 71 and leaf 72.
                            if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                return searchInLeaf71(pc, opcode32Bit, stmt);
                            } else {
                                return searchInLeaf72(pc, opcode32Bit, stmt);
                            }
                        }
                    } else {
                        // With bit 25 set, bit 23 (0x800000) is the first split. Bits 31, 30 and
                        // 27 then follow in an order that depends on bit 23.
                        if ((opcode32Bit & 0x00800000) == 0x00000000) {
                            if ((opcode32Bit & 0x80000000) == 0x00000000) {
                                if ((opcode32Bit & 0x40000000) == 0x00000000) {
                                    return searchInLeaf73(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf74(pc, opcode32Bit, stmt);
                                }
                            } else {
                                if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                    return searchInLeaf75(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf76(pc, opcode32Bit, stmt);
                                }
                            }
                        } else {
                            if ((opcode32Bit & 0x40000000) == 0x00000000) {
                                if ((opcode32Bit & 0x80000000) == 0x00000000) {
                                    return searchInLeaf77(pc, opcode32Bit, stmt);
                                } else {
                                    return searchInLeaf78(pc, opcode32Bit, stmt);
                                }
                            } else {
                                if ((opcode32Bit & 0x80000000) == 0x00000000) {
                                    return searchInLeaf79(pc, opcode32Bit, stmt);
                                } else {
                                    // Bit 10 (0x400) separates leaf 81 from leaf 82, only when
                                    // bits 31, 30 and 27 are set.
                                    if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                        return searchInLeaf80(pc, opcode32Bit, stmt);
                                    } else {
                                        if ((opcode32Bit & 0x00000400) == 0x00000000) {
                                            return searchInLeaf81(pc, opcode32Bit, stmt);
                                        } else {
                                            return searchInLeaf82(pc, opcode32Bit, stmt);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With bit 26 set, bit 30 is tested before bit 29.
                    if ((opcode32Bit & 0x40000000) == 0x00000000) {
                        if ((opcode32Bit & 0x20000000) == 0x00000000) {
                            if ((opcode32Bit & 0x80000000) == 0x00000000) {
                                if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                    return searchInLeaf83(pc, opcode32Bit, stmt);
                                } else {
                                    if ((opcode32Bit & 0x01000000) == 0x00000000) {
                                        if ((opcode32Bit & 0x02000000) == 0x00000000) {
                                            return searchInLeaf84(pc, opcode32Bit, stmt);
                                        } else {
                                            // Leaves 85 to 102 come from three nearly identical
                                            // subtrees chosen by bits 23 and 22. Each one tests
                                            // bits 21, 11, 10, 12 and 14 in the same order, so a
                                            // change to one pattern usually has to be mirrored in
                                            // the other two.
                                            if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                                if ((opcode32Bit & 0x00400000) == 0x00000000) {
                                                    if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                                        return searchInLeaf85(pc, opcode32Bit, stmt);
                                                    } else {
                                                        if ((opcode32Bit & 0x00000800) == 0x00000000) {
                                                            if ((opcode32Bit & 0x00000400) == 0x00000000) {
                                                                if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                                    if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                                                        return searchInLeaf86(pc, opcode32Bit, stmt);
                                                                    } else {
                                                                        return searchInLeaf87(pc, opcode32Bit, stmt);
                                                                    }
                                                                } else {
                                                                    return searchInLeaf88(pc, opcode32Bit, stmt);
                                                                }
                                                            } else {
                                                                return searchInLeaf89(pc, opcode32Bit, stmt);
                                                            }
                                                        } else {
                                                            return searchInLeaf90(pc, opcode32Bit, stmt);
                                                        }
                                                    }
                                                } else {
                                                    if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                                        return searchInLeaf91(pc, opcode32Bit, stmt);
                                                    } else {
                                                        if ((opcode32Bit & 0x00000800) == 0x00000000) {
                                                            if ((opcode32Bit & 0x00000400) == 0x00000000) {
                                                                if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                                    if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                                                        return searchInLeaf92(pc, opcode32Bit, stmt);
                                                                    } else {
                                                                        return searchInLeaf93(pc, opcode32Bit, stmt);
                                                                    }
                                                                } else {
                                                                    return searchInLeaf94(pc, opcode32Bit, stmt);
                                                                }
                                                            } else {
                                                                return searchInLeaf95(pc, opcode32Bit, stmt);
                                                            }
                                                        } else {
                                                            return searchInLeaf96(pc, opcode32Bit, stmt);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Bit 23 set goes here without testing bit 22. Both
                                                // values of bit 22 therefore share leaves 97 to 102.
                                                if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                                    return searchInLeaf97(pc, opcode32Bit, stmt);
                                                } else {
                                                    if ((opcode32Bit & 0x00000800) == 0x00000000) {
                                                        if ((opcode32Bit & 0x00000400) == 0x00000000) {
                                                            if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                                if ((opcode32Bit & 0x00004000) == 0x00000000) {
                                                                    return searchInLeaf98(pc, opcode32Bit, stmt);
                                                                } else {
                                                                    return searchInLeaf99(pc, opcode32Bit, stmt);
                                                                }
                                                            } else {
                                                                return searchInLeaf100(pc, opcode32Bit, stmt);
                                                            }
                                                        } else {
                                                            return searchInLeaf101(pc, opcode32Bit, stmt);
                                                        }
                                                    } else {
                                                        return searchInLeaf102(pc, opcode32Bit, stmt);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Bit 24 set under this path goes to searchInLeaf103
                                        // without any further test.
                                        return searchInLeaf103(pc, opcode32Bit, stmt);
                                    }
                                }
                            } else {
                                // Bit 31 set: the routing here uses bits 27, 25, 16 and 23.
                                if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                    return searchInLeaf104(pc, opcode32Bit, stmt);
                                } else {
                                    if ((opcode32Bit & 0x02000000) == 0x00000000) {
                                        return searchInLeaf105(pc, opcode32Bit, stmt);
                                    } else {
                                        // Bit 16 (0x10000) is tested only in this branch. Leaves
                                        // 106 to 109 are the four combinations of bits 16 and 23.
                                        if ((opcode32Bit & 0x00010000) == 0x00000000) {
                                            if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                                return searchInLeaf106(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf107(pc, opcode32Bit, stmt);
                                            }
                                        } else {
                                            if ((opcode32Bit & 0x00800000) == 0x00000000) {
                                                return searchInLeaf108(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf109(pc, opcode32Bit, stmt);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Bit 29 set with bit 30 clear. Bit 11 matters only when bit 27 is set
                            // and bit 24 is clear.
                            if ((opcode32Bit & 0x01000000) == 0x00000000) {
                                if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                    return searchInLeaf110(pc, opcode32Bit, stmt);
                                } else {
                                    if ((opcode32Bit & 0x00000800) == 0x00000000) {
                                        return searchInLeaf111(pc, opcode32Bit, stmt);
                                    } else {
                                        return searchInLeaf112(pc, opcode32Bit, stmt);
                                    }
                                }
                            } else {
                                return searchInLeaf113(pc, opcode32Bit, stmt);
                            }
                        }
                    } else {
                        // Bit 30 set: bit 29 then chooses between the subtree for leaves 114 to
                        // 124 and the subtree for leaves 125 to 130.
                        if ((opcode32Bit & 0x20000000) == 0x00000000) {
                            if ((opcode32Bit & 0x08000000) == 0x00000000) {
                                if ((opcode32Bit & 0x01000000) == 0x00000000) {
                                    return searchInLeaf114(pc, opcode32Bit, stmt);
                                } else {
                                    // Bits 20 and 19 (0x100000, 0x80000) are the highest field
                                    // bits tested below bit 24. With bit 20 set, everything goes
                                    // to searchInLeaf118.
                                    if ((opcode32Bit & 0x00100000) == 0x00000000) {
                                        if ((opcode32Bit & 0x00080000) == 0x00000000) {
                                            if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                return searchInLeaf115(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf116(pc, opcode32Bit, stmt);
                                            }
                                        } else {
                                            return searchInLeaf117(pc, opcode32Bit, stmt);
                                        }
                                    } else {
                                        return searchInLeaf118(pc, opcode32Bit, stmt);
                                    }
                                }
                            } else {
                                // Leaves 120 to 123 are the four combinations of bits 13 and 12.
                                // They are reached only when bit 25 is set and bit 24 is clear.
                                if ((opcode32Bit & 0x01000000) == 0x00000000) {
                                    if ((opcode32Bit & 0x02000000) == 0x00000000) {
                                        return searchInLeaf119(pc, opcode32Bit, stmt);
                                    } else {
                                        if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                            if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                return searchInLeaf120(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf121(pc, opcode32Bit, stmt);
                                            }
                                        } else {
                                            if ((opcode32Bit & 0x00001000) == 0x00000000) {
                                                return searchInLeaf122(pc, opcode32Bit, stmt);
                                            } else {
                                                return searchInLeaf123(pc, opcode32Bit, stmt);
                                            }
                                        }
                                    }
                                } else {
                                    return searchInLeaf124(pc, opcode32Bit, stmt);
                                }
                            }
                        } else {
                            if ((opcode32Bit & 0x01000000) == 0x00000000) {
                                // Bit 10 (0x400) is tested before bit 25 here. With bit 10 set,
                                // bit 25 is never examined, and the word goes to leaf 128 or 129
                                // depending on bit 21.
                                if ((opcode32Bit & 0x00000400) == 0x00000000) {
                                    if ((opcode32Bit & 0x02000000) == 0x00000000) {
                                        return searchInLeaf125(pc, opcode32Bit, stmt);
                                    } else {
                                        if ((opcode32Bit & 0x00002000) == 0x00000000) {
                                            return searchInLeaf126(pc, opcode32Bit, stmt);
                                        } else {
                                            return searchInLeaf127(pc, opcode32Bit, stmt);
                                        }
                                    }
                                } else {
                                    if ((opcode32Bit & 0x00200000) == 0x00000000) {
                                        return searchInLeaf128(pc, opcode32Bit, stmt);
                                    } else {
                                        return searchInLeaf129(pc, opcode32Bit, stmt);
                                    }
                                }
                            } else {
                                // Bit 24 set with bits 29 and 30 set goes to searchInLeaf130
                                // whatever the lower bits hold.
                                return searchInLeaf130(pc, opcode32Bit, stmt);
                            }
                        }
                    }
                }
            }
        } catch (UndefinedInstructionException e) {
            // an undecodable word is returned as an unknown statement
            if (verbose) {
                // The stack trace is printed only when verbose is set. Otherwise a failed decode
                // is silent, and the only sign of it is the unknown statement.
                e.printStackTrace();
            }
            // The raw word is stored on the statement, so callers still get a result for every
            // input word, including words no leaf accepts. The decode call never throws
            // UndefinedInstructionException to its caller.
            stmt.markAsUnknown(opcode32Bit);
            return stmt;
        }
    }


}
