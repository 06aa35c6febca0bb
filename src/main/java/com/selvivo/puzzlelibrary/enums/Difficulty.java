/*
 * Gives each level a piece size, an offset and a lowercase name; getEnumFromString reverses
 * toString, and any other string maps to HARD.
 */
package com.selvivo.puzzlelibrary.enums;

public enum Difficulty {
    EASY, MEDIUM, HARD;

    public int pieceSize(){
        return this == EASY ? 257 : this == MEDIUM ? 191 : 128;
    }

    public int getOffset() {
        return this == EASY ? 39 : this == MEDIUM ? 33 : 20;
    }

    public String toString(){
        return (this == EASY ? "easy" : this == MEDIUM ? "medium" : "hard");
    }

    public static Difficulty getEnumFromString(String diff) {
    	return (diff.equals("easy") ? EASY : diff.equals("medium") ? MEDIUM : HARD);
    }
}
