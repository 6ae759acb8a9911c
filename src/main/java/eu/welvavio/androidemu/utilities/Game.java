/*
 * Names the ROM kinds the loaders tell apart, with UNKNOWN for anything unrecognized.
 */
package eu.welvavio.androidemu.utilities;

public enum Game {
    GBA, 
    GBC, 
    GB, 
    BIN, 
    UNKNOWN,
    ZIP, 
    NDS, 
}
